/*
 * Shows a bottom sheet of actions for one lesson. Conversation, quiz, speaking test and note each
 * call LinkOpener.openLink with their key and the lesson number and then show a notice toast.
 * Highlights opens the saved chunks for the lesson when any exist, and share hands the lesson to
 * LessonManager. The view fields are bound in onCreateView, and the listeners are attached in
 * onViewCreated after the lesson check.
 */
package app.sheet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garvodex.base.model.ChunkFav;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.LessonManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.solsanor.garvodex.ChunkFavChunksActivity;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;

import java.util.List;

import app.database.DatabaseChunksHelper;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.resources.StyleIds;

public class PodcastIntroSheet extends BottomSheetDialogFragment {
    /**
     * Null on the no-arg path; the lambdas below read this field on each tap rather than holding
     * their own copy.
     */
    private Lesson lesson;
    private RelativeLayout shareButton;
    private RelativeLayout conversationButton;
    private RelativeLayout quizButton;
    private RelativeLayout speakingTestButton;
    private RelativeLayout noteButton;
    private RelativeLayout highlightsButton;

    public PodcastIntroSheet() {
    }

    /**
     * lesson must be non-null, because every click handler reads lesson.getNumber(). A sheet
     * re-created by the system has no lesson and closes itself.
     */
    public PodcastIntroSheet(Lesson lesson) {
        super();
        this.lesson = lesson;
    }

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same theme and style as the other sheets; setStyle must run before the dialog is
        // created.
        int style = STYLE_NORMAL;
        setStyle(style, StyleIds.bottomSheetTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.podcastIntroSheet, container, false);

        shareButton = v.findViewById(ResourceIds.shareLayout);
        highlightsButton = v.findViewById(ResourceIds.highlightsLayout);
        noteButton = v.findViewById(ResourceIds.noteLayout);
        speakingTestButton = v.findViewById(ResourceIds.speakingTestLayout);
        quizButton = v.findViewById(ResourceIds.quizLayout);
        conversationButton = v.findViewById(ResourceIds.conversationLayout);


        return v;
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (lesson == null) { dismiss(); return; }
        // Each of these four rows does the same two steps and differs only in the key passed to
        // openLink.
        conversationButton.setOnClickListener(view1 -> {
            LinkOpener.openLink(view1.getContext(),"avc_podcastintro_more_conversation", lesson.getNumber());
            AppUtils.showNoticeToast(view1.getContext());
        });
        quizButton.setOnClickListener(view12 -> {
            LinkOpener.openLink(view12.getContext(),"avc_podcastintro_more_quiz", lesson.getNumber());
            AppUtils.showNoticeToast(view12.getContext());
        });
        speakingTestButton.setOnClickListener(view13 -> {
            LinkOpener.openLink(view13.getContext(),"avc_podcastintro_more_speakingtest", lesson.getNumber());
            AppUtils.showNoticeToast(view13.getContext());
        });
        noteButton.setOnClickListener(view14 -> {
            LinkOpener.openLink(view14.getContext(),"avc_podcastintro_more_note", lesson.getNumber());
            AppUtils.showNoticeToast(view14.getContext());
        });
        highlightsButton.setOnClickListener(view15 -> {
            LinkOpener.openLink(view15.getContext(),"avc_podcastintro_more_highlights", lesson.getNumber());
            // Reads every saved chunk favourite and stops at the first whose lesson number equals
            // this lesson's; an empty list or no match falls through to the toast.
            DatabaseChunksHelper databaseChunksHelper = new DatabaseChunksHelper();
            List<ChunkFav> chunkFavs = databaseChunksHelper.getChunkFavs(view15.getContext());
            for (ChunkFav favs:
                 chunkFavs) {
                if (favs.getLesson().getNumber().contentEquals(lesson.getNumber())) {
                    // The lesson is handed over through a static field set before the activity
                    // starts, since the Intent carries no extras.
                    ChunkFavChunksActivity.currentLesson = lesson;
                    this.startActivity(new Intent(view15.getContext(), ChunkFavChunksActivity.class));
                    // Returning here skips the no-favourites toast below; one match is enough, and
                    // the rest of the list isn't scanned.
                    return;
                }
            }
            AppUtils.showToast(view15.getContext(),"don't have any fav chunk for this lesson");
        });
        // Unlike the four notice-toast rows, share does real work after the openLink call.
        shareButton.setOnClickListener(view16 -> {
            LinkOpener.openLink(view16.getContext(),"avc_podcastintro_more_share", lesson.getNumber());
            LessonManager lessonManager = new LessonManager();
            lessonManager.shareLesson(view16.getContext(),lesson);
        });

        // Makes the dialog's container behind the layout transparent, so only the inflated
        // layout's background shows.
        View bottomSheet = (View) (this.getView().getParent());
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
    }
}
