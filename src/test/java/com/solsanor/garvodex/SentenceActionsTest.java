/*
 * Tests what a signed-in user can do with single sentences of the free lesson esl_0001, opened
 * through SignedIn as the list screens open it. Actions go through a sentence view's own
 * text-selection menu in chunkContainer, or through the rows of the summary list chunkList2. Each
 * test then checks the chunk, favourite or Leitner tables and the icons and colours on screen.
 * Favourite rows set static fields on LessoneActivity, which @After clears so later tests start
 * without them.
 */
package com.solsanor.garvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.ChunkColor;
import com.garvodex.base.model.ChunkFav;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.calendar.Card;
import app.database.DatabaseChunksHelper;
import app.database.LeitnerDatabase;
import app.resources.DrawableIds;
import app.resources2.ResourceIds;
import stubserver.StubServer;

/**
 * Sentence actions in the lesson player and the lesson's word list and favourite sentences:
 * a signed-in user opens the free lesson esl_0001 as Home does, then works its sentences
 * through the text selection menu and the sentence rows of the summary list.
 */
@RunWith(RobolectricTestRunner.class)
public class SentenceActionsTest {

    /**
     * The first two chunks of the lesson, stored under the chunk ids "1" and "2".
     */
    private static final String FIRST = "Every morning I boil water for a cup of tea.";
    private static final String SECOND = "I sit by the window and watch the street wake up.";

