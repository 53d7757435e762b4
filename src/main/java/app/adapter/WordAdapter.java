/*
 * Lists words with expandable details in accordion style. Each Word carries its own open flag:
 * binding reads it to set the arrow's rotation and the detail section's visibility. A tap rewrites
 * the flags across the whole list and redraws every row, so after any tap at most one word is
 * open. Because the state lives in the Word objects, it survives scrolling and is shared with any
 * other holder of the same list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Word;
import com.garvodex.base.utils.TextHelper;

import java.util.List;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;

public class WordAdapter extends RecyclerView.Adapter {
    /**
     * Must hold only Word objects; bindWord casts single elements and the tap handler casts the
     * whole list to List<Word>.
     */
    private List words;
    Context context;

    public WordAdapter(Context context, List words) {
        this.words = words;
        this.context = context;
    }

    static class WordViewHolder extends RecyclerView.ViewHolder {
        TextView wordText;
        TextView definitionText;
        TextView wordTranslateText;
        TextView definitionTranslateText;
        LinearLayout expandLayout;
        ImageView arrowImage;

        WordViewHolder(@NonNull View v) {
            super(v);
            wordText = v.findViewById(ResourceIds.nameText);
            definitionText = v.findViewById(ResourceIds.descriptionText);
            expandLayout = v.findViewById(ResourceIds.expandLayout);
            arrowImage = v.findViewById(ResourceIds.arrowImage);
            wordTranslateText = v.findViewById(ResourceIds.translationText);
            definitionTranslateText = v.findViewById(ResourceIds.descriptionTranslationText);
        }
    }
    public void bindWord(WordViewHolder holder,int position) {
        final Word word = (Word) words.get(position);

        // Word and definition may carry HTML markup and are stripped to plain text; the
        // translations below are shown as given.
        holder.wordText.setText(new TextHelper().stripHtml(word.getW()));
        holder.definitionText.setText(new TextHelper().stripHtml(word.getDefinition()));
        // Both translation views are hidden first, so a recycled row never keeps the previous
        // word's translations; each is shown again only for non-null, non-empty text.
        holder.wordTranslateText.setVisibility(View.GONE);
        holder.definitionTranslateText.setVisibility(View.GONE);

        if (word.getWord_translate() != null && !word.getWord_translate().isEmpty()) {
            holder.wordTranslateText.setVisibility(View.VISIBLE);
            holder.wordTranslateText.setText(word.getWord_translate());
        }

        if (word.getDefinition_translation() != null && !word.getDefinition_translation().isEmpty()) {
            holder.definitionTranslateText.setVisibility(View.VISIBLE);
            holder.definitionTranslateText.setText(word.getDefinition_translation());
        }
        // An open word shows the arrow turned 180 degrees with its detail section visible; a
        // closed word shows the arrow at 0 with the section gone.
        if (word.isOPen()) {
            holder.arrowImage.setRotation(180);
            holder.expandLayout.setVisibility(View.VISIBLE);
        } else {
            holder.arrowImage.setRotation(0);
            holder.expandLayout.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapse every word; expand the tapped one only if it was closed.
                if (word.isOPen()) {
                    // For example, with A open, a tap on B clears A and opens B; a second tap on B
                    // leaves every word closed.
                    for (Word item : (List<Word>) words) {
                        item.setOPen(false);
                    }
                } else {
                    for (Word item : (List<Word>) words) {
                        item.setOPen(false);
                    }
                    word.setOPen(true);
                }
                // Rebinds every row from its new flag, so the word closed here closes on screen
                // too.
                notifyDataSetChanged();
            }
        });
    }
    @NonNull
    @Override
    public WordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.layoutWord, parent, false);
        return new WordViewHolder(v);

    }
    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        return words != null ? words.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindWord((WordViewHolder) holder, position);
    }
}
