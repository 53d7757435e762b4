/*
 * Holds a journey's banners and playlists in two lists that start empty. The setters store the
 * caller's list itself and the getters return that same list, so changes to it show up here.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import com.garvodex.base.base.Playlist;
import com.garvodex.base.model.HomeBanner;

/**
 * A learning journey: its banners and its playlists.
 */
public class JourneyData {
    private List<HomeBanner> banners = new ArrayList<>();
    private List<Playlist> playlists = new ArrayList<>();

    public List<HomeBanner> getBanners() { return banners; }
    /**
     * Accepts null, after which getBanners returns null instead of an empty list.
     */
    public void setBanners(List<HomeBanner> banners) { this.banners = banners; }
    public List<Playlist> getPlaylists() { return playlists; }
    public void setPlaylists(List<Playlist> playlists) { this.playlists = playlists; }
}
