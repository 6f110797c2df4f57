/*
 * load polls the WebView's shadow for its last loaded URL, fetches that HTML over HTTP and parses
 * two kinds of message from it. Load messages are the objects of the JSON array in the script tag
 * with id bridge-messages. Click messages are the values of data-bridge-message attributes. post
 * calls postMessage by reflection on the interface registered as ReactNativeWebView and then idles
 * the main looper. settle and waitFor are timed loops that idle the looper, so work posted from
 * other threads can run.
 */
package tv.melsadex.sdk.internal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the WebView's part for a bridge widget under Robolectric, where no page runs: waits for the widget's URL,
 * fetches that page from the stand-in server and posts the page's messages to the registered JS interface.
 */
public final class BridgeTestPage {
    /**
     * Held as Object and called by reflection, so this helper does not depend on the interface's
     * class.
     */
    private final Object bridge;
    public final String url;
    public final List<String> loadMessages = new ArrayList<>();
    public final List<String> clickMessages = new ArrayList<>();

    private BridgeTestPage(Object bridge, String url, String html) {
        this.bridge = bridge;
        this.url = url;
        // The non-greedy DOTALL match takes the array body between the brackets, across lines, up
        // to the first "]</script>".
        Matcher m = Pattern.compile("id=\"bridge-messages\">\\[(.*?)]</script>", Pattern.DOTALL).matcher(html);
        // An empty array, or no such tag, leaves loadMessages empty.
        if (m.find() && !m.group(1).isEmpty()) {
            // Top-level messages are objects separated by "},{" at depth 0.
            String all = m.group(1);
            int depth = 0, start = 0;
            for (int i = 0; i < all.length(); i++) {
                char c = all.charAt(i);
                if (c == '{') depth++;
                // Example: for {"a":{"b":1}},{"c":2} the depth runs 1, 2, 1, 0, so the first
                // object ends at its closing brace. start = i + 2 then skips the comma before the
                // next object.
                if (c == '}' && --depth == 0) {
                    loadMessages.add(all.substring(start, i + 1));
                    start = i + 2;
                }
            }
        }
        // The value sits in single quotes. The entities are decoded with &amp; last, so a literal
        // "&amp;lt;" becomes "&lt;" and not "<".
        Matcher c = Pattern.compile("data-bridge-message='([^']*)'").matcher(html);
        while (c.find()) {
            clickMessages.add(c.group(1).replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
    }

    /** Waits (idling the main looper) until [webView] loads a URL, then fetches that page. */
    public static BridgeTestPage load(WebView webView) throws Exception {
        String url = null;
        // At most 250 tries with 20 ms sleeps, about 5 s plus idle time, before giving up.
        for (int i = 0; i < 250 && url == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(webView).getLastLoadedUrl();
            if (url == null) Thread.sleep(20);
        }
        if (url == null) throw new AssertionError("the widget loaded no URL");
        Object bridge = shadowOf(webView).getJavascriptInterface("ReactNativeWebView");
        return new BridgeTestPage(bridge, url, get(url));
    }

    /** Posts every message the page posts when it loads. */
    public void postLoadMessages() throws Exception {
        for (String message : loadMessages) post(message);
    }

    public void post(String message) throws Exception {
        // Invokes postMessage(String) as the page's script would; the idle afterwards runs
        // whatever that call posted to the main thread.
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper for [ms], so work posted back from other threads runs. */
    public static void settle(long ms) throws InterruptedException {
        // A wall-clock deadline, idling every 10 ms, so callbacks posted from background threads
        // get run in between.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Idles the main looper until [done] holds, for at most 10 s. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Returns quietly on timeout; the caller's assertions then report the failure.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A plain GET whose whole body is read as UTF-8; disconnect runs in finally even if the read
     * throws.
     */
    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
