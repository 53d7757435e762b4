/*
 * Binds adapter rows by hand, or shows them in a running activity, under Robolectric to check that
 * a reused row view is fully reset for its new item. Each test binds a row to one item and then
 * either binds the same holder to a different item or taps a different row. It then reads the
 * row's child views to confirm that nothing from the earlier state is left showing.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.base.Playlist;
import com.garvodex.base.model.Word;
import com.solsanor.garvodex.R;
import com.solsanor.garvodex.WordsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import app.adapters.CalendarEventAdapter;
import app.calendar.CalendarEvent;
import app.calendar.CalendarLessonEvent;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources2.ResourceIds;

/** A list row shows only its own item, after a tap elsewhere or when it is bound again to another item. */
@RunWith(RobolectricTestRunner.class)
public class RecycledRowsTest {

    /**
     * The adapters inflate their rows from this context, so the row layouts can use the app
     * theme's attributes.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Builds a playlist whose only field set is its complexity string, which is the value the
     * playlist row turns into level images.
     */
    private static Playlist playlist(String complexity) {
        Playlist playlist = new Playlist();
        playlist.setComplexity(complexity);
        return playlist;
    }

    @Test
    public void aPlaylistRowBoundAgainShowsOnlyItsOwnLevel() {
        // Two playlists with complexity 3 and then 1; the empty list, the empty string and false
        // fill the constructor's other arguments, which these checks do not use.
        PlaylistAdapter adapter = new PlaylistAdapter(context, Arrays.asList(playlist("3"), playlist("1")), Collections.emptyList(), "", false);
        // View type 0 inflates a single row. The same holder is then bound twice, so the second
        // bind must overwrite what the first one drew.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(context), 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        // Complexity 1 reaches only the first level, so the second image must show the empty
        // drawable again, whatever the earlier bind to complexity 3 put there.
        ImageView second = row.itemView.findViewById(ResourceIds.levelTwoImage);
        assertEquals(DrawableIds.complexityEmpty, shadowOf(second.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openingAnotherWordClosesTheOpenOne() {
        Word first = new Word();
        first.setW("apple");
        Word second = new Word();
        second.setW("pear");
        // The static list is set before the activity is built, so the list shows exactly these two
        // words.
        WordsActivity.words = Arrays.asList(first, second);
        WordsActivity words = Robolectric.buildActivity(WordsActivity.class).setup().visible().get();
        RecyclerView list = words.findViewById(ResourceIds.listRecycler);
        // Idling lets the list lay out its children so that getChildAt(0) and getChildAt(1) exist.
        // After each click, idling lets the posted expand or collapse work run before the next
        // step.
        ShadowLooper.idleMainLooper();
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // Opening the second word must collapse the first, so at most one row is expanded at a
        // time.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(ResourceIds.expandLayout).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(ResourceIds.expandLayout).getVisibility());
    }

    @Test
    public void anEventWithABadColourShowsNoLinkCard() {
        // Both events have a URL and differ only in kind: the first holds a hex colour and the
        // second holds text that is not a colour.
        CalendarEvent withLink = new CalendarEvent();
        withLink.setUrl("https://example.com/a");
        withLink.setKind("FF5722");
        CalendarEvent badColour = new CalendarEvent();
        badColour.setUrl("https://example.com/b");
        badColour.setKind("not a colour");
        CalendarLessonEvent a = new CalendarLessonEvent();
        a.setCalendarEvent(withLink);
        CalendarLessonEvent b = new CalendarLessonEvent();
        b.setCalendarEvent(badColour);
        CalendarEventAdapter adapter = new CalendarEventAdapter(context, Arrays.asList(a, b));
        // One holder is bound first to the good event, which shows the link card, and then to the
        // bad one. The card must be hidden again rather than keep the visibility from the earlier
        // bind.
        CalendarEventAdapter.EventViewHolder row = adapter.createViewHolder(new FrameLayout(context), 0);
        adapter.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(ViewIds.eventUrlCard).getVisibility());
        adapter.bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(ViewIds.eventUrlCard).getVisibility());
    }
}
