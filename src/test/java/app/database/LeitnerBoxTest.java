/*
 * Walks two cards through LeitnerDatabase. Both start due. One card is promoted and stays in box
 * 2, while the other is promoted and then reset, ending back in box 1. After these moves no card
 * is due.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import app.calendar.Card;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Leitner box: a new card is due in box 1; yes moves it up a box, no sends it back to box 1. */
@RunWith(RobolectricTestRunner.class)
public class LeitnerBoxTest {

    @Test
    public void answeredCardsMoveBetweenBoxes() {
        Context context = RuntimeEnvironment.getApplication();
        LeitnerDatabase db = new LeitnerDatabase();
        // The table must exist before any card is inserted.
        db.createTable(context);
        db.insertCard(context, "How are you?", "Fine", "", "", "esl_0001");
        db.insertCard(context, "Good morning", "Hello", "", "", "esl_0001");

        List<Card> due = db.getDueCards(context);
        assertEquals(2, due.size());
        assertEquals(2, db.countAllCards(context));

        // Traced: yes goes from box 1 to box 2; no goes from 1 to 2 and then back to 1. Each box
        // therefore ends with one card.
        Card yes = due.get(0);
        Card no = due.get(1);
        db.promoteCard(context, yes.getId());
        db.promoteCard(context, no.getId());
        db.resetCard(context, no.getId());

        List<Card> box2 = db.getCardsForBox(context, 2);
        assertEquals(1, box2.size());
        assertEquals(yes.getQuestion(), box2.get(0).getQuestion());
        // getBoxNumber derives the box from the card's day value and must match the box the card
        // was fetched from.
        assertEquals(2, db.getBoxNumber(box2.get(0).getDay()));
        List<Card> box1 = db.getCardsForBox(context, 1);
        assertEquals(1, box1.size());
        assertEquals(no.getQuestion(), box1.get(0).getQuestion());
        assertEquals(Integer.valueOf(1), db.getBoxCounts(context).get(1));
        // Right after the answers neither card is due again, so the due count is 0.
        assertEquals(0, db.countDueCards(context));
    }
}
