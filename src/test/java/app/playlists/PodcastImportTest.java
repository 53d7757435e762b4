package app.playlists;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import s1.CheckableItem;

/** Import: a playlist XML file gives one item a playlist with its lesson ids; a playlist without lessons is left out. */
@RunWith(RobolectricTestRunner.class)
public class PodcastImportTest {

    @Test
    public void readsPlaylistsFromFile() {
        String xml = "<Playlists>"
                + "<Playlist><ID>7</ID><FA_Name>Travel</FA_Name><EN_Name>Travel</EN_Name>"
                + "<PodID>esl_0003</PodID><PodID>esl_0004</PodID></Playlist>"
                + "<Playlist><ID>8</ID><FA_Name>Empty</FA_Name></Playlist>"
                + "</Playlists>";
        List<CheckableItem> items = new PodcastFeedHelper().parsePlaylists(xml);
        assertEquals(1, items.size());
        assertEquals("Travel", items.get(0).getFaName());
        assertEquals(List.of("esl_0003", "esl_0004"), items.get(0).getPodcastIds());
    }
}
