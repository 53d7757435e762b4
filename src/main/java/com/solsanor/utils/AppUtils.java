/*
 * Static helpers shared across screens, mostly turning XML strings into guide, banner, journey and
 * suggestion models. The XML comes from Classes.preferences, AppPreferences or bundled raw
 * resources, and the matching save methods store those strings while skipping empty values. The
 * XML readers pull each field through getTagValue and, when parsing fails, log through FileLogger
 * and return an empty or partly filled model instead of throwing. The image loaders keep downloads
 * in the app's private "images" directory, fetch on a background thread and post the result back
 * through the activity returned by getContext(). Deep links are decoded into HomeActivity's static
 * deepLinkType and deepLinkData, and the remaining methods show dialogs, toasts, guide overlays
 * and the Play rating prompt.
 */
package com.solsanor.utils;

import app.database.EventDatabaseHelper;

import app.adapter.PlaceholderAdapter;
import app.database.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager2.widget.ViewPager2;

import app.resources.RawIds;

import com.garvodex.base.base.Playlist;
import com.garvodex.base.model.Guide;
import com.garvodex.base.model.HomeBanner;
import com.garvodex.base.model.HomeSuggestion;
import com.garvodex.base.model.HomeSuggestionAnswer;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.model.PodcastListBanner;
import com.garvodex.base.utils.ActivityNavigator;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.BannerHandler;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.UserManager;
import com.garvodex.purchase.activities.PlansActivity;
import com.garvodex.support.activities.SupportActivity;
import com.github.easyguide.layer.CommonGuideLayer;
import com.github.easyguide.layer.Location;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.solsanor.garvodex.HomeActivity;
import com.solsanor.garvodex.R;
import com.solsanor.garvodex.SplashActivity;
import com.solsanor.classes.Classes;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import dialog.ThreeButtonDialogListener;
import dialog.TwoButtonDialogListener;

import guide.GuideOverlay;

import guidelayer.GuideLayerController;

import imageloading.ImageUriLoader;

import io.github.florent37.shapeofview.shapes.ArcView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import data.JourneyData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import purchase.PurchaseSession;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Holds only static members and state; being abstract it cannot be instantiated itself. Most
 * helpers take their context from getContext(), so they act on whichever activity is current or,
 * with none set, on the application context.
 */
public abstract class AppUtils {

    // Picasso keeps targets only weakly, so pending ones are held here until they finish.
    private static final Set<Target> pendingTargets = new HashSet<>();

