/*
 * All work runs in one background AsyncTask. parse reads each document with DOM and adds its
 * error, impression, tracking and click URLs into one shared configuration. For a wrapper, parse
 * downloads the next document with fetch and recurses, so URLs from every level accumulate. After
 * a successful parse, cacheMedia downloads the chosen video through CacheService. The listener
 * receives the configuration on the main thread only if both steps succeed. Every network call
 * here blocks, which is why everything stays inside doInBackground.
 */
package com.calterio.util.vast;

import android.content.Context;
import android.os.AsyncTask;

import com.calterio.logging.MTKLog;
import com.calterio.misc.CacheService;
import com.calterio.util.AsyncTasks;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns a VAST document into a VastVideoConfiguration, off the main thread: it follows Wrapper
 * ads (VASTAdTagURI, at most MAX_WRAPPER_DEPTH hops) and gathers the tracking URLs of every hop,
 * takes the first MP4 (or 3GPP) media file of the InLine ad's Linear creative and caches it on
 * disk. The listener gets null when there is no such ad (no Ad, no media file, bad XML, too many
 * wrappers, a failed fetch or cache); the error URLs gathered so far are then called.
 */
public class VastManager {

    /**
     * Depth counts from 0 for the first document, so at most 10 wrapper fetches follow. A document
     * at depth 10 that is still a wrapper is rejected.
     */
    static final int MAX_WRAPPER_DEPTH = 10;

    private final Context context;

    public interface VastManagerListener {
        void onVastVideoConfigurationPrepared(VastVideoConfiguration vastVideoConfiguration);
    }

