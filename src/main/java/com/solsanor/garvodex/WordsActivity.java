/*
 * Lists the static words in a RecyclerView and narrows the list by text typed into a search field.
 * The search button and any editor action on the field both pass the current text to filterWords.
 * initViews also calls filterWords with an empty string, so every word shows on first display.
 * Each call builds a new filtered list and attaches a new adapter. Any exception thrown during
 * filtering is logged through FileLogger instead of propagating, which leaves the recycler as it
 * was.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.WordAdapter;
import app.home.BaseActivity;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import com.garvodex.base.model.Word;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;

import java.util.ArrayList;
import java.util.List;

public class WordsActivity extends BaseActivity {
    ImageButton backButton, searchButton;
    RecyclerView wordsRecycler;
    /**
     * This class never assigns it. filterWords iterates it as a List of Word, so it must be set
     * before onCreate runs.
     */
    public static List words;
    EditText searchEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.wordsLayout);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
        setupServerStatusView(this, findViewById(ResourceIds.serverStatusIcon));
        new UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.wordsRoot), getLlContainer(), getBottomNavHolder());
    }

    private void initViews() {
        Classes.appContext = this;
        backButton = findViewById(ResourceIds.backButton);
        searchButton = findViewById(ResourceIds.searchButton);
        searchEditText = findViewById(ResourceIds.searchInput);
        wordsRecycler = findViewById(ResourceIds.listRecycler);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterWords(searchEditText.getText().toString());
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                filterWords(searchEditText.getText().toString());
                // Returning true marks the action as handled, so the editor's default action for
                // it is not performed.
                return true;
            }
        });
        // An empty query skips the match test, so all words are listed.
        filterWords("");
    }

    private void filterWords(String characters) {
        try {
            List filteredWords = new ArrayList<Word>();
            LayoutInflater inflater = LayoutInflater.from(this);
            for (Word word : (List<Word>) words) {
                // The match is case-sensitive and looks for a substring in either getW or
                // getDefinition. For example, "cat" matches "concatenate" but not "Cat".
                if (!characters.isEmpty() && !word.getW().contains(characters) && !word.getDefinition().contains(characters))
                    continue;
                filteredWords.add(word);
            }
            // A new layout manager is set on every call, along with the new adapter.
            wordsRecycler.setLayoutManager(new LinearLayoutManager(this));
            wordsRecycler.setAdapter(new WordAdapter(this, filteredWords));

        } catch (Exception ex) {
            // "WordsActivity1" identifies this catch block in the log. If words is null, the loop
            // throws and the failure is only logged.
            new FileLogger().logError(ex.getMessage(), "WordsActivity1", ex);
        }
    }
}
