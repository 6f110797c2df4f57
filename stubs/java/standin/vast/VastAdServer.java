// Stand-in ad server for the VAST players (com.peltevel OIS, com.calterio MTK): serves VAST
// documents built from the request parameters, a media file, and records every tracking URL hit.
// It binds 127.0.0.1 on an ephemeral port and keeps everything in memory.
package standin.vast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paths:
 * <ul>
 * <li>/vast?type=inline|wrapper|empty|nomedia|badxml&amp;ad=ID&amp;duration=SECONDS&amp;depth=N:
 * inline is one InLine linear ad with a video/mp4 media file, impression, error, click and
 * tracking URLs; wrapper is N Wrapper hops (default 1), each with its own impression and start
 * tracker, ending in the inline ad; empty is a VAST without Ad; nomedia is the inline ad with
 * only a video/x-flv media file; badxml is not XML.</li>
 * <li>/ads?p=PUBLISHER&amp;pl=PLACEMENT&amp;sz=WxH&amp;...: an ad tag as an app's preroll asks for it: the inline ad
 * of that placement (its id is the placement).</li>
 * <li>/media/NAME.mp4?bytes=N: the video file (N bytes, default 2048).</li>
 * <li>/track?event=EVENT&amp;ad=ID[&amp;hop=N]: a tracking pixel; every hit is recorded.</li>
 * <li>/click?ad=ID: the landing page.</li>
 * </ul>
 */
public class VastAdServer {

    static final String[] EVENTS = { "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
            "pause", "resume", "mute", "unmute", "fullscreen", "skip", "close" };

    private final HttpServer server;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private VastAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static VastAdServer start() throws IOException {
        return new VastAdServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String pathAndQuery) {
        return base() + pathAndQuery;
    }

    /**
     * The query parameters of every /track hit, in the order they came.
     */
    public List<Map<String, String>> trackingHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /**
     * The events of the /track hits, in the order they came.
     */
    public List<String> trackedEvents() {
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : trackingHits()) events.add(hit.get("event"));
        return events;
    }

    /**
     * Every request path with its query, in the order they came.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, String> params = parse(query);
        try {
            if (path.equals("/vast")) {
                String type = params.getOrDefault("type", "inline");
                String ad = params.getOrDefault("ad", "ad1");
                int duration = Integer.parseInt(params.getOrDefault("duration", "30"));
                if (type.equals("badxml")) {
                    send(exchange, 200, "text/plain", "this is no VAST <Ad".getBytes(StandardCharsets.UTF_8));
                } else if (type.equals("empty")) {
                    send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"2.0\"></VAST>".getBytes(StandardCharsets.UTF_8));
                } else if (type.equals("wrapper")) {
                    int depth = Integer.parseInt(params.getOrDefault("depth", "1"));
                    String next = depth > 1 ? "/vast?type=wrapper&depth=" + (depth - 1) + "&ad=" + ad + "&duration=" + duration
                            : "/vast?type=inline&ad=" + ad + "&duration=" + duration;
                    send(exchange, 200, "application/xml", wrapper(ad, depth, url(next)).getBytes(StandardCharsets.UTF_8));
                } else if (type.equals("inline") || type.equals("nomedia")) {
                    send(exchange, 200, "application/xml", inline(ad, duration, type.equals("nomedia")).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, "text/plain", ("unknown type " + type).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/ads")) {
                send(exchange, 200, "application/xml", inline(params.getOrDefault("pl", "ad1"), 30, false).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/") && path.endsWith(".mp4")) {
                send(exchange, 200, "video/mp4", media(Integer.parseInt(params.getOrDefault("bytes", "2048"))));
            } else if (path.equals("/track")) {
                hits.add(params);
                send(exchange, 200, "image/gif", new byte[] { 'G', 'I', 'F', '8', '9', 'a' });
            } else if (path.equals("/click")) {
                send(exchange, 200, "text/html", ("<html><body>landing " + params.get("ad") + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (NumberFormatException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String track(String ad, String event, String hop) {
        return "<![CDATA[" + url("/track?event=" + event + "&ad=" + ad + (hop == null ? "" : "&hop=" + hop)) + "]]>";
    }

    private String inline(String ad, int duration, boolean noMedia) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\">\n<Ad id=\"").append(ad).append("\">\n<InLine>\n");
        sb.append("<AdSystem>standin</AdSystem>\n<AdTitle>").append(ad).append("</AdTitle>\n");
        sb.append("<Error>").append(track(ad, "error", null)).append("</Error>\n");
        sb.append("<Impression>").append(track(ad, "impression", null)).append("</Impression>\n");
        sb.append("<Creatives>\n<Creative sequence=\"1\">\n<Linear>\n");
        sb.append(String.format("<Duration>%02d:%02d:%02d</Duration>\n", duration / 3600, duration / 60 % 60, duration % 60));
        sb.append("<TrackingEvents>\n");
        for (String event : EVENTS) {
            sb.append("<Tracking event=\"").append(event).append("\">").append(track(ad, event, null)).append("</Tracking>\n");
        }
        sb.append("</TrackingEvents>\n<VideoClicks>\n");
        sb.append("<ClickThrough><![CDATA[").append(url("/click?ad=" + ad)).append("]]></ClickThrough>\n");
        sb.append("<ClickTracking>").append(track(ad, "click", null)).append("</ClickTracking>\n");
        sb.append("</VideoClicks>\n<MediaFiles>\n");
        if (noMedia) {
            sb.append("<MediaFile delivery=\"progressive\" type=\"video/x-flv\" width=\"640\" height=\"360\"><![CDATA[")
                    .append(url("/media/" + ad + ".flv")).append("]]></MediaFile>\n");
        } else {
            sb.append("<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\"><![CDATA[")
                    .append(url("/media/" + ad + ".mp4")).append("]]></MediaFile>\n");
        }
        sb.append("</MediaFiles>\n</Linear>\n</Creative>\n</Creatives>\n</InLine>\n</Ad>\n</VAST>\n");
        return sb.toString();
    }

    private String wrapper(String ad, int depth, String next) {
        String hop = "wrapper" + depth;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\">\n<Ad id=\"" + ad + "-" + hop + "\">\n<Wrapper>\n"
                + "<AdSystem>standin</AdSystem>\n"
                + "<VASTAdTagURI><![CDATA[" + next + "]]></VASTAdTagURI>\n"
                + "<Error>" + track(ad, "error", hop) + "</Error>\n"
                + "<Impression>" + track(ad, "impression", hop) + "</Impression>\n"
                + "<Creatives>\n<Creative>\n<Linear>\n<TrackingEvents>\n"
                + "<Tracking event=\"start\">" + track(ad, "start", hop) + "</Tracking>\n"
                + "</TrackingEvents>\n</Linear>\n</Creative>\n</Creatives>\n</Wrapper>\n</Ad>\n</VAST>\n";
    }

    /**
     * An MP4 "ftyp" box followed by zero bytes, n bytes in all.
     */
    private static byte[] media(int n) {
        // Every /media/NAME.mp4 gets these same bytes, whatever NAME is. After the ftyp box there
        // are only zeros and no moov box, so unlike a real MP4 creative the file cannot be decoded
        // or played for the Duration that the VAST declares.
        byte[] data = new byte[Math.max(n, 24)];
        byte[] head = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
        System.arraycopy(head, 0, data, 0, head.length);
        return data;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