    public VastManager(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public void prepareVastVideoConfiguration(String vastXml, final VastManagerListener listener) {
        AsyncTasks.safeExecuteOnExecutor(new AsyncTask<String, Void, VastVideoConfiguration>() {
            @Override
            protected VastVideoConfiguration doInBackground(String... xml) {
                // One configuration collects URLs across the whole chain, so a wrapper's error
                // URLs are still known when a later step fails.
                VastVideoConfiguration configuration = new VastVideoConfiguration();
                VastVideoConfiguration result = null;
                try {
                    // Caching runs only after a successful parse, and any exception leaves result
                    // null.
                    if (parse(xml[0], configuration, 0) && cacheMedia(configuration)) result = configuration;
                } catch (Exception e) {
                    MTKLog.d("Vast parse error " + e);
                }
                if (result == null) {
                    // These ping calls run one after another on this background thread, before the
                    // listener receives null.
                    for (String url : configuration.getErrorTrackers()) ping(url);
                }
                return result;
            }

            @Override
            protected void onPostExecute(VastVideoConfiguration configuration) {
                // A null configuration means there is no playable ad.
                listener.onVastVideoConfigurationPrepared(configuration);
            }
        }, vastXml);
    }

    /**
     * Adds this document's URLs to the configuration; true when it (or the wrapped chain) ends
     * in an InLine linear ad with a media file.
     */
    private boolean parse(String xml, VastVideoConfiguration configuration, int depth) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turns off external general and parameter entities, so the parser does not load outside
        // resources named in the document.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // trim drops leading whitespace, which would otherwise make the parser reject a document
        // that starts with an XML declaration.
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));

        // Only the first Ad directly under the root element is used; other Ad elements are
        // ignored.
        Element ad = firstChild(document.getDocumentElement(), "Ad");
        if (ad == null) {
            MTKLog.d("Vast without Ad");
            return false;
        }
        Element inLine = firstChild(ad, "InLine");
        Element wrapper = firstChild(ad, "Wrapper");
        // When an Ad has both, InLine is used.
        Element body = inLine != null ? inLine : wrapper;
        if (body == null) return false;

        for (String url : texts(body, "Error")) configuration.addErrorTracker(url);
        for (String url : texts(body, "Impression")) configuration.addImpressionTracker(url);

        // Takes the Linear element of the first Creative that has one; Creatives without a Linear
        // are skipped.
        Element linear = null;
        Element creatives = firstChild(body, "Creatives");
        if (creatives != null) {
            for (Element creative : children(creatives, "Creative")) {
                linear = firstChild(creative, "Linear");
                if (linear != null) break;
            }
        }
        if (linear != null) {
            Element events = firstChild(linear, "TrackingEvents");
            if (events != null) {
                for (Element tracking : children(events, "Tracking")) {
                    String url = tracking.getTextContent().trim();
                    // Blank URLs are dropped. The event attribute becomes the key that getTrackers
                    // looks up, for example "midpoint".
                    if (url.length() > 0) configuration.addTracker(tracking.getAttribute("event"), url);
                }
            }
            Element clicks = firstChild(linear, "VideoClicks");
            if (clicks != null) {
                for (String url : texts(clicks, "ClickTracking")) configuration.addClickTracker(url);
                List<String> through = texts(clicks, "ClickThrough");
                // The click-through URL is taken only from the InLine ad, while click trackers are
                // kept from every level.
                if (inLine != null && !through.isEmpty()) configuration.setClickThroughUrl(through.get(0));
            }
        }

        if (inLine == null) {
            List<String> tag = texts(wrapper, "VASTAdTagURI");
            // A wrapper without a tag, or one reached at the maximum depth, ends the chain as a
            // failure.
            if (tag.isEmpty() || depth >= MAX_WRAPPER_DEPTH) {
                MTKLog.d("Vast wrapper without tag or too deep");
                return false;
            }
            String next = fetch(tag.get(0));
            // The wrapped document's result decides the outcome; a failed fetch returns false.
            return next != null && parse(next, configuration, depth + 1);
        }

        // An InLine ad needs a Linear creative with MediaFiles to succeed.
        if (linear == null) return false;
        Element mediaFiles = firstChild(linear, "MediaFiles");
        if (mediaFiles == null) return false;
        // Picks the first media file in document order whose type is MP4 or 3GPP (ignoring case)
        // and which has a URL; later media files are not considered.
        for (Element mediaFile : children(mediaFiles, "MediaFile")) {
            String type = mediaFile.getAttribute("type").trim();
            String url = mediaFile.getTextContent().trim();
            if ((type.equalsIgnoreCase("video/mp4") || type.equalsIgnoreCase("video/3gpp")) && url.length() > 0) {
                configuration.setNetworkMediaFileUrl(url);
                return true;
            }
        }
        MTKLog.d("Vast without supported media file");
        return false;
    }

    private boolean cacheMedia(VastVideoConfiguration configuration) {
        // A cache folder that is missing and cannot be created fails the ad, even if the video URL
        // is reachable.
        if (!CacheService.initializeDiskCache(context)) return false;
        String url = configuration.getNetworkMediaFileUrl();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Only status 200 is accepted; any other code fails the ad.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                InputStream in = connection.getInputStream();
                // put copies the whole stream to disk; closing the stream stays with this method.
                File file = CacheService.put(url, in);
                in.close();
                if (file == null) return false;
                configuration.setDiskMediaFileUrl(file.getAbsolutePath());
                return true;
            } finally {
                // The inner finally releases the connection on every return path, and the outer
                // catch turns any exception into false.
                connection.disconnect();
            }
        } catch (Exception e) {
            MTKLog.d("Video download failed " + url + ": " + e);
            return false;
        }
    }

    /**
     * Reads the wrapped VAST document into a string as UTF-8. Any status other than 200, or any
     * exception, gives null.
     */
    private static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                InputStream in = connection.getInputStream();
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                in.close();
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            MTKLog.d("Vast wrapper fetch failed " + url + ": " + e);
            return null;
        }
    }

    /**
     * Calls a tracking URL and ignores the answer.
     */
    static void ping(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Reading the status code sends the request; the body is never read.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            MTKLog.d("Tracking failed " + url + ": " + e);
        }
    }

    /**
     * Returns the first direct child with that tag name, or null.
     */
    private static Element firstChild(Node parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Looks only at direct children, not deeper descendants, and compares names exactly, including
     * case. A null parent gives an empty list, which lets firstChild and texts accept null.
     */
    private static List<Element> children(Node parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name)) list.add((Element) nodes.item(i));
        }
        return list;
    }

    /**
     * Returns the trimmed text of each direct child with the given name, skipping blank ones.
     */
    private static List<String> texts(Node parent, String name) {
        List<String> list = new ArrayList<>();
        for (Element element : children(parent, name)) {
            String text = element.getTextContent().trim();
            if (text.length() > 0) list.add(text);
        }
        return list;
    }
}
