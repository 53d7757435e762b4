/*
 * Drives the home and explore screens against a StubServer, starting each test from the state
 * Splash would leave. guestAfterSplash fills defaults, the skip URL, the stored suggestions and
 * the server flag from the server's replies. storeDiscover adds the discover feed when a screen
 * needs it. Screens load on background threads, so tests poll with await, which advances the main
 * looper and sleeps in turn until a condition holds or its steps run out. Static state, such as
 * LessonManager's lesson list and HomeActivity.sliderItems, outlives a test, so it is cleared
 * wherever a test needs a fresh load.
 */
package com.solsanor.garvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.activities.InAppLandingActivity;
import com.garvodex.base.base.Playlist;
import com.garvodex.base.model.Category;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.LibraryHandler;
import com.garvodex.base.utils.SuggestionRepository;
import com.garvodex.library.activities.CalendarActivity;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.database.DatabaseDownloadHelper;
import app.database.PlaylistDatabase;
import app.resources.ViewIds;
import app.resources2.ResourceIds;
import app.task.InfoLoadTask;
import stubserver.StubServer;

/**
 * Home and explore against the server stand-in, each reached as the app reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private StubServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = SignedIn.startServer();
        context = RuntimeEnvironment.getApplication();
        // the host installs the manifest's providers; Picasso takes its context from its own
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Every network the ConnectivityManager lists is given Wi-Fi transport, so code that
        // checks the connection's transport finds Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(network, wifi);
        }
        // The list is static. Clearing it stops a list left by an earlier test from satisfying the
        // waits for a non-empty list.
        LessonManager.Companion.getLessons().clear();
    }

    @After
    public void stopServer() throws InterruptedException {
        // the screens' background replies land within their own test
        await(() -> false, 20);
        // The wait above has a condition that is always false, so it runs all 20 steps: 50 ms of
        // looper time plus a 50 ms sleep each, about one second.
        server.stop();
    }

    /** What SplashActivity leaves for a guest: defaults, tables, the guest base, the feeds it stores, the server flag. */
    private void guestAfterSplash() throws Exception {
        SignedIn.afterSplash(context);
        Classes.preferences.initDefaults();
        // The skip URL is the base_url field of the CDN config reply.
        Classes.preferences.setSkipUrl(new JSONObject(Classes.fetchCdnConfig()).getString("base_url"));
        AppUtils.saveSuggestionsXml(Classes.fetchOnboardingQuestionsXml());
        // The flag is true exactly when the health check returns a non-empty string.
        AppConfig.accessor.setPremium(!Classes.checkHealth().isEmpty());
    }

    /** The discover feed stored as ExploreActivity's InfoLoadTask "Discover" stores it. */
    private void storeDiscover() throws Exception {
        // The task gets a null listener, so nothing is notified when it ends. The wait below
        // watches the stored feed for a Journey element instead.
        new InfoLoadTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"Discover"});
        assertTrue(await(() -> Classes.preferences.getDiscover().contains("<Journey>")));
    }

    /**
     * Allows up to 800 steps, about 80 seconds at 100 ms each.
     */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        return await(done, 800);
    }

    private static boolean await(BooleanSupplier done, int steps) throws InterruptedException {
        // Each step moves the main looper's clock on by 50 ms and runs what falls due. It then
        // sleeps 50 ms so that background threads can post their results.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a caller's assert fails when the
        // steps ran out.
        return done.getAsBoolean();
    }

    @Test
    public void guestHomeListsTheServersLessonsFreeFirst() throws Exception {
        guestAfterSplash();
        Robolectric.buildActivity(HomeActivity.class).setup().get();

        // Waits for Home's background load to refill the static list cleared in startServer.
        assertTrue(await(() -> !LessonManager.Companion.getLessons().isEmpty()));
        List<Lesson> lessons = LessonManager.Companion.getLessons();
        assertEquals(4, lessons.size());
        assertEquals("esl_0001", lessons.get(0).getNumber());
        assertEquals("free", lessons.get(0).getType());
        assertEquals("Morning Tea", lessons.get(0).getTitle());
    }

    @Test
    public void discoverPageAndItsJourneyComeFromTheStoredDiscoverFeed() throws Exception {
        guestAfterSplash();
        // The server's lesson list is stored as the home cache before Explore starts.
        Classes.preferences.setCacheHome(Classes.fetchEslList());
        storeDiscover();
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();

        // the feed bound and the page laid out with it
        View page = explore.getWindow().getDecorView();
        // Waits until the journey adapter is set and no layout is pending, so the view sizes used
        // below are final.
        assertTrue(await(() -> explore.journeyRecycler.getAdapter() != null && !page.isLayoutRequested()));
        assertEquals(4, explore.categoriesRecycler.getAdapter().getItemCount());
        assertEquals("Morning Tea", explore.lessonTitleText.getText().toString());
        // the exclusive banner's image, once come, puts the lesson of the day below the fold: the page scrolls to it
        View title = explore.lessonTitleText;
        title.requestRectangleOnScreen(new Rect(0, 0, title.getWidth(), title.getHeight()), true);
        // getLocalVisibleRect is true only if part of the title lies in the visible area after the
        // scroll.
        assertTrue(explore.lessonTitleText.getLocalVisibleRect(new Rect()));
        RecyclerView.Adapter journeys = explore.journeyRecycler.getAdapter();
        assertEquals(1, journeys.getItemCount());

        // a tap on the playlist opens its journey page
        RecyclerView.ViewHolder row = journeys.createViewHolder(explore.journeyRecycler, journeys.getItemViewType(0));
        journeys.bindViewHolder(row, 0);
        row.itemView.performClick();
        Intent next = shadowOf(explore).getNextStartedActivity();
        ExploreJourneyActivity journey = Robolectric.buildActivity(ExploreJourneyActivity.class, next).setup().get();
        assertEquals("A week of English", journey.nameEnText.getText().toString());
        assertEquals("4", journey.lessonCountText.getText().toString());

        // subscribing copies its lessons into a local playlist and queues them for download
        journey.subscribeButton.performClick();
        // Subscribing works in the background, and the presence of local data for playlist "1"
        // shows that it has finished.
        assertTrue(await(() -> new LibraryHandler().hasPlaylistData(journey, "1")));
        assertEquals(1, new PlaylistDatabase().getPlaylists(journey).size());
        // Four queued downloads, one for each of the journey's 4 lessons shown above.
        assertEquals(4, new DatabaseDownloadHelper().getQueuedCount(journey));
    }

    @Test
    public void homeShowsSuggestionsForTheStoredInterestsMightLikeAndGuideCards() throws Exception {
        guestAfterSplash();
        Classes.preferences.setHomeInterestsAnswerId("2"); // "Travel", as onboarding stores it
        storeDiscover();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // The section turns visible only once its data has arrived, so it is polled.
        assertTrue(await(() -> home.exclusiveSection.getVisibility() == View.VISIBLE));
        assertEquals(1, home.exclusiveRecycler.getAdapter().getItemCount());
        assertEquals("A Late Train", ((Lesson) home.exclusiveLessons.get(0)).getTitle());
        assertEquals(View.VISIBLE, home.mightLikeSection.getVisibility());
        assertEquals(1, home.mightLikeRecycler.getAdapter().getItemCount());
        // the page's scroll, which holds the sections, is not squeezed to nothing by the lists
        assertTrue(((View) home.exclusiveSection.getParent().getParent()).getHeight() > 0);
    }

    @Test
    public void homesJourneysLinkListsTheJourneysPlaylists() throws Exception {
        guestAfterSplash();
        storeDiscover();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waiting for this adapter makes sure the discover data is bound before its more link is
        // clicked.
        assertTrue(await(() -> home.mightLikeRecycler.getAdapter() != null));

        home.mightLikeMoreText.performClick();
        JourneysActivity journeys = Robolectric.buildActivity(JourneysActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(1, journeys.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void journeyLinkOpensThatJourney() throws Exception {
        guestAfterSplash();
        storeDiscover();
        // The extras type "discover_journey" with data "1" make Home open the journey whose id is
        // 1.
        Intent link = new Intent(context, HomeActivity.class).putExtra("type", "discover_journey").putExtra("data", "1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, link).setup().get();

        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        assertTrue(await(() -> shadowOf(home).peekNextStartedActivity() != null));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ExploreJourneyActivity.class.getName(), next.getComponent().getClassName());
        // The journey arrives in the intent as a serialized Playlist.
        assertEquals("A week of English", ((Playlist) next.getSerializableExtra("playlist")).getNameEn());
    }

    @Test
    public void discoverGuideCardsShowUntilSeen() throws Exception {
        guestAfterSplash();
        Classes.preferences.setCacheHome(Classes.fetchEslList());
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();

        // The guide overlay is built after the screen starts, so both it and its layer are polled
        // for.
        assertTrue(await(() -> explore.guideOverlay != null && explore.guideOverlay.getLayer() != null));
        TextView title = explore.findViewById(ViewIds.title_text);
        assertEquals("Search", title.getText().toString());
        // The action button marks guide 1 as shown and leaves guide 2 unseen.
        explore.findViewById(ViewIds.action_button).performClick();
        assertTrue(AppUtils.isGuideShown(1));
        assertFalse(AppUtils.isGuideShown(2));

        // A new Explore screen moves past the guide already seen and shows the next one, titled
        // Categories.
        ExploreActivity again = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        assertTrue(await(() -> again.findViewById(ViewIds.title_text) != null));
        assertEquals("Categories", ((TextView) again.findViewById(ViewIds.title_text)).getText().toString());
    }

    @Test
    public void aDiscoverCategoryListsItsLessons() throws Exception {
        guestAfterSplash();
        Classes.preferences.setCacheHome(Classes.fetchEslList());
        storeDiscover();
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        assertTrue(await(() -> explore.categoriesRecycler.getAdapter() != null));

        RecyclerView.Adapter categories = explore.categoriesRecycler.getAdapter();
        // Position 1 of the category list is Travel, which the title of the opened list confirms.
        RecyclerView.ViewHolder travel = categories.createViewHolder(explore.categoriesRecycler, categories.getItemViewType(1));
        categories.bindViewHolder(travel, 1);
        travel.itemView.performClick();
        MainActivity list = Robolectric.buildActivity(MainActivity.class, shadowOf(explore).getNextStartedActivity()).setup().get();

        assertTrue(await(() -> list.lessonAdapter != null));
        assertEquals("Travel", list.titleText.getText().toString());
        // the lesson, then the podcast-list banner at the feed's start position 2
        assertEquals(2, list.lessonAdapter.getItemCount());
        assertEquals(View.GONE, list.emptyText.getVisibility());
        RecyclerView.ViewHolder lesson = list.lessonAdapter.createViewHolder(list.lessonList, list.lessonAdapter.getItemViewType(0));
        list.lessonAdapter.bindViewHolder(lesson, 0);
        assertEquals("A Late Train", ((TextView) lesson.itemView.findViewById(ViewIds.titleText)).getText().toString());
    }

    @Test
    public void aCategoryWithoutAnOldIdListsTheLessonsOfItsName() throws Exception {
        guestAfterSplash();
        // The lessons go into LessonManager directly, parsed from the server's list, instead of
        // through the stored home cache.
        LessonManager.Companion.setLessons(new SuggestionRepository().parseGarvoDexUpdate(Classes.fetchEslList()).getLessons());
        storeDiscover();

        // The category has a name and nothing else, so the list has to be found through that name.
        Category travel = new Category();
        travel.setName("Travel");
        MainActivity list = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("cat", travel)).setup().get();

        assertTrue(await(() -> list.lessonAdapter != null));
        // the one Travel lesson, then the podcast-list banner
        assertEquals(2, list.lessonAdapter.getItemCount());
        RecyclerView.ViewHolder lesson = list.lessonAdapter.createViewHolder(list.lessonList, list.lessonAdapter.getItemViewType(0));
        list.lessonAdapter.bindViewHolder(lesson, 0);
        assertEquals("A Late Train", ((TextView) lesson.itemView.findViewById(ViewIds.titleText)).getText().toString());
    }

    @Test
    public void homeBannersAreTheOnesForAGuest() throws Exception {
        guestAfterSplash();
        storeDiscover();
        HomeActivity.sliderItems = null; // fetched once a process
        // With sliderItems cleared, this start of Home loads the banners again.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // of the discover feed's two home banners, only the one for guests (Demo) shows
        assertEquals(View.VISIBLE, home.bannerCard.getVisibility());
        assertEquals(1, home.bannerSlider.getSliderAdapter().getCount());
    }

    @Test
    public void configFeedsAreStoredEachUnderItsOwnName() throws Exception {
        guestAfterSplash();
        boolean[] done = {false};
        // "all" loads every config feed, and the listener sets the flag once the task reports
        // back.
        new InfoLoadTask(message -> done[0] = true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"all"});

        assertTrue(await(() -> done[0]));
        // Each feed sits under its own preference, recognised by a marker it contains.
        assertTrue(Classes.preferences.getMenuSmartBanner().contains("avc_banner_Menu_1"));
        assertTrue(Classes.preferences.getConfig().contains("<GarvoDexConfig>"));
        assertTrue(Classes.preferences.getGarvoDexPro().contains("<GarvoDexPro>"));
        assertTrue(Classes.preferences.getDiscover().contains("<Journey>"));
    }

    @Test
    public void sideMenuAndBottomBarOpenTheirScreens() throws Exception {
        guestAfterSplash();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(ViewIds.sideCalendar).performClick();
        assertEquals(CalendarActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The calendar intent was already taken above, so this one belongs to the explore tab.
        home.findViewById(ViewIds.navExplore).performClick();
        assertEquals(ExploreActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void landingLinkShowsTheServersLanding() throws Exception {
        guestAfterSplash();
        Intent link = new Intent(context, HomeActivity.class).putExtra("type", "in_app_landing").putExtra("data", "welcome");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        // The landing intent is started during setup, so it is taken without waiting.
        Intent next = shadowOf(home).getNextStartedActivity();
        InAppLandingActivity landing = Robolectric.buildActivity(InAppLandingActivity.class, next).setup().get();

        TextView title = landing.findViewById(ViewIds.landingTitle);
        // The landing text arrives from the server in the background, so it is polled until
        // non-empty.
        assertTrue(await(() -> title.getText().length() > 0));
        assertEquals("Start with a free lesson", title.getText().toString());
        assertEquals(2, ((ViewGroup) landing.findViewById(ViewIds.landingButtons)).getChildCount());
    }

    @Test
    public void sideMenuWebPageOpensInTheInAppBrowser() throws Exception {
        guestAfterSplash();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(ViewIds.sideEap).performClick();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        // Only the start of the loaded URL is compared with the configured EAP URL.
        assertTrue(shadowOf(browser.webView).getLastLoadedUrl().startsWith(AppConfig.accessor.getEapUrl()));
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdate() throws Exception {
        guestAfterSplash();
        // The change log is stored first so that the dialog has items to show.
        AppUtils.saveSequenceGuidesXml(Classes.fetchChangeLogXml());
        Classes.preferences.setVersion("0"); // as an older version stored it
        Robolectric.buildActivity(HomeActivity.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("What's new", ((TextView) dialog.findViewById(ResourceIds.title_text)).getText().toString());
        assertEquals(2, ((ViewGroup) dialog.findViewById(ResourceIds.items_layout)).getChildCount());
        // After the dialog, the stored version no longer counts as older, which keeps the notice
        // from showing a second time.
        assertFalse(AppUtils.isNewerThanStoredVersion());
    }

    @Test
    public void signedInHomeListsTheServersLessons() throws Exception {
        guestAfterSplash();
        SignedIn.signIn(context, server, "9121234567");
        Classes.preferences.setCacheHome("");
        Robolectric.buildActivity(HomeActivity.class).setup();

        // Home loads the list for the signed-in user in the background, and the wait ends once the
        // list is filled.
        assertTrue(await(() -> !LessonManager.Companion.getLessons().isEmpty()));
        assertEquals(4, LessonManager.Companion.getLessons().size());
        assertEquals("free", LessonManager.Companion.getLessons().get(0).getType());
    }

    @Test
    public void connectPromptsWifiSettingsOpensWifiSettings() throws Exception {
        // the prompt that applyLessonsData shows a signed-in user for an empty lesson list; the
        // screen is not started, as a started one would take the process's once-only home checks
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
        // A DialogListener built on the unstarted Home handles the prompt's buttons.
        new DialogHelper().showConnectPrompt(home, new DialogListener(home));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the work posted by the click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());
    }
}
