/*
 * Exercises the Leitner card screens (the summary, the review screen and the all-cards browser)
 * under Robolectric against a LeitnerDatabase table created before each test. Tests seed cards
 * with insertCard and promoteCard, click through the screens and their bottom sheets, then compare
 * what the views show with what the database reports. The sheet helper idles the main looper
 * before every fragment lookup, because a shown sheet is added only once its transaction runs. The
 * recreation tests keep an ActivityController to rebuild a screen and check whether the sheet it
 * held is restored or dismissed.
 */
package com.garvodex.library.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.calendar.Card;
import app.database.LeitnerDatabase;
import app.resources.ViewIds;
import com.garvodex.base.utils.UiUtils;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Leitner screens: adding from the summary, reviewing due cards, browsing a box. */
@RunWith(RobolectricTestRunner.class)
public class LeitnerScreensTest {

    private Context context;
    private LeitnerDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A new LeitnerDatabase whose table is created here is shared by the test body for seeding
        // and for reading results.
        db = new LeitnerDatabase();
        db.createTable(context);
    }

    /**
     * The screens show counts in Persian digits, so expected values are converted the same way
     * before comparing.
     */
    private static String fa(String digits) {
        return new UiUtils().toPersianDigits(digits);
    }

    private static DialogFragment sheet(androidx.fragment.app.FragmentActivity activity, String tag) {
        // Idling first lets a pending show() transaction commit, so the lookup finds the sheet.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A card typed into the add sheet is stored in box 1 and the summary counts it as due. */
    @Test
    public void summaryCountsACardAddedFromItsSheet() {
        LeitnerActivity activity = Robolectric.buildActivity(LeitnerActivity.class).setup().get();
        // An empty table shows a total of zero.
        assertEquals(fa("0"), ((TextView) activity.findViewById(ViewIds.total)).getText().toString());

        activity.findViewById(ViewIds.goNew).performClick();
        // The add sheet is shown under the tag infoBottomSheet.
        DialogFragment add = sheet(activity, "infoBottomSheet");
        ((EditText) add.requireView().findViewById(ViewIds.K5)).setText("How are you?");
        ((EditText) add.requireView().findViewById(ViewIds.T)).setText("Fine");
        // Clicking W2 stores the typed card, as the count below confirms.
        add.requireView().findViewById(ViewIds.W2).performClick();
        ShadowLooper.idleMainLooper();

        // A new card lands in box 1 and is due today, so total, box 1 and today each show one.
        assertEquals(1, db.countAllCards(context));
        assertEquals(fa("1"), ((TextView) activity.findViewById(ViewIds.total)).getText().toString());
        assertEquals(fa("1"), ((TextView) activity.findViewById(ViewIds.box1)).getText().toString());
        assertEquals(fa("1"), ((TextView) activity.findViewById(ViewIds.today)).getText().toString());
    }

    /** Yes promotes the first due card, no keeps the second in box 1, then the done sheet shows. */
    @Test
    public void reviewAnswersMoveCardsAndEndWithDoneSheet() {
        db.insertCard(context, "Good morning", "Hello", "", "", "");
        db.insertCard(context, "Good night", "Bye", "", "", "");
        LeitnerReviewActivity activity = Robolectric.buildActivity(LeitnerReviewActivity.class).setup().get();
        // Cards come up in insertion order, so the first inserted question is shown first.
        assertEquals("Good morning", ((TextView) activity.findViewById(ViewIds.q)).getText().toString());

        // A yes answer moves straight on to the next due card.
        activity.findViewById(ViewIds.cv_leitner_yes).performClick();
        assertEquals("Good night", ((TextView) activity.findViewById(ViewIds.q)).getText().toString());
        activity.findViewById(ViewIds.cv_leitner_no).performClick();

        assertNotNull(sheet(activity, "infoBottomSheet"));
        // Yes moved the first card up to box 2 and no left the second in box 1; the due count of 0
        // shows neither is still due today.
        assertEquals("Good morning", db.getCardsForBox(context, 2).get(0).getQuestion());
        assertEquals("Good night", db.getCardsForBox(context, 1).get(0).getQuestion());
        assertEquals(0, db.countDueCards(context));
    }

    /** With no card due, as when the screen is rebuilt after the last answer, the done sheet shows. */
    @Test
    public void reviewWithNoDueCardShowsTheDoneSheet() {
        // With an empty table the review screen has nothing to show and opens the done sheet at
        // once.
        LeitnerReviewActivity activity = Robolectric.buildActivity(LeitnerReviewActivity.class).setup().get();
        assertNotNull(sheet(activity, "infoBottomSheet"));
    }

    /** The second box's tab lists only its card, and deleting it there removes it. */
    @Test
    public void boxTabListsOnlyItsCardsAndDeletes() {
        db.insertCard(context, "Apple", "Fruit", "", "", "");
        db.insertCard(context, "Carrot", "Vegetable", "", "", "");
        List<Card> due = db.getDueCards(context);
        // The first due card, Apple, is moved up to box 2, leaving Carrot in box 1.
        db.promoteCard(context, due.get(0).getId());
        LeitnerAllActivity activity = Robolectric.buildActivity(LeitnerAllActivity.class).setup().get();

        // Selecting the second box's tab filters the list to box 2's cards.
        activity.findViewById(ViewIds.second_box).performClick();
        RecyclerView list = activity.findViewById(ViewIds.rv);
        // A RecyclerView binds rows only after it is measured and laid out; without this
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Apple", ((TextView) row.itemView.findViewById(ViewIds.card_title)).getText().toString());

        // The thumbnail tap opens the delete sheet, and W2 there confirms the delete.
        row.itemView.findViewById(ViewIds.card_thumbnail).performClick();
        sheet(activity, "infoBottomSheet").requireView().findViewById(ViewIds.W2).performClick();
        ShadowLooper.idleMainLooper();
        // The row is gone, one card remains in the store, and box 2 is empty.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(1, db.countAllCards(context));
        assertTrue(db.getCardsForBox(context, 2).isEmpty());
    }

    /** The add sheet stays open when the screen is rebuilt, as on rotation. */
    @Test
    public void addSheetSurvivesRecreation() {
        ActivityController<LeitnerActivity> controller = Robolectric.buildActivity(LeitnerActivity.class).setup();
        controller.get().findViewById(ViewIds.goNew).performClick();
        assertNotNull(sheet(controller.get(), "infoBottomSheet"));

        controller.recreate();
        // isAdded on the looked-up sheet shows the fragment manager restored it after the rebuild.
        assertTrue(sheet(controller.get(), "infoBottomSheet").isAdded());
    }

    /** A delete sheet rebuilt without its card closes itself instead of crashing the screen. */
    @Test
    public void deleteSheetClosesOnRecreation() {
        db.insertCard(context, "Apple", "Fruit", "", "", "");
        ActivityController<LeitnerAllActivity> controller = Robolectric.buildActivity(LeitnerAllActivity.class).setup();
        // The list is laid out so its first row exists to tap.
        RecyclerView list = controller.get().findViewById(ViewIds.rv);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.card_thumbnail).performClick();
        assertNotNull(sheet(controller.get(), "infoBottomSheet"));

        controller.recreate();
        // A null lookup means the restored delete sheet dismissed itself.
        assertNull(sheet(controller.get(), "infoBottomSheet"));
    }
}
