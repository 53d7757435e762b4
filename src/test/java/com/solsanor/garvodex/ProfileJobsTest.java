/*
 * Tests the profile screens against the local test server after a signed-in setup. Each test
 * either seeds state through the server (a purchase, a token refresh), preferences or the download
 * database, or drives a screen's views directly. It then builds the screen with Robolectric and
 * checks its views, the stored preferences or the server's copy of the profile. Screens that load
 * on a background executor are waited on with settle before anything is asserted.
 */
package com.solsanor.garvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.AppTheme;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.calendar.AppInfo;
import app.database.DatabaseDownloadHelper;
import app.database.DatabaseHelper;
import app.resources2.ResourceIds;
import payment.PaymentGateway;
import stubserver.StubServer;

/** Profile hub, profile info, editing the profile, settings and the download list. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private StubServer server;
    private Context context;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.startServer();
        context = RuntimeEnvironment.getApplication();
        // The static context and preferences in Classes are set before any helper runs, because
        // the helpers and the sign-in below read them.
        Classes.appContext = context;
        Classes.preferences = new AppPreferences(context);
        // The helper is closed before its tables are created, so the tables are made on this
        // test's application context.
        new DatabaseHelper().close();
        new DatabaseHelper().createTables(context);
        SignedIn.signIn(context, server, "9121230001");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for a screen's background work, runs what it posted back, and so on twice more. */
    private static void settle(ExecutorService executor) throws Exception {
        // Three rounds let work posted to the main thread submit more background work, and that
        // work post back again, up to three times over.
        for (int round = 0; round < 3; round++) {
            // Waiting on an empty task blocks until the work queued before it on the executor has
            // run. The 20 second limit makes a stuck screen fail the test with a TimeoutException
            // instead of hanging it.
            executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    private void buyOneMonth() {
        // The server is told to report the payment as paid, so consume answers with a reply
        // containing "Success" and the account gets the one-month plan that the tests below count
        // as 30 days.
        server.setPaidResult(true);
        assertTrue(new PaymentGateway().consume(context, "purchase-1", "esl_1m", 0, "", "").contains("Success"));
    }

    @Test
    public void profileHubShowsTheNameAndTheServersDaysLeft() throws Exception {
        new AppPreferences(context).setFirstName("Sara");
        new AppPreferences(context).setLastName("Karimi");
        // With the gender "male", the hub puts the male greeting before the name and adds a space
        // after it.
        new AppPreferences(context).setGender("male");
        buyOneMonth();

        ProfileMainActivity hub = Robolectric.buildActivity(ProfileMainActivity.class).setup().get();
        settle(hub.executor);

        assertEquals(context.getString(app.resources.StringIds.greetingMale) + " Sara Karimi ", hub.nameText.getText().toString());
        assertEquals(View.VISIBLE, hub.remainingDaysLayout.getVisibility());
        // The expected text goes through toPersianDigits, so the assertion compares the same
        // digits the screen shows.
        assertEquals(new UiUtils().toPersianDigits("30 days left"), hub.remainingDaysText.getText().toString());
    }

    @Test
    public void profileInfoShowsPremiumDaysAndThePurchase() throws Exception {
        buyOneMonth();
        // the token sync after a purchase, as the profile hub runs it
        JSONObject token = new JSONObject(Classes.refreshAuthToken());
        AppInfo user = new DatabaseHelper().loadUser(context);
        user.setPlatform(token.getString("access_token"));
        user.setLanguage(token.getString("scope"));
        new DatabaseHelper().saveUser(context, user);

        ProfileInfoActivity info = Robolectric.buildActivity(ProfileInfoActivity.class).setup().get();
        settle(info.executor);

        assertEquals(context.getString(app.resources.StringIds.premiumStatus), info.statusText.getText().toString());
        assertEquals(new UiUtils().toPersianDigits("30 days of premium left"), info.planText.getText().toString());
        assertEquals(1, info.purchaseList.getAdapter().getItemCount());
    }

    @Test
    public void editedNameIsSentToTheServerAndShownOnTheProfile() throws Exception {
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        edit.generalInfoCard.performClick();
        // Idling the main looper lets the click's fragment transaction run, so the sheet can be
        // found by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("ProfileGeneralInfo");
        ((EditText) sheet.requireView().findViewById(ResourceIds.firstNameEdit)).setText("Sara");
        ((EditText) sheet.requireView().findViewById(ResourceIds.lastNameEdit)).setText("Karimi");
        sheet.requireView().findViewById(ResourceIds.saveText).performClick();
        settle(edit.executor);

        // This test sets no gender, and the expected prefix is the female title.
        assertEquals(context.getString(app.resources.StringIds.femaleTitle) + " Sara Karimi ", edit.fullNameText.getText().toString());
        // The server's own profile must carry the new first name, which shows the save went
        // through the server and not only into the screen.
        assertEquals("Sara", new JSONObject(Classes.fetchUserProfile()).getString("first_name"));
        // A new hub is built without settle and its name is asserted right away.
        ProfileMainActivity hub = Robolectric.buildActivity(ProfileMainActivity.class).setup().get();
        assertTrue(hub.nameText.getText().toString().contains("Sara Karimi"));
    }

    @Test
    public void darkThemeIsStoredAndApplied() throws Exception {
        // Screens of earlier tests in this JVM are never destroyed; AppCompat would recreate them
        // too when the night mode changes, so its list of live screens starts empty here.
        java.lang.reflect.Field live = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        live.setAccessible(true);
        ((java.util.Collection<?>) live.get(null)).clear();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The toggle opens the theme choices, the dark option is picked, and the confirm dialog's
        // positive button applies it; idling runs whatever that click posted.
        settings.themeToggleLayout.performClick();
        settings.darkThemeText.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(AppTheme.Dark, new AppPreferences(context).getAppTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static for the whole JVM, so it is set back to follow the
        // system for the tests that run later.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void downloadListGroupsQueuedAndCompletedLessons() {
        DatabaseDownloadHelper downloads = new DatabaseDownloadHelper();
        // The download database is closed and opened again on this test's context before the two
        // rows are written.
        downloads.closeDatabase();
        downloads.initDatabase(context);
        for (String[] row : new String[][] {{"esl_0001", "DONE"}, {"esl_0002", "QUEUE"}}) {
            Lesson lesson = new Lesson();
            lesson.setNumber(row[0]);
            lesson.setTitle("Lesson " + row[0]);
            // A row marked DONE is saved with progress "100" and a QUEUE row with "0", which gives
            // one completed lesson and one queued one.
            downloads.saveItem(context, row[0], row[1], row[1].equals("DONE") ? "100" : "0", lesson);
        }

        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();

        assertEquals(2, list.downloadAdapter.getGroupCount());
        // Two groups come from the two states, and the queued group comes first.
        assertEquals("Queued", list.downloadAdapter.getGroup(0));
        // Only the DONE row counts as finished, so with one of each the count reads 1 over the
        // total number of lessons.
        assertEquals("1/" + Classes.totalLessons, list.progressCountText.getText().toString());
        assertEquals(View.GONE, list.emptyView.getVisibility());
    }
}
