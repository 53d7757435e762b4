/*
 * Shows one lesson's matching sentences, each with a short timestamp and every exact,
 * case-sensitive occurrence of SearchActivity's query highlighted. Tapping a sentence converts its
 * timestamp to milliseconds in LessoneActivity.lastPlayedIndex and opens the lesson. The lesson,
 * sentences and highlight live in static fields, which intent extras overwrite when present and
 * which otherwise keep their earlier values.
 */
package com.solsanor.garvodex;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.model.Sentence;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;

import app.home.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;

public class SearchDetailActivity extends BaseActivity {
    LinearLayout sentenceContainer;
    TextView titleText;
    ImageButton backButton;
    public static List sentences = new ArrayList();
    /**
     * Defaults to an empty Lesson so getTitle has an object to call when no "lesson" extra has
     * ever been passed.
     */
    public static Lesson lesson = new Lesson();
    public static String highlightQuery = "";

    private void onBackClicked(View v) {
        finish();
    }

    private void bindViews() {
        Classes.appContext = this;
        sentenceContainer = findViewById(ResourceIds.sentenceContainer);
        titleText = findViewById(ResourceIds.lessonTitleText);
        backButton = findViewById(ResourceIds.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked(v);
            }
        });
        // Without these extras, the lesson and sentences from the previous detail screen are shown
        // again.
        if (getIntent().hasExtra("lesson")) {
            lesson = (Lesson) getIntent().getSerializableExtra("lesson");
        }
        if (getIntent().hasExtra("sentences")) {
            sentences = (List) getIntent().getSerializableExtra("sentences");
        }
        titleText.setText(new TextHelper().stripHtml(lesson.getTitle()));
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        for (final Sentence sentence : (List<Sentence>) sentences) {
            // Inflated with attachToRoot false so the row takes the container's layout parameters,
            // then added explicitly after it is set up.
            View itemView = layoutInflater.inflate(LayoutIds.itemSearchSentence, sentenceContainer, false);
            TextView timeTextView = itemView.findViewById(ResourceIds.sentenceTimeText);
            TextView textContent = itemView.findViewById(ResourceIds.sentenceText);
            // Shows the part after the first "/" and before ",", with leading "00:" parts removed. For
            // example, "00:01:23,450" shows as "01:23", and "00:00:05,000" shows as "05".
            timeTextView.setText(
                    sentence.getTime()
                            .split("/")[1]
                            .split(",")[0]
                            .replaceFirst("^(00:)+", "")
            );
            SpannableString spannableString = new SpannableString(sentence.getText());
            BackgroundColorSpan[] spans = spannableString.getSpans(
                    0,
                    spannableString.length(),
                    BackgroundColorSpan.class
            );
            // Removing existing background spans leaves only this screen's query marks on the row.
            for (BackgroundColorSpan span : spans) {
                spannableString.removeSpan(span);
            }
            int startIndex = spannableString.toString().indexOf(highlightQuery);
            // The empty check is needed because indexOf("") always finds position 0 and the loop
            // would never advance. Searching resumes after each match, so marks don't overlap:
            // "aa" in "aaa" marks only characters 0 and 1, and "ab" in "abab ab" marks 0, 2 and 5.
            while (!highlightQuery.isEmpty() && startIndex >= 0) {
                spannableString.setSpan(
                        new BackgroundColorSpan(Color.parseColor("#fff2db")),
                        startIndex,
                        startIndex + highlightQuery.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                startIndex = spannableString.toString().indexOf(
                        highlightQuery,
                        startIndex + highlightQuery.length()
                );
            }
            textContent.setText(spannableString);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Time is "hh:mm:ss,millis" after the "/"
                    String[] timeAndMillis = sentence.getTime()
                            .split("/")[1]
                            .split(",");
                    String[] timeParts = timeAndMillis[0].split(":");
                    // Converts the time to milliseconds: "00:01:23,450" gives (0*3600 + 1*60 +
                    // 23)*1000 + 450 = 83450. It is set before openLesson so the lesson screen can
                    // read it.
                    LessoneActivity.lastPlayedIndex =
                            (Integer.parseInt(timeParts[0]) * 3600
                            + Integer.parseInt(timeParts[1]) * 60
                            + Integer.parseInt(timeParts[2]))
                            * 1000
                            + Integer.parseInt(timeAndMillis[1]);
                    AppUtils.openLesson(v.getContext(), lesson);
                }
            });
            sentenceContainer.addView(itemView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activitySearchDetail);
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
        ImageView serverStatus = findViewById(ResourceIds.serverStatusImage);
        setupServerStatusView(this, serverStatus);
        // Runs on every resume so the server status and bottom-bar insets are set up again
        // whenever the screen returns.
        new UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.searchDetailBottomBar), getLlContainer(), getBottomNavHolder());
    }
}
