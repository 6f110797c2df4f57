// Stand-in ad server for the ghost-over ads (com.calrolin.ghostover): the gomap address a ghost-over ad tag asks for,
// and the .ghostover media files the gomaps name. A tag is answered "no ad" (404) unless a campaign was given for its
// "slot" parameter; then it gets the gomap of that campaign's portrait clip, whose media file (a base64 JSON header, then
// each PNG frame after a boundary and its length) is made from the campaign's frames. Every request (path and query)
// is recorded. It binds 127.0.0.1 on an ephemeral port and keeps everything in memory.
package standin.ghostover;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GhostOverAdServer {

    private static final String FRAME_BOUNDARY = "--ghostover-frame--";
    private static final String AUDIO_BOUNDARY = "--ghostover-audio--";

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();

    private GhostOverAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GhostOverAdServer start() throws IOException {
        return new GhostOverAdServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String pathAndQuery) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
    }

    /** Every request path with its raw query, in the order they came. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** From now on the tags of this slot get a portrait clip of these PNG frames, shown fps frames a second. */
    public void campaign(String slot, int fps, byte[]... pngFrames) {
        ByteBuffer size = ByteBuffer.wrap(pngFrames[0], 16, 8); // the IHDR's width and height
        String header = "{\"version\":\"1.0\",\"boundary_frame\":\"" + FRAME_BOUNDARY + "\",\"boundary_audio\":\""
                + AUDIO_BOUNDARY + "\",\"frame_width\":" + size.getInt() + ",\"frame_height\":" + size.getInt()
                + ",\"number_of_frames\":" + pngFrames.length + ",\"fps\":" + fps + ",\"orientation\":\"portrait\""
                + ",\"duration\":" + (pngFrames.length * 1000 / fps) + ",\"has_audio\":false}";
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(Base64.getEncoder().encode(header.getBytes(StandardCharsets.UTF_8)));
        file.writeBytes(";".getBytes(StandardCharsets.US_ASCII));
        for (byte[] frame : pngFrames) {
            file.writeBytes((FRAME_BOUNDARY + frame.length + ";").getBytes(StandardCharsets.US_ASCII));
            file.writeBytes(frame);
        }
        media.put(slot, file.toByteArray());
    }

    private String gomap(String slot) {
        String mediaUrl = url("/media/" + slot + ".ghostover");
        return "{\"ghostover\":{\"version\":\"1.0\",\"show_mute_button\":true,\"is_initially_muted\":false,"
                + "\"pause_on_unsupported_rotation\":false,\"pause_on_unsupported_rotation_timeout_in_secs\":0,"
                + "\"prefetching_waiting_time_before_failure\":10,\"supported_orientations\":[\"portrait\"],"
                + "\"media_files\":{\"portrait\":{\"content_url\":\"" + mediaUrl + "\",\"md5\":\"" + md5(media.get(slot))
                + "\"}}}}";
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        String slot = path.startsWith("/media/") ? path.substring(7).replace(".ghostover", "") : parameter(query, "slot");
        byte[] body;
        int status = 200;
        if (slot == null || !media.containsKey(slot)) {
            status = 404;
            body = "no ad".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
        } else if (path.startsWith("/media/")) {
            body = media.get(slot);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            body = gomap(slot).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
