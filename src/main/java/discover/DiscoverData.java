/*
 * Groups the sections of one discover feed in one holder: five banner lists, the categories, the
 * pod-of-the-day and must-have entries, two id lists and a journey. Every list starts empty, and
 * each setter swaps in the caller's list by reference, so getters return the list that was set.
 * Only journey has no default.
 */
package discover;

import java.util.ArrayList;
import java.util.List;

import com.garvodex.base.model.Category;
import com.garvodex.base.model.HomeBanner;

import data.JourneyData;

/**
 * The discover feed: its banners, categories, lesson ids, promos and journey.
 */
public class DiscoverData {
    /**
     * Each list starts empty, so a section whose setter never ran reads as zero entries rather
     * than null; passing null to a setter removes that guarantee.
     */
    private List<HomeBanner> topBanners = new ArrayList<>();
    private List<HomeBanner> bottomBanners = new ArrayList<>();
    private List<HomeBanner> exclusiveBanners = new ArrayList<>();
    private List<HomeBanner> mostListenedBanners = new ArrayList<>();
    private List<HomeBanner> editorPickBanners = new ArrayList<>();
    private List<Category> categories = new ArrayList<>();
    private List<PodDayItem> podDays = new ArrayList<>();
    private List<PromoItem> mustHave = new ArrayList<>();
    /**
     * Held as plain id strings, unlike the lists of banner and item objects around them.
     */
    private List<String> mlIds = new ArrayList<>();
    private List<String> editorPickIds = new ArrayList<>();
    /**
     * No default: getJourney returns null until setJourney is called, so readers must check it
     * before use.
     */
    private JourneyData journey;

    public List<HomeBanner> getTopBanners() { return topBanners; }
    public void setTopBanners(List<HomeBanner> topBanners) { this.topBanners = topBanners; }
    public List<HomeBanner> getBottomBanners() { return bottomBanners; }
    public void setBottomBanners(List<HomeBanner> bottomBanners) { this.bottomBanners = bottomBanners; }
    public List<HomeBanner> getExclusiveBanners() { return exclusiveBanners; }
    public void setExclusiveBanners(List<HomeBanner> exclusiveBanners) { this.exclusiveBanners = exclusiveBanners; }
    public List<HomeBanner> getMostListenedBanners() { return mostListenedBanners; }
    public void setMostListenedBanners(List<HomeBanner> mostListenedBanners) { this.mostListenedBanners = mostListenedBanners; }
    public List<HomeBanner> getEditorPickBanners() { return editorPickBanners; }
    public void setEditorPickBanners(List<HomeBanner> editorPickBanners) { this.editorPickBanners = editorPickBanners; }
    public List<Category> getCategories() { return categories; }
    public void setCategories(List<Category> categories) { this.categories = categories; }
    public List<PodDayItem> getPodDays() { return podDays; }
    public void setPodDays(List<PodDayItem> podDays) { this.podDays = podDays; }
    public List<PromoItem> getMustHave() { return mustHave; }
    /**
     * Keeps the given list itself, so later changes the caller makes to it show through
     * getMustHave.
     */
    public void setMustHave(List<PromoItem> mustHave) { this.mustHave = mustHave; }
    public List<String> getMlIds() { return mlIds; }
    public void setMlIds(List<String> mlIds) { this.mlIds = mlIds; }
    public List<String> getEditorPickIds() { return editorPickIds; }
    public void setEditorPickIds(List<String> editorPickIds) { this.editorPickIds = editorPickIds; }
    public JourneyData getJourney() { return journey; }
    public void setJourney(JourneyData journey) { this.journey = journey; }
}