    private StubServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.startServer();
        app = RuntimeEnvironment.getApplication();
        SignedIn.afterSplash(app);
        SignedIn.signIn(app, server, "9121234567");
    }

    @After
    public void stopServer() {
        server.stop();
        // a favourite row's tap leaves these for the next lesson screen
        LessoneActivity.currentChunkNumber = "";
        LessoneActivity.autoScrollEnabled = false;
    }

    /** A long press selects text in a sentence, which opens the sentence's own selection menu. */
    private static ActionMode select(TextView sentence, int start, int end) {
        // The cast needs the sentence to hold Spannable text; the chosen range is what the menu's
        // actions work on.
        Selection.setSelection((Spannable) sentence.getText(), start, end);
        // Starting the mode with the view's custom callback builds the same menu a long press
        // shows, and the returned mode gives access to its items.
        return sentence.startActionMode(sentence.getCustomSelectionActionModeCallback());
    }

    private static void selectAndTap(TextView sentence, int start, int end, int item) {
        // A flags value of 0 runs the item's action as a plain tap would.
        select(sentence, start, end).getMenu().performIdentifierAction(item, 0);
    }

    /** The list as drawn on screen, and its first row. */
    private static View firstRow(RecyclerView list) {
        // A RecyclerView adds no row views until it is measured and laid out. Measuring with spec
        // 0 (unspecified) and laying out on a 1080 by 1920 area lets rows be bound, so the first
        // child is the top row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    private static int imageOf(View button) {
        // The shadow gives the drawable resource the icon was loaded from, so icons compare by
        // resource id.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void favouriteFromTheSelectionMenuIsStoredAndBookmarksTheSentence() throws Exception {
        LessoneActivity activity = SignedIn.openLesson("esl_0001");
        TextView first = (TextView) activity.chunkContainer.getChildAt(0);

        // Only "Every" is selected, yet the favourite stores the whole sentence under its chunk
        // id.
        selectAndTap(first, 0, 5, ResourceIds.addToFavItem);

        List<ChunkFav> favs = new DatabaseChunksHelper().findChunkFavs(app, "esl_0001");
        assertEquals(1, favs.size());
        assertEquals("1", favs.get(0).getIdChunk());
        assertEquals(FIRST, favs.get(0).getChunk());
        assertEquals("esl_0001", favs.get(0).getLesson().getNumber());
        // the menu now offers removal, and the sentence's row in the summary list is bookmarked
        ActionMode again = select(first, 0, 5);
        assertNull(again.getMenu().findItem(ResourceIds.addToFavItem));
        assertNotNull(again.getMenu().findItem(ResourceIds.removeFromFavItem));
        assertEquals(DrawableIds.bookmarkOn, imageOf(firstRow(activity.chunkList2).findViewById(ResourceIds.chunkBookmark)));
    }

    @Test
    public void highlightColoursTheSentenceOrange() throws Exception {
        LessoneActivity activity = SignedIn.openLesson("esl_0001");
        TextView second = (TextView) activity.chunkContainer.getChildAt(1);

        selectAndTap(second, 0, 5, ResourceIds.highlightItem);

        List<ChunkColor> colors = new DatabaseChunksHelper().getChunkColors(app, "esl_0001");
        assertEquals(1, colors.size());
        assertEquals("2", colors.get(0).getIdChunk());
        assertEquals("#ff9c00", colors.get(0).getColor());
        // The colour is stored as "#ff9c00", and the background is the same colour with full
        // alpha.
        assertEquals(0xffff9c00, ((ColorDrawable) second.getBackground()).getColor());
    }

    @Test
    public void copyPutsTheSelectedWordOnTheClipboard() throws Exception {
        LessoneActivity activity = SignedIn.openLesson("esl_0001");

        // In the first sentence, characters 16 up to 20 (end excluded) are "boil", after "Every ",
        // "morning " and "I ".
        selectAndTap((TextView) activity.chunkContainer.getChildAt(0), 16, 20, ResourceIds.copyItem);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("boil", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void leitnerButtonOnTheExpandedSentenceRowAddsThenRemovesTheCard() throws Exception {
        LessoneActivity activity = SignedIn.openLesson("esl_0001");
        View row = firstRow(activity.chunkList2);

        // a tap on the row opens it to its buttons
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(ResourceIds.chunkDetails).getVisibility());
        View leitner = row.findViewById(ResourceIds.chunkLeitner);
        leitner.performClick();

        // Cards are looked up by the lesson number, and the card's question is the sentence text.
        List<Card> cards = new LeitnerDatabase().getCardsByReference(app, "esl_0001");
        assertEquals(1, cards.size());
        assertEquals(FIRST, cards.get(0).getQuestion());
        assertEquals(DrawableIds.leitnerAdded, imageOf(leitner));

        // A second tap on the same button removes the card and sets its icon back to the off
        // image.
        leitner.performClick();
        assertEquals(0, new LeitnerDatabase().getCardsByReference(app, "esl_0001").size());
        assertEquals(DrawableIds.leitnerOff, imageOf(leitner));
    }

    @Test
    public void favouriteSentenceIsListedAndOpensItsLessonAtTheSentence() throws Exception {
        LessoneActivity activity = SignedIn.openLesson("esl_0001");
        selectAndTap((TextView) activity.chunkContainer.getChildAt(1), 0, 5, ResourceIds.addToFavItem);

        activity.findViewById(ResourceIds.chaptersRow).performClick();
        // The screen is built from the intent the lesson screen started, so it gets the same
        // lesson extras a real tap would pass.
        ChunkFavChunksActivity favs = Robolectric.buildActivity(ChunkFavChunksActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        View row = firstRow(favs.chunksList);

        assertEquals(1, favs.chunksList.getAdapter().getItemCount());
        assertEquals(SECOND, textOf(row, ResourceIds.descriptionText));
        // The lesson is free, so its row shows no lock.
        assertEquals(View.GONE, row.findViewById(ResourceIds.lockLayout).getVisibility());
        row.findViewById(ResourceIds.itemContainer).performClick();
        // The tap records the sentence's chunk id for the lesson screen it starts, which is how
        // that screen knows which sentence to open at.
        assertEquals("2", LessoneActivity.currentChunkNumber);
        assertEquals(LessoneActivity.class.getName(), shadowOf(favs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wordListShowsTheLessonsWordsAndFindsOne() throws Exception {
        LessoneActivity activity = SignedIn.openLesson("esl_0001");

        activity.findViewById(ResourceIds.seekLayout).performClick();
        WordsActivity words = Robolectric.buildActivity(WordsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        View row = firstRow(words.wordsRecycler);
        // The word list comes from the lesson opened above, and it holds two words here.
        assertEquals(2, words.wordsRecycler.getAdapter().getItemCount());
        assertEquals("boil", textOf(row, ResourceIds.nameText));
        assertEquals("to heat a liquid until it bubbles", textOf(row, ResourceIds.descriptionText));
        assertEquals("جوشاندن", textOf(row, ResourceIds.translationText));

        words.searchEditText.setText("sip");
        // The filter runs at once, with no executor to wait on, so the count can be read straight
        // after the click.
        words.searchButton.performClick();
        assertEquals(1, words.wordsRecycler.getAdapter().getItemCount());
        assertEquals("sip", textOf(firstRow(words.wordsRecycler), ResourceIds.nameText));
    }
}
