/*
 * Shows a lesson's sentence chunks as collapsible rows, each with transcript, translation and
 * bookmark, Leitner, say and share buttons. The constructor loads two caches for the lesson from
 * the databases: bookmarked chunks and Leitner cards. Every bind checks the chunk against these
 * caches to choose its button icons. Bookmark and Leitner taps write to the database and then
 * update the matching cache: bookmarks are edited in place, Leitner cards are reloaded. This keeps
 * later binds in step with storage. The say button records one selected position, reports the
 * chunk through ChunkListener and repaints all rows so only that row is expanded. Every action
 * also sends an event name with the lesson number through LinkOpener.openLink.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Chunk;
import com.garvodex.base.model.ChunkFav;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.share.activities.LessonShareActivity;
import com.solsanor.utils.LinkOpener;

import app.resources.DrawableIds;

import compat.ContextColors;

import app.calendar.Card;
import app.database.DatabaseChunksHelper;
import app.database.LeitnerDatabase;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import app.base.BaseViewHolder;

import java.util.List;
import java.util.Objects;

import listener.ChunkListener;

public class ChunkAdapter extends RecyclerView.Adapter {
    Context context;
    /**
     * Cards whose reference is this lesson's number. hasLeitner compares their question text with
     * chunk transcripts, and loadLeitnerCards replaces the list after each Leitner toggle.
     */
    List leitnerCards;
    /**
     * ChunkFav entries for this lesson. removeOrAddBookmark edits this list directly to mirror
     * each database toggle without reloading it.
     */
    List favorites;
    private final List chunks;
    private final Lesson lesson;
    private final ChunkListener callback;
    /**
     * Index of the row whose say button was tapped last, or -1 when none is selected. bind expands
     * this row and collapses every other one.
     */
    private int selectedPosition;

    public ChunkAdapter(Context context, List chunks, Lesson lesson, ChunkListener callback) {
        this.chunks = chunks;
        this.context = context;
        this.lesson = lesson;
        this.callback = callback;
        this.selectedPosition = -1;

        // Both caches must be set before the first bind, because hasBookmark and hasLeitner
        // iterate over them.
        loadFavorites();
        loadLeitnerCards();
    }

    class ChunkViewHolder extends BaseViewHolder {
        TextView transcriptExpandedText;
        TextView transcriptText;

        TextView translationText;

        View expandedContainer;

        ImageView expandButton;

        ImageButton sayButton;

        ImageButton bookmarkButton;

        ImageButton leitnerButton;

        ImageButton shareButton;

        LinearLayout detailsLayout;

        LinearLayout backgroundLayout;

        ChunkViewHolder(View chunkView) {
            super(chunkView);
            this.transcriptText = (TextView) chunkView.findViewById(ResourceIds.chunkTranscript);
            this.transcriptExpandedText = (TextView) chunkView.findViewById(ResourceIds.chunkTranscriptExpanded);
            this.translationText = (TextView) chunkView.findViewById(ResourceIds.chunkTranslation);
            this.expandedContainer = chunkView.findViewById(ResourceIds.chunkExpandedContainer);
            this.expandButton = (ImageView) chunkView.findViewById(ResourceIds.chunkExpandArrow);
            this.bookmarkButton = chunkView.findViewById(ResourceIds.chunkBookmark);
            this.sayButton = chunkView.findViewById(ResourceIds.chunkSay);
            this.shareButton = chunkView.findViewById(ResourceIds.chunkShare);
            this.leitnerButton = chunkView.findViewById(ResourceIds.chunkLeitner);
            this.detailsLayout = chunkView.findViewById(ResourceIds.chunkDetails);
            this.backgroundLayout = chunkView.findViewById(ResourceIds.chunkBackground);
        }

        /**
         * The expand state lives in expandButton's tag: "0" means collapsed and "1" means
         * expanded. bind always sets the tag, so it exists before any tap. This toggle changes
         * only this holder's views and leaves selectedPosition alone. The next full repaint, for
         * example after a say tap, therefore resets every row from selectedPosition again.
         */
        private void onExpandClick(ChunkViewHolder holder, View view) {
            LinkOpener.openLink(view.getContext(), "avc_podcastintro_sentences_expand", lesson.getNumber());
            if (holder.expandButton.getTag().toString().contentEquals("0")) {
                holder.expandButton.setTag("1");
                holder.expandButton.setRotation(180f);
                holder.expandedContainer.setVisibility(View.VISIBLE);
                holder.detailsLayout.setVisibility(View.VISIBLE);
                holder.transcriptText.setVisibility(View.GONE);
                holder.transcriptExpandedText.setVisibility(View.VISIBLE);
                holder.translationText.setVisibility(View.VISIBLE);
                holder.backgroundLayout.setBackground(ContextColors.getThemedDrawable(
                        context.getResources(), DrawableIds.expandedBackground, context.getTheme())
                );
            } else {
                holder.expandButton.setTag("0");
                holder.expandButton.setRotation(0f);
                holder.expandedContainer.setVisibility(View.GONE);
                holder.detailsLayout.setVisibility(View.GONE);
                holder.transcriptText.setVisibility(View.VISIBLE);
                holder.transcriptExpandedText.setVisibility(View.GONE);
                holder.translationText.setVisibility(View.GONE);
                holder.backgroundLayout.setBackground(ContextColors.getThemedDrawable(
                        context.getResources(), DrawableIds.collapsedBackground, context.getTheme())
                );
            }
        }

        private void onShareClick(Chunk chunk, View view) {
            Intent intent = new Intent(view.getContext(), LessonShareActivity.class);
            // The translation goes under "fa" and the transcript under "en". The share screen is
            // then started from the adapter's context.
            intent.putExtra("fa", chunk.getTranslation());
            intent.putExtra("en", chunk.getTranscript());
            context.startActivity(intent);

            LinkOpener.openLink(view.getContext(), "avc_podcastintro_share", lesson.getNumber());
            LinkOpener.openLink(view.getContext(), "avc_podcastintro_sentences_expand_share", lesson.getNumber());
        }

        private void onLeitnerClick(Chunk chunk, ChunkViewHolder holder, View view) {
            // A chunk that lacks either its transcript or its translation is ignored.
            if (chunk.getTranscript() != null && chunk.getTranslation() != null) {
                Log.d(AppConfig.Companion.getTestMarker(), "leitner:" + chunk.getTranscript());
                LeitnerDatabase leitnerDatabase = new LeitnerDatabase();
                // A result of -1 sends the code down the removal branch, which deletes every card
                // whose question equals this transcript and shows the "off" icon. Any other result
                // shows the "added" icon, so repeated taps alternate between adding and removing
                // the card.
                long effectVh2 = leitnerDatabase.insertCard(context, chunk.getTranscript(), chunk.getTranslation(), "", "", lesson.getNumber());
                Log.d(AppConfig.Companion.getTestMarker(), "leitner:" + effectVh2);
                if (effectVh2 != -1) {
                    holder.leitnerButton.setImageResource(DrawableIds.leitnerAdded);
                    LinkOpener.openLink(view.getContext(), "avc_podcastintro_add_leitner", lesson.getNumber());
                } else {
                    LeitnerDatabase leitnerDatabase2 = new LeitnerDatabase();
                    leitnerDatabase2.deleteCardByQuestion(context, chunk.getTranscript());
                    holder.leitnerButton.setImageResource(DrawableIds.leitnerOff);
                    LinkOpener.openLink(view.getContext(), "avc_podcastintro_remove_leitner", lesson.getNumber());
                }
                // Reloads the cards so that hasLeitner gives the new answer when this row or
                // another row is bound later.
                loadLeitnerCards();
            }
        }

        private void onBookmarkClick(Chunk chunk, ChunkViewHolder holder, View view) {
            DatabaseChunksHelper databaseChunksHelper = new DatabaseChunksHelper();
            Context context2 = context;
            String number = lesson.getNumber();
            String number2 = chunk.getNumber();
            // A chunk without a number or a new sentence throws NullPointerException here, before
            // the database is touched.
            Objects.requireNonNull(number2);
            String newSentence = chunk.getNewSentence();
            Objects.requireNonNull(newSentence);
            databaseChunksHelper.toggleChunkFav(context2, number, number2, newSentence, lesson);
            // The in-memory list must be toggled before hasBookmark runs, because hasBookmark
            // reads that list to decide which icon and event match the new state.
            removeOrAddBookmark(chunk);
            if (hasBookmark(chunk)) {
                holder.bookmarkButton.setImageResource(DrawableIds.bookmarkOn);
                LinkOpener.openLink(view.getContext(), "avc_podcastintro_highlights_bookmark", lesson.getNumber());
            } else {
                holder.bookmarkButton.setImageResource(DrawableIds.bookmarkOff);
                LinkOpener.openLink(view.getContext(), "avc_podcastintro_highlights_unbookmark", lesson.getNumber());
            }
            LinkOpener.openLink(view.getContext(), "avc_podcastintro_sentences_expand_bookmark", lesson.getNumber());
            // The listener is told only after the database, the cache and the icon are all
            // updated.
            ChunkAdapter.this.callback.onFavoritesChanged();
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            final Chunk chunk = (Chunk) ChunkAdapter.this.chunks.get(position);

            // Both transcript views get the same HTML-stripped text. Only one of them is visible
            // at a time, depending on the expand state.
            transcriptExpandedText.setText(new TextHelper().stripHtml(chunk.getTranscript()));
            transcriptText.setText(new TextHelper().stripHtml(chunk.getTranscript()));
            translationText.setText(new TextHelper().stripHtml(chunk.getTranslation()));

            if (ChunkAdapter.this.hasBookmark(chunk)) {
                bookmarkButton.setImageResource(DrawableIds.bookmarkOn);
            } else {
                bookmarkButton.setImageResource(DrawableIds.bookmarkOff);
            }

            if (ChunkAdapter.this.hasLeitner(chunk)) {
                leitnerButton.setImageResource(DrawableIds.leitnerAdded);
            } else {
                leitnerButton.setImageResource(DrawableIds.leitnerOff);
            }

            // Expansion is rebuilt from selectedPosition on every bind. This overrides any manual
            // expand left on a recycled holder.
            if (ChunkAdapter.this.selectedPosition == position) {
                sayButton.setImageResource(DrawableIds.sayActive);
                expandButton.setTag("1");

                this.expandButton.setRotation(180.0f);
                this.expandedContainer.setVisibility(View.VISIBLE);
                this.detailsLayout.setVisibility(View.VISIBLE);

                this.transcriptText.setVisibility(View.GONE);
                this.transcriptExpandedText.setVisibility(View.VISIBLE);
                this.translationText.setVisibility(View.VISIBLE);
                this.backgroundLayout.setBackground(ContextColors.getThemedDrawable(
                        context.getResources(), DrawableIds.expandedBackground, context.getTheme())
                );
            } else {
                sayButton.setImageResource(DrawableIds.sayInactive);
                expandButton.setTag("0");

                this.expandButton.setRotation(0f);
                this.expandedContainer.setVisibility(View.GONE);
                this.detailsLayout.setVisibility(View.GONE);

                this.transcriptText.setVisibility(View.VISIBLE);
                this.transcriptExpandedText.setVisibility(View.GONE);
                this.translationText.setVisibility(View.GONE);
                this.backgroundLayout.setBackground(ContextColors.getThemedDrawable(
                        context.getResources(), DrawableIds.collapsedBackground, context.getTheme())
                );
            }

            this.bookmarkButton.setOnClickListener(view -> onBookmarkClick(chunk, this, view));

            this.leitnerButton.setOnClickListener(view -> onLeitnerClick(chunk, this, view));

            this.sayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured at bind time becomes the selection, and the full
                    // repaint then collapses the previously selected row. For example, if row 0 is
                    // selected and say is tapped on row 2, selectedPosition goes from 0 to 2. Row
                    // 0 collapses with the inactive say icon, and row 2 expands with the active
                    // one.
                    selectedPosition = position;
                    callback.onChunkSelected(chunk);

                    LinkOpener.openLink(view.getContext(), "avc_podcastintro_sentences_expand_say", lesson.getNumber());
                    notifyDataSetChanged(); // Repaint the list
                }
            });

            this.shareButton.setOnClickListener(view -> onShareClick(chunk, view));

            // Tapping anywhere else on the row toggles only its expansion.
            this.itemView.setOnClickListener(view -> onExpandClick(this, view));
        }
    }


    /**
     * A bookmark matches when a ChunkFav's idChunk equals the chunk's number. A null on either
     * side throws, and an empty favorites list gives false.
     */
    private boolean hasBookmark(Chunk chunk) {
        for (ChunkFav chunkFav : (List<ChunkFav>) favorites) {
            String idChunk = chunkFav.getIdChunk();
            Objects.requireNonNull(idChunk);
            String number = chunk.getNumber();
            Objects.requireNonNull(number);
            if (idChunk.contentEquals(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A Leitner card matches when its question text equals the chunk's transcript. A null question
     * or transcript never matches.
     */
    private boolean hasLeitner(Chunk chunk) {
        for (Card leitner : (List<Card>) leitnerCards) {
            if (chunk.getTranscript() != null && leitner.getQuestion() != null && leitner.getQuestion().contentEquals(chunk.getTranscript())) {
                return true;
            }
        }
        return false;
    }

    private void removeOrAddBookmark(Chunk chunk) {
        for (ChunkFav chunkFav : (List<ChunkFav>) favorites) {
            String idChunk = chunkFav.getIdChunk();
            Objects.requireNonNull(idChunk);
            String number = chunk.getNumber();
            Objects.requireNonNull(number);
            if (idChunk.contentEquals(number)) {
                // The method returns right after removing the entry. Continuing the for-each loop
                // after a remove would throw ConcurrentModificationException.
                favorites.remove(chunkFav);
                return;
            }
        }

        // No existing entry means the chunk is now bookmarked. The new in-memory entry uses id
        // "-1" and stores the chunk number as idChunk, which is the field hasBookmark matches on.
        ChunkFav chunkFav2 = new ChunkFav();
        chunkFav2.setLesson(lesson);
        chunkFav2.setId("-1");
        chunkFav2.setChunk(chunk.getTranscript());
        chunkFav2.setIdChunk(chunk.getNumber());
        favorites.add(chunkFav2);
    }


    @Override
    public int getItemCount() {
        List list = this.chunks;
        // A null chunk list shows as zero rows.
        return list != null ? list.size() : 0;
    }

    public void bindChunk(BaseViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated with the RecyclerView as parent so layout params resolve, but not attached,
        // because RecyclerView attaches rows itself.
        View chunkView = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.chunkItem, viewGroup, false);
        return new ChunkViewHolder(chunkView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindChunk((BaseViewHolder) holder, position);
    }

    public void loadFavorites() {
        DatabaseChunksHelper databaseChunksHelper = new DatabaseChunksHelper();
        this.favorites = databaseChunksHelper.findChunkFavs(this.context, lesson.getNumber());
    }

    public void loadLeitnerCards() {
        LeitnerDatabase leitnerDatabase = new LeitnerDatabase();
        this.leitnerCards = leitnerDatabase.getCardsByReference(this.context, lesson.getNumber());
    }

    /**
     * -1 matches no position, so the repaint collapses every row and sets every say icon to
     * inactive.
     */
    public void clearSelection() {
        this.selectedPosition = -1;
        this.notifyDataSetChanged();
    }
}
