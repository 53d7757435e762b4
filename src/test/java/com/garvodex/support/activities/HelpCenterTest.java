/*
 * Checks that SupportActivity builds its category list from the support XML stored in
 * AppPreferences. Given a category extra, it should start SupportSubActivity with that category. A
 * second test checks that SupportTicketActivity fills its subject container from subjects it
 * carries itself. Neither test starts a server.
 */
package com.garvodex.support.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.resources.ViewIds;
import com.garvodex.base.utils.AppPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Help centre: the stored support XML lists its categories, and a category link opens that category's questions; the ticket offers the shipped subjects. */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterTest {

    @Test
    public void listsCategoriesAndOpensTheLinkedOne() {
        Context context = RuntimeEnvironment.getApplication();
        // Two categories, IDs 1 and 2, each with one question, so the list below should have two
        // rows.
        new AppPreferences(context).setSupport("<Support>"
                + "<Category><ID>1</ID><CategoryName>Billing</CategoryName>"
                + "<Questions><ID>q1</ID><Question>How do I pay?</Question><Answer>By card.</Answer></Questions></Category>"
                + "<Category><ID>2</ID><CategoryName>Lessons</CategoryName>"
                + "<Questions><ID>q2</ID><Question>Where is lesson 2?</Question><Answer>In Explore.</Answer></Questions></Category>"
                + "</Support>");

        // The extra names ID 2, so the second category, Lessons, is the one expected to open.
        Intent link = new Intent(context, SupportActivity.class).putExtra("category", "2");
        SupportActivity activity = Robolectric.buildActivity(SupportActivity.class, link).setup().get();

        RecyclerView categories = activity.findViewById(ViewIds.recyclerView);
        assertEquals(2, categories.getAdapter().getItemCount());
        // The link is followed during setup, so the started SupportSubActivity is already recorded
        // when setup returns.
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportSubActivity.class.getName(), opened.getComponent().getClassName());
        // The opened category is read from the static field on SupportSubActivity, not from the
        // intent.
        assertEquals("Lessons", SupportSubActivity.category.getCategoryName());
        assertEquals("Where is lesson 2?", SupportSubActivity.category.getQuestions().get(0).getQuestion());
    }

    @Test
    public void ticketOffersTheShippedSubjects() throws Exception {
        SupportTicketActivity ticket = Robolectric.buildActivity(SupportTicketActivity.class).setup().get();
        LinearLayout subjects = ticket.findViewById(ViewIds.configContainer);
        // Polls up to 100 times, 50 ms apart, while the container is still empty. Idling the main
        // looper lets the posted rows be added.
        for (int i = 0; i < 100 && subjects.getChildCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // each subject row is followed by its divider
        assertEquals(4, subjects.getChildCount());
        // Rows and dividers alternate, so four children make two subjects, and child 2 is the
        // second subject's row. Clicking it sets the ticket title.
        subjects.getChildAt(2).performClick();
        assertEquals("Payment", ((TextView) ticket.findViewById(ViewIds.ticketTitle)).getText().toString());
    }
}
