/*
 * Builds a JourneyData from the discover XML string held in Classes.preferences. The XML is parsed
 * with DOM, and each Journey element is then walked twice. The first pass reads its Banner
 * descendants, which BannerHandler turns into HomeBanner objects. The second reads its Playlist
 * descendants and keeps only those whose PID equals the given tag, along with their text fields
 * and PodID values. Banners and playlists from all Journeys are gathered into two shared lists
 * that are set on the result, and any parsing failure is swallowed so the result built so far is
 * returned.
 */
package com.solsanor.utils;

import android.content.Context;

import com.garvodex.base.base.Playlist;
import com.garvodex.base.model.HomeBanner;
import com.garvodex.base.utils.BannerHandler;
import com.solsanor.classes.Classes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import data.JourneyData;

public class JourneyParser {
    /**
     * Returns a new JourneyData on every call. When the stored string is null or empty, or holds
     * no Journey elements, the setters are never called and the object is returned as constructed.
     */
    public JourneyData parseJourneys(String tag, Context context) {
        JourneyData journeyData = new JourneyData();
        String push = Classes.preferences.getDiscover();
        try {
            if (push != null) {
                InputStream stream = new ByteArrayInputStream(push.getBytes(StandardCharsets.UTF_8));
                // available() on a byte array stream is the count of unread bytes, so an empty
                // string skips parsing.
                if (stream.available() > 0) {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder;
                    dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(stream);
                    Element rootElement = doc.getDocumentElement();
                    // normalize merges adjacent text nodes, so each PodID below yields its text as
                    // one first child rather than split pieces.
                    rootElement.normalize();

                    // Searches the whole document, so Journey elements at any depth are returned
                    // in document order.
                    NodeList nodeList = doc.getElementsByTagName("Journey");
                    List<HomeBanner> allBanners = new ArrayList<>();
                    List<Playlist> allPlaylists = new ArrayList<>();
                    for (int itemCount = 0; itemCount < nodeList.getLength(); itemCount++) {
                        Node node = nodeList.item(itemCount);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) node;
                            {
                                List<HomeBanner> banners = new ArrayList<>();
                                // Element-level getElementsByTagName finds nested descendants too,
                                // so a Banner inside any child of this Journey is included.
                                NodeList nodeList1 = element.getElementsByTagName("Banner");
                                for (int bannerCount = 0; bannerCount < nodeList1.getLength(); bannerCount++) {
                                    Node node1 = nodeList1.item(bannerCount);
                                    if (node1.getNodeType() == Node.ELEMENT_NODE) {
                                        Element bannerElement = (Element) node1;
                                        // The banner parser may reject a banner by returning null,
                                        // and such banners are skipped.
                                        HomeBanner banner1 = new BannerHandler().parseBanner(context, bannerElement, "discover_banner4");
                                        if (banner1 != null) {
                                            banners.add(banner1);
                                        }
                                    }
                                }
                                // Runs once per Journey and keeps the banners of every Journey
                                // read so far.
                                allBanners.addAll(banners);
                                // Setting the same list again after each Journey leaves the result
                                // holding the full accumulated list at the end.
                                journeyData.setBanners(allBanners);
                            }
                            {
                                List<Playlist> playlists = new ArrayList<>();
                                NodeList nodeList1 = element.getElementsByTagName("Playlist");
                                for (int playlistCount = 0; playlistCount < nodeList1.getLength(); playlistCount++) {
                                    Node node1 = nodeList1.item(playlistCount);
                                    if (node1.getNodeType() == Node.ELEMENT_NODE) {
                                        Element playlistElement = (Element) node1;
                                        Playlist playlist1 = new Playlist();
                                        // PID is read first so that the remaining fields are only
                                        // read for a matching playlist.
                                        playlist1.setId(AppUtils.getTagValue("PID", playlistElement));
                                        // Matching is an exact string comparison with tag; a null
                                        // tag throws here, which the outer catch swallows.
                                        if (playlist1.getId() != null && playlist1.getId().contentEquals(tag)) {
                                            playlist1.setAvatar(AppUtils.getTagValue("Avatar", playlistElement));
                                            playlist1.setNameEn(AppUtils.getTagValue("EN_Name", playlistElement));
                                            playlist1.setNameFa(AppUtils.getTagValue("FA_Name", playlistElement));
                                            playlist1.setDescEn(AppUtils.getTagValue("EN_Summary", playlistElement));
                                            playlist1.setDescFa(AppUtils.getTagValue("FA_Summary", playlistElement));
                                            playlist1.setComplexity(AppUtils.getTagValue("Complexity", playlistElement));
                                            playlist1.setOpenEvent(AppUtils.getTagValue("OpenEvent", playlistElement));
                                            playlist1.setSubEvent(AppUtils.getTagValue("SubEvent", playlistElement));

                                            List<String> pods = new ArrayList<>();
                                            NodeList podList = playlistElement.getElementsByTagName("PodID");

                                            for (int i = 0; i < podList.getLength(); i++) {
                                                Node node2 = podList.item(i);
                                                if (node2.getNodeType() == Node.ELEMENT_NODE) {
                                                    Element extNode = (Element) node2;
                                                    NodeList nodeList2 = extNode.getChildNodes();
                                                    if (nodeList2 != null && nodeList2.getLength() > 0) {
                                                        // Only the first child is read; after normalize this
                                                        // is the text node, whose node value is the ID
                                                        // string. If the first child were an element, its
                                                        // node value would be null and null would be added.
                                                        Node bannerText = nodeList2.item(0);
                                                        if (bannerText != null) {
                                                            pods.add(bannerText.getNodeValue());
                                                        }
                                                    }

                                                }
                                            }
                                            playlist1.setPods(pods);
                                            playlists.add(playlist1);
                                        }
                                    }
                                }
                                // Like the banners, this keeps the playlists of every Journey read so far.
                                allPlaylists.addAll(playlists);
                                journeyData.setPlaylists(allPlaylists);
                            }

                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return journeyData;
    }
}