    /**
     * Parses the bundled guides_b raw resource into one Guide per Guide element, reading each
     * field through getTagValue, so an absent tag becomes an empty string. Unlike parseRawGuidesA
     * it reads no UniqueId. The resource is read into a string and re-encoded as UTF-8 for the
     * parser. Any failure is logged and the guides parsed up to that point are returned.
     */
    public static List parseRawGuidesB() {
        List guides = new ArrayList<>();
        try {
            String xml = readStreamToString(getContext().getResources().openRawResource(RawIds.guides_b));
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            // An empty resource skips parsing, because the DOM parser throws on input with no root
            // element; the result is then an empty list.
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                // normalize() merges adjacent text nodes, so getTagValue, which reads only the
                // first child of a tag, sees the whole text of each field.
                document.getDocumentElement().normalize();
                // getElementsByTagName searches every depth, so Guide elements nested anywhere in
                // the document are included, in document order.
                NodeList nodes = document.getElementsByTagName("Guide");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        Guide guide = new Guide();
                        guide.setSequenceId(getTagValue("SequenceId", element));
                        guide.setType(getTagValue("Type", element));
                        guide.setDisplayOnPage(getTagValue("DisplayOnPage", element));
                        guide.setDisplabeOnPageName(getTagValue("DisplabeOnPageName", element));
                        guide.setStatue(getTagValue("Statue", element));
                        guide.setTitle(getTagValue("Title", element));
                        guide.setDescription(getTagValue("Description", element));
                        guides.add(guide);
                    }
                }
            }
            return guides;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil11", e);
            return guides;
        }
    }

    /**
     * Stores the screen-lock state that isOptionEnabled reads back, where 0 means disabled and any
     * other value enabled.
     */
    public static void saveOptionState(int state) {
        Classes.preferences.setScreenLock(state);
    }

    /**
     * Builds JourneyData from the discover XML stored by saveDiscoverXml. For each Journey
     * element, the banners and playlists found beneath it are set on the same JourneyData, so each
     * later Journey replaces the lists of the earlier ones. With two Journey elements, only the
     * second one's banners and playlists remain. Null or empty stored XML gives an empty
     * JourneyData.
     */
    public static JourneyData getJourneyData(Context context) {
        JourneyData journeyData = new JourneyData();
        try {
            String xml = Classes.preferences.getDiscover();
            if (xml != null && !xml.isEmpty()) {
                InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
                if (stream.available() > 0) {
                    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                    document.getDocumentElement().normalize();
                    NodeList journeys = document.getElementsByTagName("Journey");
                    for (int i = 0; i < journeys.getLength(); i++) {
                        Node node = journeys.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element journey = (Element) node;
                            List banners = new ArrayList<>();
                            // Banners are looked up beneath the journey at any depth, so a Banner
                            // placed inside a Playlist element would also be collected here.
                            NodeList bannerNodes = journey.getElementsByTagName("Banner");
                            for (int j = 0; j < bannerNodes.getLength(); j++) {
                                Node bannerNode = bannerNodes.item(j);
                                if (bannerNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element bannerElement = (Element) bannerNode;
                                    // Each banner is parsed by BannerHandler under the
                                    // "discover_banner4" key; a null result is dropped rather than
                                    // added.
                                    HomeBanner banner = new BannerHandler()
                                            .parseBanner(context, bannerElement, "discover_banner4");
                                    if (banner != null) {
                                        banners.add(banner);
                                    }
                                }
                            }
                            // Banners are set before the playlists are parsed, so an exception
                            // while reading a playlist still leaves this journey's banners in the
                            // returned data.
                            journeyData.setBanners(banners);
                            List playlists = new ArrayList<>();
                            NodeList playlistNodes = journey.getElementsByTagName("Playlist");
                            for (int j = 0; j < playlistNodes.getLength(); j++) {
                                Node playlistNode = playlistNodes.item(j);
                                if (playlistNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element playlistElement = (Element) playlistNode;
                                    // Each Playlist element becomes one Playlist carrying its PID,
                                    // avatar, EN_ and FA_ names and summaries, complexity and the
                                    // two event strings, each through getTagValue.
                                    Playlist playlist = new Playlist();
                                    playlist.setId(getTagValue("PID", playlistElement));
                                    playlist.setAvatar(getTagValue("Avatar", playlistElement));
                                    playlist.setNameEn(getTagValue("EN_Name", playlistElement));
                                    playlist.setNameFa(getTagValue("FA_Name", playlistElement));
                                    playlist.setDescEn(getTagValue("EN_Summary", playlistElement));
                                    playlist.setDescFa(getTagValue("FA_Summary", playlistElement));
                                    playlist.setComplexity(getTagValue("Complexity", playlistElement));
                                    playlist.setOpenEvent(getTagValue("OpenEvent", playlistElement));
                                    playlist.setSubEvent(getTagValue("SubEvent", playlistElement));
                                    List<String> podIds = new ArrayList<>();
                                    // Each PodID element contributes the value of its first child
                                    // node; an empty PodID has no child and is skipped rather than
                                    // adding an empty string.
                                    NodeList podNodes = playlistElement.getElementsByTagName("PodID");
                                    for (int k = 0; k < podNodes.getLength(); k++) {
                                        Node podNode = podNodes.item(k);
                                        if (podNode.getNodeType() == Node.ELEMENT_NODE) {
                                            NodeList childNodes = ((Element) podNode).getChildNodes();
                                            if (childNodes != null && childNodes.getLength() > 0) {
                                                Node textNode = childNodes.item(0);
                                                if (textNode != null) {
                                                    podIds.add(textNode.getNodeValue());
                                                }
                                            }
                                        }
                                    }
                                    playlist.setPods(podIds);
                                    playlists.add(playlist);
                                }
                            }
                            journeyData.setPlaylists(playlists);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // parse errors leave whatever was read so far
        }
        return journeyData;
    }

    /**
     * Stores the fallback name that resolveAccountName returns when UserManager has none. Empty
     * values are ignored, so this method cannot clear a stored name, and a null value throws on
     * isEmpty(). The other single-value save methods below follow the same rule.
     */
    public static void saveAccountName(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setAccountName(value);
        }
    }

    /**
     * Reads the first LevelChallenge element of the discover XML into a map with the keys Status,
     * LinkPath and Gem, each holding the trimmed text of its first matching child, or "" when that
     * child is absent. With no LevelChallenge element, or with absent or unparsable XML, the map
     * is empty, so a lookup of any key returns null.
     */
    public static Map getLevelChallenge() {
        Map challenge = new HashMap<>();
        try {
            String xml = Classes.preferences.getDiscover();
            if (xml != null && !xml.isEmpty()) {
                InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
                if (stream.available() > 0) {
                    // No normalize() call is needed here, because getTrimmedTagText uses
                    // getTextContent, which already joins all text beneath the element.
                    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                            .getElementsByTagName("LevelChallenge");
                    if (nodes.getLength() > 0) {
                        Element element = (Element) nodes.item(0);
                        challenge.put("Status", getTrimmedTagText(element, "Status"));
                        challenge.put("LinkPath", getTrimmedTagText(element, "LinkPath"));
                        challenge.put("Gem", getTrimmedTagText(element, "Gem"));
                    }
                }
                stream.close();
            }
        } catch (Exception e) {
            // an unreadable config yields an empty map
        }
        return challenge;
    }

    /**
     * Stores the flag that isFeatureFlagSet compares against "0"; empty values are ignored.
     */
    public static void saveFeatureFlag(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setFeatureFlag(value);
        }
    }

    /**
     * Collects the text of every ML element in the discover XML, in document order. Only the first
     * child node of each element is read, so an empty ML element adds nothing. An element whose
     * first child is itself an element adds null, since DOM elements have no node value.
     */
    public static List getMlValues() {
        List values = new ArrayList<>();
        try {
            String xml = Classes.preferences.getDiscover();
            if (xml != null && !xml.isEmpty()) {
                InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
                if (stream.available() > 0) {
                    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                            .getElementsByTagName("ML");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            // This inner catch keeps one unreadable entry from discarding the
                            // values already collected.
                            try {
                                NodeList childNodes = ((Element) node).getChildNodes();
                                if (childNodes != null && childNodes.getLength() > 0) {
                                    Node textNode = childNodes.item(0);
                                    if (textNode != null) {
                                        values.add(textNode.getNodeValue());
                                    }
                                }
                            } catch (Exception e) {
                                // skip unreadable entries
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // an unreadable config yields an empty list
        }
        return values;
    }

    /**
     * Stores the version string that isNewerThanStoredVersion parses as an int and compares with
     * the installed version code.
     */
    public static void saveStoredVersionCode(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setVersion(value);
        }
    }

    /**
     * Parses the bundled guides_a resource in the same way as parseRawGuidesB, but also reads
     * UniqueId. The guide listeners parse that id as an integer for markGuideShown.
     */
    public static List parseRawGuidesA() {
        List guides = new ArrayList<>();
        try {
            String xml = readStreamToString(getContext().getResources().openRawResource(RawIds.guides_a));
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                NodeList nodes = document.getElementsByTagName("Guide");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        Guide guide = new Guide();
                        guide.setUniqueId(getTagValue("UniqueId", element));
                        guide.setSequenceId(getTagValue("SequenceId", element));
                        guide.setType(getTagValue("Type", element));
                        guide.setDisplayOnPage(getTagValue("DisplayOnPage", element));
                        guide.setDisplabeOnPageName(getTagValue("DisplabeOnPageName", element));
                        guide.setStatue(getTagValue("Statue", element));
                        guide.setTitle(getTagValue("Title", element));
                        guide.setDescription(getTagValue("Description", element));
                        guides.add(guide);
                    }
                }
            }
            return guides;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil16", e);
            return guides;
        }
    }

    /**
     * Stores the referral code; an empty value is ignored, so the earlier code stays.
     */
    public static void saveReferralCode(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setReferralCode(value);
        }
    }

    /**
     * Reads one question with its answers from the XML stored by saveSuggestionsXml, using the
     * suffix to pick the element. "" reads "SuggestionList", "2" and "3" read "SuggestionList2"
     * and "SuggestionList3", and any other suffix returns an empty HomeSuggestion. An error such
     * as an absent element or a non-numeric id is logged, and the suggestion is returned as filled
     * up to that point.
     */
    public static HomeSuggestion getHomeSuggestion(String suffix) {
        String xml = Classes.preferences.getHomeSuggestion();
        HomeSuggestion suggestion = new HomeSuggestion();
        try {
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                // Only the unsuffixed list carries SequenceId, DisplayOnPage and per-answer
                // Suggestion entries, and it names the answer fields in lower case ("id", "text").
                if (suffix.contentEquals("")) {
                    Element element = (Element) document.getElementsByTagName("SuggestionList" + suffix).item(0);
                    // SequenceId and DisplayOnPage must hold integers. An empty tag gives "",
                    // which makes parseInt throw and ends the parse with only the earlier fields
                    // set.
                    suggestion.setSequenceId(Integer.parseInt(getTagValue("SequenceId", element)));
                    suggestion.setDisplayOnPage(Integer.parseInt(getTagValue("DisplayOnPage", element)));
                    suggestion.setType(getTagValue("Type", element));
                    suggestion.setQuestion(getTagValue("Question", element));
                    suggestion.setQuestionSub(getTagValue("QuestionSub", element));
                    NodeList answerNodes = element.getElementsByTagName("Answer");
                    List<HomeSuggestionAnswer> answers = new ArrayList<>();
                    for (int i = 0; i < answerNodes.getLength(); i++) {
                        Node node = answerNodes.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element answerElement = (Element) node;
                            HomeSuggestionAnswer answer = new HomeSuggestionAnswer();
                            answer.setId(Integer.parseInt(getTagValue("id", answerElement)));
                            answer.setText(getTagValue("text", answerElement));
                            answer.setEvent(getTagValue("Event", answerElement));
                            List<String> suggestions = new ArrayList<>();
                            NodeList suggestionNodes = answerElement.getElementsByTagName("Suggestion");
                            for (int j = 0; j < suggestionNodes.getLength(); j++) {
                                Node suggestionNode = suggestionNodes.item(j);
                                if (suggestionNode.getNodeType() == Node.ELEMENT_NODE) {
                                    // Each Suggestion element needs a child node, because its
                                    // first child's value is read directly; an empty one makes
                                    // item(0) null and aborts the whole suggestion through the
                                    // outer catch.
                                    suggestions.add(suggestionNode.getChildNodes().item(0).getNodeValue());
                                }
                            }
                            answer.setSuggestions(suggestions);
                            answers.add(answer);
                        }
                    }
                    suggestion.setAnswers(answers);
                    return suggestion;
                }
                // The numbered lists use capitalised answer tags ("ID", "Text") and read no
                // Suggestion entries, so their answers carry no suggestion list.
                if (suffix.contentEquals("2") || suffix.contentEquals("3")) {
                    Element element = (Element) document.getElementsByTagName("SuggestionList" + suffix).item(0);
                    suggestion.setType(getTagValue("Type", element));
                    suggestion.setQuestion(getTagValue("Question", element));
                    suggestion.setQuestionSub(getTagValue("QuestionSub", element));
                    NodeList answerNodes = element.getElementsByTagName("Answer");
                    List<HomeSuggestionAnswer> answers = new ArrayList<>();
                    for (int i = 0; i < answerNodes.getLength(); i++) {
                        Node node = answerNodes.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element answerElement = (Element) node;
                            HomeSuggestionAnswer answer = new HomeSuggestionAnswer();
                            answer.setId(Integer.parseInt(getTagValue("ID", answerElement)));
                            answer.setText(getTagValue("Text", answerElement));
                            answer.setEvent(getTagValue("Event", answerElement));
                            answers.add(answer);
                        }
                    }
                    suggestion.setAnswers(answers);
                }
            }
            return suggestion;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil20", e);
            return suggestion;
        }
    }

    /**
     * Stores the campaign code; an empty value leaves the stored one in place.
     */
    public static void saveCampaignCode(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setCampaignCode(value);
        }
    }

    /**
     * Parses every Banner element of the lock-podcast banner XML through BannerHandler under the
     * "lockPodcastSmartBanner" key, dropping null results. The list is shuffled on each call, so
     * callers get a random order. On a parse error, the banners gathered so far are still shuffled
     * and returned.
     */
    public static List getLockPodcastBanners() {
        String xml = Classes.preferences.getLockPodcastSmartBanner();
        List banners = new ArrayList<>();
        try {
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                NodeList nodes = document.getElementsByTagName("Banner");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        HomeBanner banner = new BannerHandler().parseBanner(getContext(), element, "lockPodcastSmartBanner");
                        if (banner != null) {
                            banners.add(banner);
                        }
                    }
                }
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil9", e);
        }
        Collections.shuffle(banners);
        return banners;
    }

    /**
     * Stores the language code that applyLocale passes to Locale.
     */
    public static void saveLanguage(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setLanguage(value);
        }
    }

    /**
     * Returns the first run of six consecutive digits anywhere in the text, or "" when there is
     * none. The empty alternative in the group matches at any position, so the digits need not
     * start the text or a word. For example, "code 1234567" gives "123456", and "12345" gives "".
     */
    public static String findSixDigitCode(String text) {
        Matcher matcher = Pattern.compile("(|^)\\d{6}").matcher(text);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    /**
     * Stores the server URL; an empty value is ignored.
     */
    public static void saveServerUrl(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setServerUrl(value);
        }
    }

    /**
     * Reads the placement settings and banners for the podcast list. Each ViewOrder element
     * overwrites Sequential, Skip, Start and Step, so the last one wins. Skip, Start and Step must
     * parse as integers; otherwise the method stops there and skips the banners. The banners use
     * the "podcastListSmartBanner" key and, unlike the other banner lists here, keep document
     * order.
     */
    public static PodcastListBanner getPodcastListBanner() {
        String xml = Classes.preferences.getPodcastListSmartBanner();
        PodcastListBanner podcastListBanner = new PodcastListBanner();
        try {
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                NodeList orderNodes = document.getElementsByTagName("ViewOrder");
                for (int i = 0; i < orderNodes.getLength(); i++) {
                    Node node = orderNodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        // The XML tag is spelled "Sequencial" and must match exactly. parseBoolean
                        // gives true only for the text "true" in any letter case; anything else,
                        // including "", gives false.
                        podcastListBanner.setSequential(Boolean.parseBoolean(getTagValue("Sequencial", element).toLowerCase()));
                        podcastListBanner.setSkip(Integer.parseInt(getTagValue("Skip", element)));
                        podcastListBanner.setStart(Integer.parseInt(getTagValue("Start", element)));
                        podcastListBanner.setStep(Integer.parseInt(getTagValue("Step", element)));
                    }
                }
                List<HomeBanner> banners = new ArrayList<>();
                NodeList bannerNodes = document.getElementsByTagName("Banner");
                for (int i = 0; i < bannerNodes.getLength(); i++) {
                    Node node = bannerNodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        HomeBanner banner = new BannerHandler().parseBanner(getContext(), element, "podcastListSmartBanner");
                        if (banner != null) {
                            banners.add(banner);
                        }
                    }
                }
                // Banners are set only when the stored XML was non-empty and parsing reached this
                // step; otherwise the object keeps whatever its constructor gives it.
                podcastListBanner.setBanners(banners);
            }
            return podcastListBanner;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil8", e);
            return podcastListBanner;
        }
    }

    /**
     * Stores the invite link; an empty value is ignored.
     */
    public static void saveInviteLink(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setInviteLink(value);
        }
    }

    /**
     * Works like getLockPodcastBanners, but reads the profile banner XML stored by
     * saveProfileBannersXml and uses the BannerHandler key for that screen. The result is shuffled
     * on every call.
     */
    public static List getProfileBanners() {
        String xml = Classes.preferences.getGarvoDexProfileSmartBanner();
        List banners = new ArrayList<>();
        try {
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                NodeList nodes = document.getElementsByTagName("Banner");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        HomeBanner banner = new BannerHandler()
                                .parseBanner(getContext(), element, "garvoDexProfileSmartBanner");
                        if (banner != null) {
                            banners.add(banner);
                        }
                    }
                }
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil9", e);
        }
        Collections.shuffle(banners);
        return banners;
    }

    /**
     * Opens the system chooser for a plain-text ACTION_SEND carrying the given subject and body,
     * titled with the share_chooser_title string.
     */
    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", text);
        context.startActivity(Intent.createChooser(intent, context.getString(StringIds.share_chooser_title)));
    }

    /**
     * Parses guides from the XML stored by savePageGuidesXml, or from the bundled default when
     * none is stored. It reads UniqueId, Type, DisplayOnPage, DisplabeOnPageName, Statue and
     * Title, but not SequenceId or Description. Errors are logged and the partial list is
     * returned.
     */
    public static List getPageGuides() {
        List guides = new ArrayList<>();
        try {
            String stored = Classes.preferences.getMyPodcastsTourGuide();
            // fall back to the bundled guides when nothing was stored
            String xml = stored == null || stored.isEmpty()
                    ? readStreamToString(getContext().getResources().openRawResource(RawIds.default_page_guides))
                    : stored;
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                NodeList nodes = document.getElementsByTagName("Guide");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        Guide guide = new Guide();
                        guide.setUniqueId(getTagValue("UniqueId", element));
                        guide.setType(getTagValue("Type", element));
                        guide.setDisplayOnPage(getTagValue("DisplayOnPage", element));
                        guide.setDisplabeOnPageName(getTagValue("DisplabeOnPageName", element));
                        guide.setStatue(getTagValue("Statue", element));
                        guide.setTitle(getTagValue("Title", element));
                        guides.add(guide);
                    }
                }
            }
            return guides;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil15", e);
            return guides;
        }
    }

    /**
     * Shows a short toast through showToast on getContext(), so callers need no context of their
     * own.
     */
    public static void toast(String message) {
        showToast(getContext(), message);
    }

    /**
     * Parses the bundled guides_c resource like parseRawGuidesA and additionally reads each
     * guide's Info tag.
     */
    public static List parseRawGuidesC() {
        List guides = new ArrayList<>();
        try {
            String xml = readStreamToString(getContext().getResources().openRawResource(RawIds.guides_c));
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                NodeList nodes = document.getElementsByTagName("Guide");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        Guide guide = new Guide();
                        guide.setUniqueId(getTagValue("UniqueId", element));
                        guide.setSequenceId(getTagValue("SequenceId", element));
                        guide.setType(getTagValue("Type", element));
                        guide.setDisplayOnPage(getTagValue("DisplayOnPage", element));
                        guide.setDisplabeOnPageName(getTagValue("DisplabeOnPageName", element));
                        guide.setStatue(getTagValue("Statue", element));
                        guide.setTitle(getTagValue("Title", element));
                        guide.setDescription(getTagValue("Description", element));
                        guide.setInfo(getTagValue("Info", element));
                        guides.add(guide);
                    }
                }
            }
            return guides;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil14", e);
            return guides;
        }
    }

    /**
     * Exceptions from building or showing the toast, for example when called from a thread that
     * has no Looper, are logged rather than passed to the caller.
     */
    public static void showToast(Context context, String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil78", e);
        }
    }

    /**
     * Prefers the name known to UserManager, and falls back to the one stored by saveAccountName
     * only when that name is empty.
     */
    public static String resolveAccountName() {
        String name = new UserManager().getUserName(getContext());
        return name.isEmpty() ? Classes.preferences.getAccountName() : name;
    }

    /**
     * Returns the installed versionCode of this package, or 0 when the package lookup fails;
     * isNewerThanStoredVersion compares this value with the stored version.
     */
    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil96", e);
            return 0;
        }
    }

    /**
     * Returns the node value of the first child of the first descendant named tag. A tag that is
     * absent or has no children gives "". A first child that is an element gives null, because DOM
     * elements have no node value. Only that first child is read, so the callers normalize the
     * document first to join adjacent text nodes.
     */
    public static String getTagValue(String tag, Element element) {
        try {
            // The search covers all depths, so when elements share a name, the first one in
            // document order wins, even if it sits deeper.
            NodeList nodes = element.getElementsByTagName(tag);
            if (nodes != null && nodes.getLength() > 0) {
                NodeList childNodes = nodes.item(0).getChildNodes();
                if (childNodes != null && childNodes.getLength() > 0) {
                    Node textNode = childNodes.item(0);
                    if (textNode != null) {
                        return textNode.getNodeValue();
                    }
                }
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil7", e);
        }
        return "";
    }

    /**
     * Builds the click handler for a guide's next button. guideId must be an integer string,
     * because each click parses it to record the guide through markGuideShown before the overlay
     * moves on. For guideId "18", the lesson held in AppConfig is also started, if there is one. A
     * null guideManager only skips the advance.
     */
    public static View.OnClickListener createGuideNextListener(GuideOverlay guideManager, String guideId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guide is recorded before the overlay advances, so it counts as shown for
                // isGuideShown from this click on.
                AppUtils.markGuideShown(Integer.parseInt(guideId));
                if (guideId.contentEquals("18")) {
                    AppConfig.Companion companion = AppConfig.Companion;
                    if (companion.getLesson() != null) {
                        new MediaPlaybackHelper().startPlayback(AppUtils.getContext(), companion.getLesson());
                    }
                }
                if (guideManager != null) {
                    guideManager.showNext();
                }
            }
        };
    }

    /**
     * Builds the handler for skipping a guide sequence. It reports the skip with the page name
     * through LinkOpener, records every guide in the list as shown so isGuideShown returns true
     * for each, and then dismisses the overlay. Each guide needs a numeric UniqueId; a non-numeric
     * one throws out of the loop before the dismiss step.
     */
    public static View.OnClickListener createGuideSkipListener(GuideOverlay guideManager, List guides, String pageName) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkOpener.openLink(view.getContext(), "avc_tourguide_skip", pageName);
                for (Guide guide : (List<Guide>) guides) {
                    AppUtils.markGuideShown(Integer.parseInt(guide.getUniqueId()));
                }
                try {
                    if (guideManager != null) {
                        guideManager.dismiss();
                    }
                } catch (Exception e) {
                    new FileLogger().logError(e.getMessage(), "ViewUtil88", e);
                }
            }
        };
    }

    /**
     * Hides the soft keyboard for the focused view. When nothing has focus, a new View is used
     * instead, so getWindowToken() is still called on a non-null object.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        inputMethodManager.hideSoftInputFromWindow((currentFocus == null ? new View(activity) : currentFocus)
                .getWindowToken(), 0);
    }

    /**
     * Joins the parts with the separator, skipping any part before the last whose text is empty or
     * made only of spaces; the last part is always appended, trimmed. For ", " and {"a", "  ", "b
     * "}, the result is "a, b". At least one part is required, and a null part throws on
     * toString().
     */
    public static String joinNonBlank(String separator, Object[] parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            // matches(" *") tests the whole string, so a part holding a tab or any other character
            // counts as content; only empty strings and runs of plain spaces are skipped.
            if (!parts[i].toString().matches(" *")) {
                builder.append(parts[i]);
                builder.append(separator);
            }
        }
        return builder.append(parts[parts.length - 1].toString().trim()).toString();
    }

    /**
     * Reads a deep link query such as "page=lesson&id=..." into the home screen's target fields.
     */
    public static void parseDeepLinkQuery(String query) {
        // The value of the first parameter picks the target page, and where a page uses data, the
        // value of the second parameter becomes deepLinkData; parameter names are not checked. For
        // "page=cats&id=12", the type becomes "cats" and the data "12". A page not matched below
        // leaves both fields unchanged.
        try {
            String[] params = query.split("&");
            String page = params[0].split("=")[1];
            // "home" clears any pending target by resetting both fields to "".
            if (page.contentEquals("home")) {
                HomeActivity.deepLinkType = "";
                HomeActivity.deepLinkData = "";
            } else if (page.contentEquals("lesson")) {
                try {
                    String value = params[1].split("=")[1];
                    HomeActivity.deepLinkType = "lesson";
                    HomeActivity.deepLinkData = value;
                } catch (Exception e) {
                    HomeActivity.deepLinkType = "";
                    HomeActivity.deepLinkData = "";
                }
            } else if (page.contentEquals("purchase_6m")) {
                // These pages are set only when DatabaseHelper reports a stored user; otherwise
                // both fields keep their previous values.
                if (new DatabaseHelper().hasUser(getContext())) {
                    HomeActivity.deepLinkType = "purchase_6m";
                }
            } else if (page.contentEquals("purchase_trial")) {
                if (new DatabaseHelper().hasUser(getContext())) {
                    HomeActivity.deepLinkType = "purchase_trial";
                }
            } else if (page.contentEquals("register")) {
                HomeActivity.deepLinkType = "register";
            } else if (page.contentEquals("value")) {
                if (new DatabaseHelper().hasUser(getContext())) {
                    HomeActivity.deepLinkType = "value";
                }
            } else if (page.contentEquals("plans")) {
                // For plans, an absent or empty second value keeps the type and leaves or clears
                // only the data, while plans_off_code below clears both fields.
                if (new DatabaseHelper().hasUser(getContext())) {
                    HomeActivity.deepLinkType = "plans";
                    try {
                        String value = params[1].split("=")[1];
                        if (value != null && !value.isEmpty()) {
                            HomeActivity.deepLinkData = value;
                        }
                    } catch (Exception e) {
                        HomeActivity.deepLinkData = "";
                    }
                }
            } else if (page.contentEquals("plans_off_code")) {
                if (new DatabaseHelper().hasUser(getContext())) {
                    HomeActivity.deepLinkType = "plans_off_code";
                    try {
                        String value = params[1].split("=")[1];
                        if (value != null && !value.isEmpty()) {
                            HomeActivity.deepLinkData = value;
                        }
                    } catch (Exception e) {
                        HomeActivity.deepLinkType = "";
                        HomeActivity.deepLinkData = "";
                    }
                }
            } else if (page.contentEquals("faq")) {
                HomeActivity.deepLinkType = "faq";
            } else if (page.contentEquals("activities")) {
                HomeActivity.deepLinkType = "activities";
            } else if (page.contentEquals("downloads")) {
                HomeActivity.deepLinkType = "downloads";
            } else if (page.contentEquals("favorites")) {
                HomeActivity.deepLinkType = "favorites";
            } else if (page.contentEquals("cats")) {
                // cats requires a second parameter. Without one, the split throws after the type
                // was set, and the outer catch resets both fields.
                HomeActivity.deepLinkType = "cats";
                HomeActivity.deepLinkData = params[1].split("=")[1];
            } else if (page.contentEquals("discover")) {
                HomeActivity.deepLinkType = "discover";
            } else if (page.contentEquals("library")) {
                HomeActivity.deepLinkType = "library";
            } else if (page.contentEquals("referral")) {
                HomeActivity.deepLinkType = "referral";
            } else if (page.contentEquals("alter_referral")) {
                HomeActivity.deepLinkType = "alter_referral";
            } else if (page.contentEquals("support")) {
                HomeActivity.deepLinkType = "support";
            } else if (page.contentEquals("support_ticket")) {
                HomeActivity.deepLinkType = "support_ticket";
            } else if (page.contentEquals("support_category")) {
                try {
                    HomeActivity.deepLinkType = "support_category";
                    HomeActivity.deepLinkData = params[1].split("=")[1];
                } catch (Exception e) {
                    HomeActivity.deepLinkType = "";
                    HomeActivity.deepLinkData = "";
                }
            } else if (page.contentEquals("in_app_landing")) {
                try {
                    HomeActivity.deepLinkType = "in_app_landing";
                    HomeActivity.deepLinkData = params[1].split("=")[1];
                } catch (Exception e) {
                    HomeActivity.deepLinkType = "";
                    HomeActivity.deepLinkData = "";
                }
            } else if (page.contentEquals("discover_journey")) {
                try {
                    HomeActivity.deepLinkType = "discover_journey";
                    HomeActivity.deepLinkData = params[1].split("=")[1];
                } catch (Exception e) {
                    HomeActivity.deepLinkType = "";
                    HomeActivity.deepLinkData = "";
                }
            } else if (page.contentEquals("calendar")) {
                HomeActivity.deepLinkType = "calendar";
            }
        } catch (Exception e) {
            // The outer catch handles a first parameter without "=" and any unguarded absent value
            // by resetting to no target.
            HomeActivity.deepLinkType = "";
            HomeActivity.deepLinkData = "";
        }
    }

    /**
     * True only when the token stored by saveUserToken, the id stored by saveUserId and the phone
     * stored by saveUserPhone are all non-empty; the context argument is not used.
     */
    public static boolean hasUserInfo(Context context) {
        if (Classes.preferences.getUserToken().contentEquals("")) {
            return false;
        }
        if (Classes.preferences.getVerifieId().contentEquals("")) {
            return false;
        }
        return !Classes.preferences.getRegisterUsername().contentEquals("");
    }

    /**
     * Any stored value other than "0", including an empty string, counts as set; an exception
     * while reading gives false.
     */
    public static boolean isFeatureFlagSet() {
        try {
            if (!Classes.preferences.getFeatureFlag().contentEquals("0")) {
                return true;
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil94", e);
        }
        return false;
    }

    /**
     * Looks for the id as an exact entry in the comma-separated list built by markGuideShown, so 1
     * does not match "12". With "3,7,18" stored, 7 gives true and 1 gives false; a read error is
     * logged and gives false.
     */
    public static boolean isGuideShown(int guideId) {
        try {
            String[] shownIds = Classes.preferences.getShownGuides().split(",");
            for (String shownId : shownIds) {
                if (shownId.contentEquals(String.valueOf(guideId))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil25", e);
            return false;
        }
    }

    /**
     * Any stored state other than 0 counts as enabled, and a failed read also counts as enabled.
     */
    public static boolean isOptionEnabled() {
        try {
            return Classes.preferences.getScreenLock() != 0;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil51", e);
            return true;
        }
    }

    /**
     * True when the installed version code exceeds the version stored by saveStoredVersionCode;
     * for example, installed 42 against stored "40" gives true. An absent or non-numeric stored
     * value makes parseInt throw, which is logged and gives false.
     */
    public static boolean isNewerThanStoredVersion() {
        try {
            int storedVersion = Integer.parseInt(Classes.preferences.getVersion());
            if (getVersionCode(getContext()) > storedVersion) {
                return true;
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil31", e);
        }
        return false;
    }

    /**
     * Treats a null context, or an activity that is destroyed or finishing, as unusable. Any other
     * context, including the application context, counts as alive.
     */
    private static boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a level label prefixed with a space. "1", "2" and "3" map to their own labels, and
     * any other integer gives a lone space. Null, empty or non-numeric input gives the level_unset
     * label; the non-numeric case reaches it through the NumberFormatException catch. For "2", the
     * result is a space followed by the level_2 string.
     */
    public static String getLevelLabel(Context context, String level) {
        try {
            if (level != null && level.length() > 0) {
                int value = Integer.parseInt(level);
                if (value > 0) {
                    if (value == 1) {
                        return " " + context.getString(StringIds.level_1);
                    }
                    if (value == 2) {
                        return " " + context.getString(StringIds.level_2);
                    }
                    if (value == 3) {
                        return " " + context.getString(StringIds.level_3);
                    }
                }
                return " ";
            }
            return " " + context.getString(StringIds.level_unset);
        } catch (Exception e) {
            return " " + context.getString(StringIds.level_unset);
        }
    }

    /**
     * Shows a GIF from the private "images" cache, downloading it on a background thread first
     * when it is not cached. The cache file is named after the text after the last "/" of the URL,
     * so URLs ending in the same name share one file. A null or empty URL, or a dead context, does
     * nothing.
     */
    public static void loadGif(GifImageView imageView, String url) {
        try {
            if (url != null && !url.isEmpty() && isContextAlive(getContext())) {
                File directory = new ContextWrapper(getContext()).getDir("images", Context.MODE_PRIVATE);
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                File file = new File(directory, fileName);
                if (file.exists()) {
                    try {
                        GifDrawable drawable = new GifDrawable(file);
                        // A loop count of 0 makes the GIF repeat without end.
                        drawable.setLoopCount(0);
                        imageView.setImageDrawable(drawable);
                    } catch (Exception e) {
                        new FileLogger().logError(e.getMessage(), "ViewUtil59", e);
                    }
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The connection is wrapped by Firebase Performance, so the
                                // request is recorded in its network metrics.
                                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url)
                                        .openConnection());
                                connection.connect();
                                InputStream inputStream = connection.getInputStream();
                                File oldFile = new File(directory, fileName);
                                if (oldFile.exists()) {
                                    oldFile.delete();
                                }
                                File downloadedFile = new File(directory, fileName);
                                FileOutputStream output = null;
                                try {
                                    output = new FileOutputStream(downloadedFile);
                                    byte[] buffer = new byte[1024];
                                    // Bytes are copied in 1 KB chunks until read returns -1 at the
                                    // end of the stream.
                                    while (true) {
                                        int read = inputStream.read(buffer);
                                        if (read <= 0) {
                                            break;
                                        }
                                        output.write(buffer, 0, read);
                                    }
                                    output.close();
                                    // The view is updated on the UI thread of the current
                                    // activity, and only if that activity is still alive.
                                    // getContext() must then be an AppCompatActivity for the cast
                                    // to succeed.
                                    if (AppUtils.isContextUsable(AppUtils.getContext())) {
                                        ((AppCompatActivity) AppUtils.getContext()).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    GifDrawable drawable = new GifDrawable(downloadedFile);
                                                    drawable.setLoopCount(0);
                                                    imageView.setImageDrawable(drawable);
                                                } catch (Exception e) {
                                                    new FileLogger().logError(e.getMessage(), "ViewUtil60", e);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    new FileLogger().logError(e.getMessage(), "ViewUtil61", e);
                                    // A failed copy deletes the partial file, so the next call
                                    // downloads again instead of finding a truncated GIF in the
                                    // cache.
                                    downloadedFile.delete();
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        output.close();
                                    } catch (Exception e) {
                                        new FileLogger().logError(e.getMessage(), "ViewUtil62", e);
                                        e.printStackTrace();
                                    }
                                    closeQuietly(inputStream, connection);
                                }
                            } catch (Exception e) {
                                new FileLogger().logError(e.getMessage(), "ViewUtil63", e);
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil64", e);
        }
    }

    /**
     * Same cache-or-download flow as loadGif, but the file is displayed through Picasso; a cached
     * file is shown and the method returns without any network access.
     */
    public static void loadImage(ImageView imageView, String url) {
        try {
            if (url != null && !url.isEmpty() && isContextAlive(getContext())) {
                File directory = new ContextWrapper(getContext()).getDir("images", Context.MODE_PRIVATE);
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                File file = new File(directory, fileName);
                if (file.exists()) {
                    // Picasso decodes the cached file off the main thread and sets it on the view
                    // when ready.
                    Picasso.get().load(file).into(imageView);
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url)
                                    .openConnection());
                            connection.connect();
                            InputStream inputStream = connection.getInputStream();
                            File oldFile = new File(directory, fileName);
                            if (oldFile.exists()) {
                                oldFile.delete();
                            }
                            File downloadedFile = new File(directory, fileName);
                            FileOutputStream output = null;
                            try {
                                output = new FileOutputStream(downloadedFile);
                                byte[] buffer = new byte[1024];
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    if (read <= 0) {
                                        break;
                                    }
                                    output.write(buffer, 0, read);
                                }
                                output.close();
                                if (AppUtils.isContextUsable(AppUtils.getContext())) {
                                    ((AppCompatActivity) AppUtils.getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Picasso.get().load(downloadedFile).into(imageView);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                new FileLogger().logError(e.getMessage(), "ViewUtil69", e);
                                // Deleting the partial file makes the next call fetch the image
                                // again instead of reusing a broken cache entry.
                                downloadedFile.delete();
                                e.printStackTrace();
                            } finally {
                                try {
                                    output.close();
                                } catch (Exception e) {
                                    new FileLogger().logError(e.getMessage(), "ViewUtil70", e);
                                    e.printStackTrace();
                                }
                                closeQuietly(inputStream, connection);
                            }
                        } catch (Exception e) {
                            new FileLogger().logError(e.getMessage(), "ViewUtil71", e);
                        }
                    }
                }).start();
                return;
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil72", e);
        }
    }

    /**
     * Closes the stream and ignores any error, then disconnects, so the connection is released
     * even when closing the stream failed.
     */
    private static void closeQuietly(InputStream stream, HttpURLConnection connection) {
        try {
            stream.close();
        } catch (Exception e) {
            // nothing more to release
        }
        connection.disconnect();
    }

    /**
     * Package-level entry to isContextAlive, which the background download threads call before
     * they post to the UI thread.
     */
    static boolean isContextUsable(Context context) {
        return isContextAlive(context);
    }

    /**
     * Same cache-or-download flow as loadImage, but the file is shown through ImageUriLoader using
     * its file Uri.
     */
    public static void loadImageUri(AppCompatImageView imageView, String url) {
        try {
            if (url != null && !url.isEmpty() && isContextAlive(getContext())) {
                File directory = new ContextWrapper(getContext()).getDir("images", Context.MODE_PRIVATE);
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                File file = new File(directory, fileName);
                // The context is checked again right before the cast, because ImageUriLoader needs an
                // AppCompatActivity.
                if (file.exists() && isContextAlive(getContext())) {
                    ImageUriLoader.load((AppCompatActivity) getContext(), Uri.fromFile(file), imageView);
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url)
                                    .openConnection());
                            connection.connect();
                            InputStream inputStream = connection.getInputStream();
                            File oldFile = new File(directory, fileName);
                            if (oldFile.exists()) {
                                oldFile.delete();
                            }
                            File downloadedFile = new File(directory, fileName);
                            FileOutputStream output = null;
                            try {
                                output = new FileOutputStream(downloadedFile);
                                byte[] buffer = new byte[1024];
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    if (read <= 0) {
                                        break;
                                    }
                                    output.write(buffer, 0, read);
                                }
                                output.close();
                                if (AppUtils.isContextUsable(AppUtils.getContext())) {
                                    ((AppCompatActivity) AppUtils.getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // getContext() is read again inside the UI task, so
                                            // the image loads through whichever activity is
                                            // current when the task runs.
                                            ImageUriLoader.load((AppCompatActivity) AppUtils.getContext(),
                                                    Uri.fromFile(downloadedFile), imageView);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                new FileLogger().logError(e.getMessage(), "ViewUtil65", e);
                                downloadedFile.delete();
                                e.printStackTrace();
                            } finally {
                                try {
                                    output.close();
                                } catch (Exception e) {
                                    new FileLogger().logError(e.getMessage(), "ViewUtil66", e);
                                    e.printStackTrace();
                                }
                                closeQuietly(inputStream, connection);
                            }
                        } catch (Exception e) {
                            new FileLogger().logError(e.getMessage(), "ViewUtil67", e);
                        }
                    }
                }).start();
                return;
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil68", e);
        }
    }

    /**
     * Counts lessons whose category contains the given one, ignoring case. Only the text before a
     * "+" is used, trimmed, so "Grammar + Listening" counts lessons whose category contains
     * "grammar". An empty list gives 0, and an error such as a null category is logged and returns
     * the count reached so far.
     */
    public static int countLessonsInCategory(List lessons, String category) {
        int count = 0;
        try {
            if (lessons.size() > 0) {
                if (category.contains("+")) {
                    category = category.split("\\+")[0].trim();
                }
                for (Lesson lesson : (List<Lesson>) lessons) {
                    if (lesson.getCategory().toLowerCase().contains(category.toLowerCase())) {
                        count++;
                    }
                }
            }
            return count;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil30", e);
            return count;
        }
    }

    /**
     * Shows the placeholder at once, then shows name + ".jpg" from the cache if present. Otherwise
     * it downloads url on a background thread, decodes it, stores it as a JPEG at quality 100 and
     * shows the stored file. The name, not the URL, is the cache key, so a new URL under an old
     * name still shows the cached image.
     */
    public static void loadCachedJpg(ImageView imageView, String url, String name) {
        imageView.setImageResource(DrawableIds.placeholder_image);
        if (url != null) {
            try {
                if (!url.isEmpty() && isContextAlive(getContext())) {
                    File directory = new ContextWrapper(getContext()).getDir("images", Context.MODE_PRIVATE);
                    File file = new File(directory, name + ".jpg");
                    if (file.exists()) {
                        // Placeholder and error both use placeholder_image, so an unreadable
                        // cached file still leaves the placeholder in the view.
                        Picasso.get().load(file).placeholder(DrawableIds.placeholder_image).error(DrawableIds.placeholder_image).into(imageView);
                        return;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String fileName = name + ".jpg";
                                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url)
                                        .openConnection());
                                connection.connect();
                                InputStream inputStream = connection.getInputStream();
                                // The response is decoded into a bitmap before the connection is
                                // closed. A response that does not decode leaves bitmap null;
                                // compress then throws, and the catch deletes the new file.
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                closeQuietly(inputStream, connection);
                                File oldFile = new File(directory, fileName);
                                if (oldFile.exists()) {
                                    oldFile.delete();
                                }
                                File downloadedFile = new File(directory, fileName);
                                FileOutputStream output = null;
                                try {
                                    output = new FileOutputStream(downloadedFile);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                                    // The stored file is shown only after compress returns; the
                                    // output stays open until the finally block closes it.
                                    if (AppUtils.isContextUsable(AppUtils.getContext())) {
                                        ((AppCompatActivity) AppUtils.getContext()).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Picasso.get().load(downloadedFile).placeholder(DrawableIds.placeholder_image)
                                                        .error(DrawableIds.placeholder_image).into(imageView);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    new FileLogger().logError(e.getMessage(), "ViewUtil73", e);
                                    downloadedFile.delete();
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        output.close();
                                    } catch (Exception e) {
                                        new FileLogger().logError(e.getMessage(), "ViewUtil74", e);
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                new FileLogger().logError(e.getMessage(), "ViewUtil75", e);
                            }
                        }
                    }).start();
                    return;
                }
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "ViewUtil76", e);
            }
        }
    }

    /**
     * Shows the exit confirmation from dialog_exit, built on getContext(). The action button
     * closes every activity of the task through finishAffinity on the given activity, and the
     * other button only dismisses the dialog. The window background is made transparent and the
     * dim amount set to 0, so the screen behind is not darkened.
     */
    public static void showExitDialog(AppCompatActivity activity) {
        try {
            Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);
            dialog.requestWindowFeature(1);
            dialog.setContentView(LayoutIds.dialog_exit);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(0.0F);
            TextView dismissButton = (TextView) dialog.findViewById(ViewIds.dismiss_button);
            TextView actionButton = (TextView) dialog.findViewById(ViewIds.action_button);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before finishAffinity, so it is not left showing
                    // over activities that are being finished.
                    dialog.dismiss();
                    activity.finishAffinity();
                }
            });
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil34", e);
        }
    }

    /**
     * Shows the placeholder, then the cached name + ".jpg" if present, and in either case loads
     * url through Picasso into a caching target. That target shows the fresh bitmap and rewrites
     * the cache. The target's onPrepareLoad and onBitmapFailed do nothing, so that request's
     * placeholder and error images never reach the view, and a failed download leaves the cached
     * image showing.
     */
    public static void loadAndCacheImage(ImageView imageView, String url, String name) {
        imageView.setImageResource(DrawableIds.placeholder_image);
        if (url != null) {
            try {
                if (!url.isEmpty() && isContextAlive(getContext())) {
                    File directory = new ContextWrapper(getContext()).getDir("images", Context.MODE_PRIVATE);
                    File file = new File(directory, name + ".jpg");
                    if (file.exists()) {
                        Picasso.get().load(file).placeholder(DrawableIds.placeholder_image).error(DrawableIds.placeholder_image).into(imageView);
                    }
                    if (isContextAlive(getContext())) {
                        Picasso.get().load(url).placeholder(DrawableIds.placeholder_image).error(DrawableIds.placeholder_image)
                                .into(createCachingTarget(getContext(), "images", name + ".jpg", imageView));
                        return;
                    }
                }
            } catch (Exception e) {
                new FileLogger().logError(e.getMessage(), "ViewUtil77", e);
            }
        }
    }

    /**
     * Shows a two-button dialog on getContext(). Only the second button acts: it sets
     * PurchaseSession's active flag to false and then opens PlansActivity.
     */
    public static void showPlansDialog() {
        try {
            new DialogHelper()
                    .showTwoButtonDialog(getContext(), true, "", getContext().getString(StringIds.plans_dialog_title),
                    getContext().getString(StringIds.plans_dialog_text), getContext().getString(StringIds.dialog_action),
                    true, true, new TwoButtonDialogListener() {
                @Override
                public void onFirstButton() {}

                @Override
                public void onSecondButton() {
                    PurchaseSession.Companion.setActive(false);
                    AppUtils.getContext().startActivity(new Intent(AppUtils.getContext(), PlansActivity.class));
                }
            });
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil35", e);
        }
    }

    /**
     * Offers two actions: one finishes the given activity, and the other closes the whole task and
     * opens the splash screen through ActivityNavigator. context must be an AppCompatActivity for
     * either cast to succeed.
     */
    public static void showRestartDialog(Context context) {
        try {
            new DialogHelper()
                    .showThreeButtonDialog(context, true, "", getContext().getString(StringIds.restart_dialog_title),
                    "", getContext().getString(StringIds.restart_action), "",
                    true, true, true, new ThreeButtonDialogListener() {
                @Override
                public void onFirstButton() {
                    ((AppCompatActivity) context).finish();
                }

                @Override
                public void onSecondButton() {
                    ((AppCompatActivity) context).finishAffinity();
                    // finishAffinity runs first, so the splash screen opens as the only screen
                    // left.
                    new ActivityNavigator().openSplash(context);
                }

                @Override
                public void onThirdButton() {}
            });
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil79", e);
        }
    }

    public static String formatDuration(String duration) {
        String result = "";
        // With a null duration, length() throws before result is assigned, so the catch logs the
        // error and returns "".
        try {
            if (duration.length() > 0) {
                // Drops everything after the first dot and then removes the leading "00:" groups. For
                // example, "00:05:30.250" becomes "00:05:30" and then "05:30". An empty input
                // returns "".
                result = duration.split("\\.")[0];
                return result.replaceFirst("^(00:)+", "");
            }
            return "";
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil57", e);
            return result;
        }
    }

    /** A lesson opened from a playlist (next-play mode "1" or "2") starts playing on its own. */
    public static boolean hasPendingValue() {
        String mode = Classes.preferences.getNextPlayMode();
        return "1".equals(mode) || "2".equals(mode);
    }

    /** Applies the language stored by saveLanguage to the activity; with none stored, nothing changes. */
    public static void applyLocale(Activity activity) {
        String language = Classes.preferences.getLanguage();
        if (language.isEmpty()) {
            return;
        }
        android.content.res.Configuration configuration = activity.getResources().getConfiguration();
        // updateConfiguration changes this activity's Resources in place, so strings and layouts
        // loaded after this call use the new language.
        configuration.setLocale(new java.util.Locale(language));
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }

    public static void showNoticeToast(Context context) {
        showToast(context, context.getString(StringIds.notice_message));
    }

    /**
     * True for the lesson held in AppConfig when its type is "free" or UserManager grants the
     * lesson permission; false when no lesson is held. UserManager is consulted only for lessons
     * that are not free.
     */
    public static boolean canPlayCurrentPodcast() {
        AppConfig.Companion companion = AppConfig.Companion;
        if (companion.getLesson() != null) {
            return companion.getLesson().getType().contentEquals("free") || new UserManager().hasEslLessonPermission(getContext());
        }
        return false;
    }

    /**
     * Takes the query after "://?" in the link, parses it into HomeActivity's deep-link fields and
     * restarts HomeActivity as a new task. A link without "://?" throws at the index and falls
     * back to openUrl with the whole link. A context that is not an AppCompatActivity does the
     * same, but only after the fields were already updated.
     */
    public static void openDeepLink(Context context, String link) {
        try {
            parseDeepLinkQuery(link.split("://\\?")[1]);
            Intent intent = new Intent(context, HomeActivity.class);
            // CLEAR_TOP together with NEW_TASK, after finishAffinity, starts HomeActivity fresh in
            // a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((AppCompatActivity) context).finishAffinity();
            ((AppCompatActivity) context).startActivity(intent);
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil32", e);
            openUrl(context, link);
        }
    }

    /**
     * Requests the Play rating prompt. After a purchase it always asks. Otherwise it asks only
     * when EventDatabaseHelper's lesson-done count is one of the listed values, so 6 asks and 7
     * does not. Each request first reports an event through LinkOpener; in the non-purchase case,
     * the count is part of the event name.
     */
    public static void requestInAppReview(Context context, boolean afterPurchase) {
        boolean shouldRequest = true;
        if (afterPurchase) {
            LinkOpener.openLink(context, "avc_in_app_review_after_purchase", "");
        } else {
            int launchCount = new EventDatabaseHelper().getLessonDoneCount(context);
            // ask for a review only at these launch counts
            if (launchCount != 3 && launchCount != 6 && launchCount != 9 && launchCount != 11 && launchCount != 15) {
                shouldRequest = false;
            }
            if (shouldRequest) {
                LinkOpener.openLink(context, "avc_in-app-review_" + launchCount, "");
            }
        }
        if (shouldRequest) {
            // The info from requestReviewFlow is needed to launch the flow, and launching needs an
            // activity, so context must be an AppCompatActivity. An unsuccessful request shows
            // nothing.
            ReviewManager reviewManager = ReviewManagerFactory.create(context);
            reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    reviewManager.launchReviewFlow((AppCompatActivity) context, reviewInfo).addOnCompleteListener(result -> {});
                }
            });
        }
    }

    /**
     * Opens the URL with ACTION_VIEW; if no installed app handles it, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    /**
     * Returns true as soon as any network known to ConnectivityManager has the VPN transport; with
     * no networks, it returns false.
     */
    public static boolean isVpnConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        for (int i = 0; i < networks.length; i++) {
            if (connectivityManager.getNetworkCapabilities(networks[i]).hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    public static void openLesson(Context context, Lesson lesson) {
        new LessonManager().openLesson(context, lesson);
    }

    /**
     * Cancels every notification this app has posted.
     */
    public static void cancelAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Shows the loaded bitmap and stores it as a JPEG in the given app directory.
     */
    private static Target createCachingTarget(Context context, String dirName, String fileName, ImageView imageView) {
        File directory = new ContextWrapper(context).getDir(dirName, Context.MODE_PRIVATE);
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Once the load finishes, the target leaves pendingTargets, so nothing keeps it
                // reachable any longer.
                pendingTargets.remove(this);
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
                // The file is written after the display update is posted. The old file is removed
                // first, and the new one is encoded as JPEG at quality 100, so loadAndCacheImage
                // finds it under the same name next time. context must be an AppCompatActivity for
                // the runOnUiThread cast.
                File oldFile = new File(directory, fileName);
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                File file = new File(directory, fileName);
                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                } catch (Exception e) {
                    new FileLogger().logError(e.getMessage(), "ViewUtil55", e);
                    e.printStackTrace();
                } finally {
                    try {
                        output.close();
                    } catch (Exception e) {
                        new FileLogger().logError(e.getMessage(), "ViewUtil56", e);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // A failed load only releases the target; the view and the cached file are left as
                // they were.
                pendingTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };
        // The target is added to pendingTargets before Picasso receives it, so it stays reachable
        // until one of the callbacks removes it.
        pendingTargets.add(target);
        return target;
    }

    /**
     * Converts dp to pixels by scaling with densityDpi / 160 and truncating the result. For
     * example, 24 dp at 480 dpi gives 24 x 3 = 72 px.
     */
    public static int dpToPx(int dp, Context context) {
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0F));
    }

    /**
     * Reads the stream to its end in 1 KB chunks and decodes the bytes with the platform default
     * charset. The stream is closed only after a full read; on an error, the text read so far is
     * returned.
     */
    public static String readStreamToString(InputStream stream) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.close();
            stream.close();
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil99", e);
        }
        return output.toString();
    }

    /**
     * Formats the total size under path in binary units. Below 1024 bytes it returns a single
     * space, and a path that does not exist gives "". The exponent is the floor of log base 1024
     * of the size and picks the unit letter. For example, 1536 bytes gives exponent 1, "K", and
     * 1536 / 1024 prints as "1.5 KB" with the default locale's decimal mark.
     */
    public static String getFolderSize(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                long size = getDirectorySize(file);
                if (size < 1024L) {
                    return " ";
                }
                double bytes = size;
                int exponent = (int) (Math.log(bytes) / Math.log(1024.0));
                String unit = "" + "KMGTPE".charAt(exponent - 1);
                return String.format("%.1f %sB", Double.valueOf(bytes / Math.pow(1024.0, exponent)), unit);
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil53", e);
        }
        return "";
    }

    /**
     * Replaces the shared lesson list in LessonManager with a new empty list instead of clearing
     * the old one, so a list already handed out keeps its contents.
     */
    public static void clearLessons() {
        LessonManager.Companion.setLessons(new ArrayList<>());
    }

    /**
     * Shows a three-button error dialog labelled with the support and restart strings. One handler
     * closes the task and starts SplashActivity, another opens SupportActivity, and the third does
     * nothing. context must be an AppCompatActivity for the restart path.
     */
    public static void showErrorDialog(Context context) {
        try {
            new DialogHelper()
                    .showThreeButtonDialog(context, false, "", getContext().getString(StringIds.error_dialog_title),
                    getContext().getString(StringIds.error_dialog_text), getContext().getString(StringIds.support),
                    getContext().getString(StringIds.restart_action), true, true, true, new ThreeButtonDialogListener() {
                @Override
                public void onFirstButton() {
                    ((AppCompatActivity) context).finishAffinity();
                    context.startActivity(new Intent(context, SplashActivity.class));
                }

                @Override
                public void onSecondButton() {
                    context.startActivity(new Intent(context, SupportActivity.class));
                }

                @Override
                public void onThirdButton() {}
            });
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil85", e);
        }
    }

    /**
     * Stores the discover XML read by getJourneyData, getLevelChallenge, getMlValues and
     * getHomeBanners; an empty value is ignored, so the last non-empty document stays.
     */
    public static void saveDiscoverXml(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setDiscover(value);
        }
    }

    /**
     * Shows a two-button dialog whose second button opens SupportActivity and whose first runs no
     * action of its own.
     */
    public static void showSupportDialog(Context context) {
        try {
            new DialogHelper().showTwoButtonDialog(context, false, "", getContext().getString(StringIds.support_dialog_title),
                    getContext().getString(StringIds.support_dialog_text), getContext().getString(StringIds.support), true, true, new TwoButtonDialogListener() {
                @Override
                public void onFirstButton() {}

                @Override
                public void onSecondButton() {
                    context.startActivity(new Intent(context, SupportActivity.class));
                }
            });
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil84", e);
        }
    }

    /**
     * Stores the XML that getHomeSuggestion reads; an empty value leaves the previous suggestions
     * in place.
     */
    public static void saveSuggestionsXml(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setHomeSuggestion(value);
        }
    }

    /**
     * Returns every start index of query in text, ignoring case. The search resumes one character
     * after each hit, so matches may overlap: "aaa" with "aa" gives [0, 1]. An empty query returns
     * an empty list, because indexOf would otherwise match at every position.
     */
    public static List findAllIndexes(String text, String query) {
        List indexes = new ArrayList<>();
        String lowerText = text.toLowerCase();
        String lowerQuery = query.toLowerCase();
        int index = 0;
        while (index != -1 && !lowerQuery.isEmpty()) {
            index = lowerText.indexOf(lowerQuery, index);
            if (index != -1) {
                indexes.add(Integer.valueOf(index));
                index++;
            }
        }
        return indexes;
    }

    /**
     * Stores the XML that getLockPodcastBanners reads.
     */
    public static void saveLockBannersXml(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setLockPodcastSmartBanner(value);
        }
    }

    public static String getAppTag() {
        return "com.garvodex.Garvodex";
    }

    /**
     * Stores the XML that getProfileBanners reads.
     */
    public static void saveProfileBannersXml(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setGarvoDexProfileSmartBanner(value);
        }
    }

    /**
     * Parses the guides in the XML stored by saveFeatureGuidesXml, which lives in the force-update
     * preference, reading the same fields as getPageGuides. There is no bundled fallback, so an
     * empty store gives an empty list.
     */
    public static List getFeatureGuides() {
        String xml = Classes.preferences.getForceUpdate();
        List guides = new ArrayList<>();
        try {
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                NodeList nodes = document.getElementsByTagName("Guide");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        Guide guide = new Guide();
                        guide.setUniqueId(getTagValue("UniqueId", element));
                        guide.setType(getTagValue("Type", element));
                        guide.setDisplayOnPage(getTagValue("DisplayOnPage", element));
                        guide.setDisplabeOnPageName(getTagValue("DisplabeOnPageName", element));
                        guide.setStatue(getTagValue("Statue", element));
                        guide.setTitle(getTagValue("Title", element));
                        guides.add(guide);
                    }
                }
            }
            return guides;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil13", e);
            return guides;
        }
    }

    /**
     * Stores the XML that getPodcastListBanner reads.
     */
    public static void savePodcastListBannersXml(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setPodcastListSmartBanner(value);
        }
    }

    /**
     * Returns the current activity context when one is set, else the application context. Helpers
     * that cast this result to AppCompatActivity therefore work only while an activity is set.
     */
    public static Context getContext() {
        Context context = Classes.activityContext;
        return context == null ? Classes.appContext : context;
    }

    /**
     * Stores the XML that getPageGuides prefers over its bundled default.
     */
    public static void savePageGuidesXml(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setMyPodcastsTourGuide(value);
        }
    }

    /**
     * Unlike getTagValue, returns the joined text of everything inside the first matching element,
     * trimmed, so surrounding whitespace and text split across nodes do not matter; an absent tag
     * gives "".
     */
    private static String getTrimmedTagText(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes.getLength() > 0) {
            return nodes.item(0).getTextContent().trim();
        }
        return "";
    }

    /**
     * Stores the text size that readTextSize returns.
     */
    public static void saveTextSize(int size) {
        Classes.preferences.setFontChunk(size);
    }

    /**
     * Sums the lengths of all files beneath the directory, recursing into subdirectories; a path
     * that does not exist, or any exception, gives 0.
     */
    public static long getDirectorySize(File file) {
        try {
            if (file.exists()) {
                File[] files = file.listFiles();
                long total = 0L;
                for (int i = 0; i < files.length; i++) {
                    total += files[i].isDirectory() ? getDirectorySize(files[i]) : files[i].length();
                }
                return total;
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil54", e);
        }
        return 0L;
    }

    /**
     * Stores into the change-log preference that getSequenceGuides reads.
     */
    public static void saveSequenceGuidesXml(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setChangeLog(value);
        }
    }

    /**
     * Returns the stored text size, or 12 when the read throws.
     */
    public static int readTextSize() {
        try {
            return Classes.preferences.getFontChunk();
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil52", e);
            return 12;
        }
    }

    /**
     * Appends the id to the comma-separated list that isGuideShown reads, adding a comma only when
     * the list is not empty: "" becomes "5", and "3,7" with 18 becomes "3,7,18". An id already
     * present is appended again, which isGuideShown handles because it stops at the first match.
     */
    public static void markGuideShown(int guideId) {
        try {
            String shownIds = Classes.preferences.getShownGuides();
            String updated = (shownIds.length() > 0 ? shownIds + "," : shownIds) + String.valueOf(guideId);
            Classes.preferences.setShownGuides(updated);
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil24", e);
        }
    }

    /**
     * Parses guides from the change-log XML stored by saveSequenceGuidesXml; unlike
     * getFeatureGuides, it also reads SequenceId.
     */
    public static List getSequenceGuides() {
        String xml = Classes.preferences.getChangeLog();
        List guides = new ArrayList<>();
        try {
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                NodeList nodes = document.getElementsByTagName("Guide");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        Guide guide = new Guide();
                        guide.setUniqueId(getTagValue("UniqueId", element));
                        guide.setSequenceId(getTagValue("SequenceId", element));
                        guide.setType(getTagValue("Type", element));
                        guide.setDisplayOnPage(getTagValue("DisplayOnPage", element));
                        guide.setDisplabeOnPageName(getTagValue("DisplabeOnPageName", element));
                        guide.setStatue(getTagValue("Statue", element));
                        guide.setTitle(getTagValue("Title", element));
                        guides.add(guide);
                    }
                }
            }
            return guides;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil12", e);
            return guides;
        }
    }

    /**
     * Stores the XML that getFeatureGuides reads.
     */
    public static void saveFeatureGuidesXml(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setForceUpdate(value);
        }
    }

    /**
     * Parses the bundled guides_d resource, reading the same fields as parseRawGuidesA.
     */
    public static List parseRawGuidesD() {
        List guides = new ArrayList<>();
        try {
            String xml = readStreamToString(getContext().getResources().openRawResource(RawIds.guides_d));
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                NodeList nodes = document.getElementsByTagName("Guide");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        Guide guide = new Guide();
                        guide.setUniqueId(getTagValue("UniqueId", element));
                        guide.setSequenceId(getTagValue("SequenceId", element));
                        guide.setType(getTagValue("Type", element));
                        guide.setDisplayOnPage(getTagValue("DisplayOnPage", element));
                        guide.setDisplabeOnPageName(getTagValue("DisplabeOnPageName", element));
                        guide.setStatue(getTagValue("Statue", element));
                        guide.setTitle(getTagValue("Title", element));
                        guide.setDescription(getTagValue("Description", element));
                        guides.add(guide);
                    }
                }
            }
            return guides;
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil22", e);
            return guides;
        }
    }

    /**
     * Stores the user token, one of the three values hasUserInfo requires.
     */
    public static void saveUserToken(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setUserToken(value);
        }
    }

    /**
     * Builds one guide overlay step around targetView. The inflated layout shows the title and
     * description, wires the next and action buttons, and shows pageCount dots with the current
     * page selected. currentPage is 1-based, so page 2 of 4 selects pager item 1. offsetX and
     * offsetY shift the extra view relative to the target.
     */
    public static CommonGuideLayer createGuideLayer(Context context, String title, String description, View targetView,
            View.OnClickListener nextListener, View.OnClickListener actionListener, int offsetY, int offsetX,
            boolean showAbove, int pageCount, int currentPage, boolean circleHighlight) {
        View layout = LayoutInflater.from(context).inflate(LayoutIds.layout_guide, null);
        ((TextView) layout.findViewById(ViewIds.title_text)).setText(title);
        ((TextView) layout.findViewById(ViewIds.description_text)).setText(description);
        ((LinearLayout) layout.findViewById(ViewIds.next_button)).setOnClickListener(nextListener);
        ((LinearLayout) layout.findViewById(ViewIds.action_button)).setOnClickListener(actionListener);
        LinearLayout contentLayout = (LinearLayout) layout.findViewById(ViewIds.content_layout);
        ArcView arcView = (ArcView) layout.findViewById(ViewIds.arc_view);
        BaseDotsIndicator indicator = (DotsIndicator) layout.findViewById(ViewIds.dots_indicator);
        TextView underlinedText = (TextView) layout.findViewById(ViewIds.underlined_text);
        underlinedText.setPaintFlags(underlinedText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The pager pages are just the strings "0" to pageCount - 1; their only role is to give
        // the dots indicator its count.
        List pages = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            pages.add(String.valueOf(i));
        }
        ViewPager2 pager = (ViewPager2) layout.findViewById(ViewIds.view_pager);
        pager.setAdapter(new PlaceholderAdapter(context, pages));
        indicator.attachTo(pager);
        pager.setCurrentItem(currentPage - 1);
        Location location = Location.TO_BOTTOM;
        // Above the target, the view gets 30 dp of bottom padding, its content is aligned to the
        // bottom and the other arc position is used; below the target, it keeps the default
        // layout.
        if (showAbove) {
            location = Location.TO_TOP;
            layout.setPadding(0, 0, 0, (int) DensityUtils.dpToPx(context, 30.0F));
            contentLayout.setGravity(Gravity.BOTTOM);
            arcView.setArcPosition(1);
        } else {
            arcView.setArcPosition(2);
        }
        CommonGuideLayer layer = new CommonGuideLayer(context).addHighlightTarget(targetView)
                .withExtraView(layout, offsetX, offsetY, location, Location.ALIGN_LEFT);
        if (circleHighlight) {
            // highlight the target with a circle instead of its bounds
            layer.setOnHighLightDrawListener(new CommonGuideLayer.OnHighLightDrawListener() {
                @Override
                public void onDraw(int index, Rect rect, Canvas canvas, Paint paint) {
                    int left = rect.left;
                    int right = rect.right;
                    int top = rect.top;
                    int bottom = rect.bottom;
                    // The circle is centred on the target's bounds, with a radius of half the
                    // larger side, computed in integers, plus 10 px. A 100 x 60 rect gives a
                    // radius of 50 + 10 = 60.
                    canvas.drawCircle((left + right) / 2.0F, (top + bottom) / 2.0F,
                            Math.max((right - left) / 2, (bottom - top) / 2) + 10, paint);
                }
            });
        }
        // The layer click listener does nothing, so taps on the layer trigger none of this class's
        // actions; only the button listeners do.
        layer.setOnLayerClickListener(new CommonGuideLayer.OnLayerClickListener() {
            @Override
            public void onClick(int index, GuideLayerController controller) {}
        });
        return layer;
    }

    /**
     * Stores the verification id, one of the three values hasUserInfo requires.
     */
    public static void saveUserId(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setVerifieId(value);
        }
    }

    /**
     * Collects banners only from inside BannerSpec elements of the discover XML, parses them with
     * the "home_banner" key and shuffles them on every call. A Banner outside any BannerSpec is
     * ignored.
     */
    public static List getHomeBanners() {
        String xml = Classes.preferences.getDiscover();
        List banners = new ArrayList<>();
        try {
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                NodeList specNodes = document.getElementsByTagName("BannerSpec");
                for (int i = 0; i < specNodes.getLength(); i++) {
                    Node node = specNodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        NodeList bannerNodes = ((Element) node).getElementsByTagName("Banner");
                        for (int j = 0; j < bannerNodes.getLength(); j++) {
                            Node bannerNode = bannerNodes.item(j);
                            if (bannerNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) bannerNode;
                                HomeBanner banner = new BannerHandler().parseBanner(getContext(), element, "home_banner");
                                if (banner != null) {
                                    banners.add(banner);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil17", e);
        }
        Collections.shuffle(banners);
        return banners;
    }

    /**
     * Stores the phone number as the register username, one of the three values hasUserInfo
     * requires.
     */
    public static void saveUserPhone(String value) {
        if (!value.isEmpty()) {
            Classes.preferences.setRegisterUsername(value);
        }
    }

    /**
     * The guides of the stored referral settings (AppPreferences guide_referral, or its bundled
     * copy), read like getFeatureGuides.
     */
    public static List getGuidesFromSetting() {
        // Any failure, including unparsable XML, is logged and the guides read so far are
        // returned.
        List guides = new ArrayList<>();
        try {
            String xml = new AppPreferences(getContext()).getGuideReferral();
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            if (stream.available() > 0) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                document.getDocumentElement().normalize();
                NodeList nodes = document.getElementsByTagName("Guide");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        Guide guide = new Guide();
                        guide.setUniqueId(getTagValue("UniqueId", element));
                        guide.setType(getTagValue("Type", element));
                        guide.setStatue(getTagValue("Statue", element));
                        guide.setTitle(getTagValue("Title", element));
                        guides.add(guide);
                    }
                }
            }
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "ViewUtil100", e);
        }
        return guides;
    }

    /**
     * Onboarding stores the level answer ("0" when it is skipped), so any stored value means it
     * was done.
     */
    public static boolean isProfileComplete(Context context) {
        String level = new AppPreferences(context).getHomeLevelAnswerId();
        return level != null && !level.isEmpty();
    }

    /**
     * Splash sends a user whose last login state is "1" and who is no longer logged in back to
     * LoginActivity.
     */
    public static void onLoginCompleted(Context context) {
        new AppPreferences(context).setLoginLastState("1");
    }

    /**
     * Stores the value under the "first_names" key of AppPreferences' main values; an empty value
     * is ignored.
     */
    public static void saveFirstNames(String value) {
        if (!value.isEmpty()) {
            new AppPreferences(getContext()).setMainValue("first_names", value);
        }
    }

    /**
     * Shows the resend-limit message as a short toast rather than a dialog.
     */
    public static void showResendLimitDialog(Context context) {
        showToast(context, context.getString(R.string.resend_limit_message));
    }

    // Stores of the settings that InfoLoadTask and SplashActivity fetch; AppPreferences is where
    // their readers look.
    public static void setSubscriptionXml(String value) {
        // Unlike the save methods above, these setters store the value as given, even an empty
        // string.
        new AppPreferences(getContext()).setGuideSubscription(value);
    }

    /**
     * Writes to the same subscription guide preference as setSubscriptionXml.
     */
    public static void saveSettingG(String value) {
        setSubscriptionXml(value);
    }

    public static void saveSettingH(String value) {
        new AppPreferences(getContext()).setSupport(value);
    }

    public static void saveSettingW(String value) {
        new AppPreferences(getContext()).setHomeBanner(value);
    }

    public static void saveSettingX(String value) {
        new AppPreferences(getContext()).setHomeBanner2(value);
    }

    public static void saveSettingI(String value) {
        new AppPreferences(getContext()).setUncompletedPurchaseFeedback(value);
    }

    public static void saveSettingB(String value) {
        new AppPreferences(getContext()).setMenuSmartBanner(value);
    }

    public static void saveSettingC(String value) {
        new AppPreferences(getContext()).setMyPodcastsSmartBanner(value);
    }

    public static void saveSettingQ(String value) {
        new AppPreferences(getContext()).setGarvoDexPro(value);
    }

    public static void saveSettingN(String value) {
        new AppPreferences(getContext()).setConfig(value);
    }

    /**
     * Stores the referral guide XML that getGuidesFromSetting reads.
     */
    public static void saveSettingF(String value) {
        new AppPreferences(getContext()).setGuideReferral(value);
    }

    public static void saveSettingP(String value) {
        new AppPreferences(getContext()).setEvents(value);
    }
}
