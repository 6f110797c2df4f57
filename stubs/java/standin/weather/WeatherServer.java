// Stand-in for the app maker's weather servers: the legacy XML web service, the weather REST API (ephemerides,
// weather alerts, stations, forecasts), the climatic averages files, the push service, the webcam API, the snow
// provider, the radar config JSON and plain files (radar tiles, images, video backgrounds). One process on
// 127.0.0.1, answering from a data folder (see DataFolder) and keeping what the app sends in memory.
package standin.weather;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes (the one place where they are listed). Paths marked * are not written in the app's code (their Retrofit
 * interface is missing): they are plain paths that the app's interface must use, or be aligned with.
 * <pre>
 * GET/POST /ws?method=...            legacy XML web service (remote config ws_base_url = base + "/ws")
 * POST /android-app.php              the same, as the older report form posts it (its host routed by a test)
 * GET  /api/ephemerides?lid=&amp;day=&amp;date=yyyy-MM-dd                     * EphemerideLocation, "day" days from date
 * GET  /api/alerts?lid=&amp;now=yyyy-MM-ddTHH:00:00&amp;maxEntries=          * [{"contents":[alerts not ended, by order]}]
 * GET  /api/stations                                               * [stations]
 * GET  /api/forecasts?lid=&amp;from=&amp;to=&amp;aggregation=&amp;source=&amp;fields=     * [{"forecasts":[records from..to]}]
 *      (all /api/ need "Authorization: Bearer &lt;weather token&gt;"; lid may also be the last path segment)
 * GET  /climatic/&lt;nomeFile&gt;___&lt;lid&gt;_stats.json   climatic averages file (no auth)
 * POST /push/v1/apps/subscriptions/alive, /push/v1/apps/notifications/event, /push/v1/apps/subscriptions/event
 *      (header x-api-key) push service
 * GET  /webcam/api/webcams/&lt;lid&gt;                                  * [webcams of a locality]
 * GET  /webcam/api/webcams/&lt;lid&gt;/nearby                           * [localities with webcams nearest to lid]
 * GET  /webcam/api/highlighted                                     * {"top","cities","snow","marine": [localities]}
 * GET  /webcam/api/provinces/&lt;province&gt;/localities                * [localities whose place has that pid/provincia]
 * POST /webcam/api/report                                          * a webcam report (form or JSON)
 *      (webcam token as "Authorization: Bearer", any header, or query token=)
 * GET  /snow/resorts/&lt;lid&gt;, /snow/regions/&lt;region&gt;                * snow provider reports (token as for webcams)
 * GET  /radar/v1/config.json, /radar/v2/config.json                radar config JSON (${base_url} = this server)
 * GET  /files/&lt;path&gt;                                              files (tiles, images, video backgrounds)
 * GET  /received/&lt;channel&gt;, /received                            what was received (see received()), requests()
 * </pre>
 */
public class WeatherServer {
    /** An answer: status, content type, body. */
    record Answer(int status, String type, byte[] body) {
    }

    public String weatherApiToken = "standin-weather-token";
    public String pushApiKey = "standin-push-key";
    public String webcamApiToken = "standin-webcam-token";
    public String snowProviderToken = "standin-snow-token";

    private final DataFolder data;
    private final LegacyWebService ws;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();

    public WeatherServer(File dataFolder) throws IOException {
        this(dataFolder, 0);
    }

    public WeatherServer(File dataFolder, int port) throws IOException {
        data = new DataFolder(dataFolder);
        ws = new LegacyWebService(this, data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-weather");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public WeatherServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** http://127.0.0.1:&lt;port&gt; */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---------------------------------------------------------------- what the app sent

    /** What was received on a channel: "meteoAlert", "preferiti", "sendMail" (legacy POST forms), "push/alive",
     * "push/notificationEvent", "push/subscriptionEvent" (JSON bodies), "webcam/report". */
    public synchronized List<JsonObject> received(String channel) {
        return new ArrayList<>(received.getOrDefault(channel, List.of()));
    }

    /** Every request so far, as "METHOD path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The meteo alerts a user (pid) has now. */
    public List<JsonObject> meteoAlerts(String pid) {
        return ws.alerts(pid);
    }

    /** The favourites last saved by a user (pid): "id,type;id,type;...". */
    public String favourites(String pid) {
        return ws.favourites(pid);
    }

    private synchronized void keep(String channel, JsonObject what) {
        received.computeIfAbsent(channel, c -> new ArrayList<>()).add(what);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            String query = ex.getRequestURI().getRawQuery();
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            }
            Map<String, String> q = form(query);
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean post = ex.getRequestMethod().equals("POST");
            if (post) {
                q.putAll(body(ex.getRequestHeaders().getFirst("Content-Type"), body));
            }
            a = route(ex, path, q, post, body);
        } catch (RuntimeException e) {
            a = json(500, "{\"error\":\"" + e + "\"}");
        }
        ex.getResponseHeaders().set("Content-Type", a.type());
        ex.sendResponseHeaders(a.status(), a.body().length == 0 ? -1 : a.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(a.body());
        }
    }

    private Answer route(HttpExchange ex, String path, Map<String, String> q, boolean post, byte[] body) {
        String[] seg = path.substring(1).split("/");
        switch (seg[0]) {
            case "ws":
            case "android-app.php":
                if (post) {
                    keep(String.valueOf(q.get("method")), toJson(q));
                    return ws.post(q);
                }
                return ws.get(q);
            case "api":
                if (!("Bearer " + weatherApiToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    return json(401, "{\"message\":\"Unauthorized\"}");
                }
                if (seg.length > 2 && seg[seg.length - 1].matches("\\d+")) {
                    q.putIfAbsent("lid", seg[seg.length - 1]);
                }
                return seg.length < 2 ? json(404, "[]") : weatherApi(seg[1], q);
            case "climatic":
                return seg.length < 2 ? json(404, "{}") : file("climatic/" + path.substring("/climatic/".length()));
            case "push":
                return push(ex, path, body);
            case "webcam":
                return tokenValid(ex, q, webcamApiToken) ? webcams(seg, q, post) : json(401, "{\"message\":\"Unauthorized\"}");
            case "snow":
                if (!tokenValid(ex, q, snowProviderToken)) {
                    return json(401, "{\"message\":\"Unauthorized\"}");
                }
                return seg.length == 3 && (seg[1].equals("resorts") || seg[1].equals("regions"))
                        ? file("snow/" + seg[1] + "/" + seg[2] + ".json") : json(404, "{}");
            case "radar": {
                Answer a = seg.length == 3 ? file("radar/" + seg[1] + ".json") : json(404, "{}");
                return a.status() != 200 ? a : json(200, new String(a.body(), StandardCharsets.UTF_8).replace("${base_url}", baseUrl()));
            }
            case "files":
                return file(path.substring(1));
            case "received":
                return json(200, new Gson().toJson(seg.length > 1 ? received(path.substring("/received/".length())) : requests()));
            default:
                return json(404, "{}");
        }
    }

    // ---------------------------------------------------------------- weather REST API

    private Answer weatherApi(String what, Map<String, String> q) {
        String lid = q.getOrDefault("lid", "");
        if (!what.equals("stations") && !lid.matches("\\d+")) {
            return json(400, "{\"message\":\"lid missing\"}");
        }
        switch (what) {
            case "ephemerides": {
                JsonElement loc = data.read("api/ephemerides/" + lid + ".json", null);
                if (loc == null) {
                    return json(404, "{}");
                }
                JsonObject o = loc.getAsJsonObject();
                String from = q.getOrDefault("date", "");
                int days = Integer.parseInt(q.getOrDefault("day", "1"));
                JsonArray picked = new JsonArray();
                sorted(o.getAsJsonArray("ephemerides"), "day").stream()
                        .filter(e -> isoDay(e, "day").compareTo(from) >= 0).limit(days).forEach(picked::add);
                o.add("ephemerides", picked);
                return json(200, o.toString());
            }
            case "alerts": {
                String now = q.getOrDefault("now", "");
                int max = Integer.parseInt(q.getOrDefault("maxEntries", "8"));
                JsonArray picked = new JsonArray();
                sorted(data.read("api/alerts/" + lid + ".json", new JsonArray()).getAsJsonArray(), "order").stream()
                        .filter(e -> !e.has("endsAt") || e.get("endsAt").getAsString().compareTo(now) >= 0)
                        .limit(max).forEach(picked::add);
                return json(200, wrap("contents", picked));
            }
            case "forecasts": {
                String from = q.getOrDefault("from", "");
                String to = q.getOrDefault("to", "\uffff");
                JsonElement list = data.read("api/forecasts/" + lid + "/" + q.get("source") + "." + q.get("aggregation") + ".json", null);
                if (list == null) {
                    return json(404, "[]");
                }
                JsonArray picked = new JsonArray();
                sorted(list.getAsJsonArray(), "timestamp")
                        .stream().filter(e -> {
                            String t = e.get("timestamp").getAsString();
                            return t.compareTo(from) >= 0 && t.compareTo(to) <= 0;
                        }).forEach(picked::add);
                return json(200, wrap("forecasts", picked));
            }
            case "stations":
                return json(200, data.read("api/stations.json", new JsonArray()).toString());
            default:
                return json(404, "{}");
        }
    }

    private static List<JsonObject> sorted(JsonArray a, String key) {
        List<JsonObject> l = new ArrayList<>();
        a.forEach(e -> l.add(e.getAsJsonObject()));
        l.sort(Comparator.comparing(e -> e.has(key) ? e.get(key).getAsString() : ""));
        return l;
    }

    /** yyyy-MM-dd of a day written yyyy-MM-dd... or dd/MM/yyyy. */
    private static String isoDay(JsonObject e, String key) {
        String d = e.has(key) ? e.get(key).getAsString() : "";
        return d.matches("\\d\\d/\\d\\d/\\d{4}.*") ? d.substring(6, 10) + "-" + d.substring(3, 5) + "-" + d.substring(0, 2) : d;
    }

    private static String wrap(String field, JsonArray items) {
        JsonObject o = new JsonObject();
        o.add(field, items);
        JsonArray a = new JsonArray();
        a.add(o);
        return a.toString();
    }

    // ---------------------------------------------------------------- push service

    private Answer push(HttpExchange ex, String path, byte[] body) {
        if (!pushApiKey.equals(ex.getRequestHeaders().getFirst("x-api-key"))) {
            return json(403, "{\"message\":\"Forbidden\"}");
        }
        String channel = path.endsWith("/apps/subscriptions/alive") ? "push/alive"
                : path.endsWith("/apps/notifications/event") ? "push/notificationEvent"
                : path.endsWith("/apps/subscriptions/event") ? "push/subscriptionEvent" : null;
        if (channel == null || !ex.getRequestMethod().equals("POST")) {
            return json(404, "{\"message\":\"Not found\"}");
        }
        JsonObject o;
        try {
            o = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return json(400, "{\"message\":\"Bad request\"}");
        }
        keep(channel, o);
        return json(200, "{\"success\":true}");
    }

    // ---------------------------------------------------------------- webcam API

    private Answer webcams(String[] seg, Map<String, String> q, boolean post) {
        String what = seg.length > 2 ? seg[2] : "";
        if (post && what.equals("report")) {
            keep("webcam/report", toJson(q));
            return json(200, "{\"success\":true}");
        }
        if (what.equals("webcams") && seg.length == 4) {
            JsonElement loc = data.read("webcams/" + seg[3] + ".json", null);
            return loc == null ? json(404, "[]") : json(200, loc.getAsJsonObject().get("webcams").toString());
        }
        if (what.equals("webcams") && seg.length == 5 && seg[4].equals("nearby")) {
            JsonElement here = data.read("places/" + seg[3] + ".json", null);
            if (here == null) {
                return json(404, "[]");
            }
            double lat = here.getAsJsonObject().get("lat").getAsDouble(), lon = here.getAsJsonObject().get("lon").getAsDouble();
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject loc : localities()) {
                JsonElement p = data.read("places/" + loc.get("lid").getAsString() + ".json", null);
                if (p != null && !loc.get("lid").getAsString().equals(seg[3])) {
                    double dLat = p.getAsJsonObject().get("lat").getAsDouble() - lat, dLon = p.getAsJsonObject().get("lon").getAsDouble() - lon;
                    loc.addProperty("distance", Math.sqrt(dLat * dLat + dLon * dLon));
                    near.add(loc);
                }
            }
            near.sort(Comparator.comparingDouble(l -> l.get("distance").getAsDouble()));
            JsonArray a = new JsonArray();
            near.stream().limit(10).forEach(l -> {
                l.remove("distance");
                a.add(l);
            });
            return json(200, a.toString());
        }
        if (what.equals("highlighted")) {
            JsonObject groups = data.read("webcams/highlighted.json", new JsonObject()).getAsJsonObject(), out = new JsonObject();
            for (String g : new String[]{"top", "cities", "snow", "marine"}) {
                JsonArray a = new JsonArray();
                if (groups.has(g)) {
                    groups.getAsJsonArray(g).forEach(lid -> {
                        JsonElement loc = data.read("webcams/" + lid.getAsString() + ".json", null);
                        if (loc != null) {
                            a.add(loc);
                        }
                    });
                }
                out.add(g, a);
            }
            return json(200, out.toString());
        }
        if (what.equals("provinces") && seg.length == 5) {
            JsonArray a = new JsonArray();
            for (JsonObject loc : localities()) {
                JsonElement p = data.read("places/" + loc.get("lid").getAsString() + ".json", null);
                if (p != null && (seg[3].equals(string(p, "pid")) || seg[3].equalsIgnoreCase(string(p, "provincia")))) {
                    a.add(loc);
                }
            }
            return json(200, a.toString());
        }
        return json(404, "{}");
    }

    private List<JsonObject> localities() {
        List<JsonObject> l = new ArrayList<>();
        File[] files = new File(data.root, "webcams").listFiles((d, n) -> n.matches("\\d+\\.json"));
        for (File f : files == null ? new File[0] : files) {
            l.add(data.read("webcams/" + f.getName(), null).getAsJsonObject());
        }
        l.sort(Comparator.comparing(o -> o.get("lid").getAsInt()));
        return l;
    }

    private static String string(JsonElement o, String key) {
        return o.getAsJsonObject().has(key) ? o.getAsJsonObject().get(key).getAsString() : null;
    }

    private static boolean tokenValid(HttpExchange ex, Map<String, String> q, String token) {
        if (token.equals(q.get("token"))) {
            return true;
        }
        for (List<String> values : ex.getRequestHeaders().values()) {
            for (String v : values) {
                if (v.equals(token) || v.equals("Bearer " + token)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- helpers

    /** A file of the data folder as it is (404 when missing). */
    Answer file(String relativePath) {
        File f = new File(data.root, relativePath);
        try {
            if (relativePath.contains("..") || !f.isFile()) {
                return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            String type = Files.probeContentType(f.toPath());
            return new Answer(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            return new Answer(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Answer json(int status, String body) {
        return new Answer(status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject toJson(Map<String, String> form) {
        return new Gson().toJsonTree(form).getAsJsonObject();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                m.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        return m;
    }

    /** UTF-8, or ISO-8859-1 where the bytes are no UTF-8 (Apache's UrlEncodedFormEntity encodes so by default). */
    private static String decode(String s) {
        String utf8 = URLDecoder.decode(s, StandardCharsets.UTF_8);
        return utf8.indexOf('\uFFFD') < 0 ? utf8 : URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
    }

    /** The fields of a urlencoded or multipart form body, or the members of a JSON object body. */
    private static Map<String, String> body(String contentType, byte[] body) {
        String ct = contentType == null ? "" : contentType;
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, String> m = new LinkedHashMap<>();
        if (ct.startsWith("multipart/form-data")) {
            String boundary = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (head > 0 && name.find() && name.start() < head) {
                    String value = part.substring(head + 4);
                    m.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
                }
            }
        } else if (ct.contains("json") || text.startsWith("{")) {
            try {
                JsonParser.parseString(text).getAsJsonObject().entrySet().forEach(e ->
                        m.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
            } catch (RuntimeException e) {
                // not JSON: no fields
            }
        } else {
            m.putAll(form(text));
        }
        return m;
    }

    // ---------------------------------------------------------------- remote config and start

    /** The remote-config properties the app reads (system property calterel.remoteconfig names the file), pointing
     * every service at this server; extra entries are added or override. */
    public Properties remoteConfig(Map<String, String> extra) {
        String base = baseUrl();
        Properties p = new Properties();
        p.setProperty("ws_base_url", base + "/ws");
        p.setProperty("weather_api_base_url", base + "/api/");
        p.setProperty("weather_api_token", weatherApiToken);
        p.setProperty("climatic_average_api_base_url", base + "/climatic/");
        p.setProperty("push_service_api_base_url", base + "/push/v1/");
        p.setProperty("push_service_api_key", pushApiKey);
        p.setProperty("push_service_enabled", "true");
        p.setProperty("webcam_api_url", base + "/webcam/api/");
        p.setProperty("webcam_api_token", webcamApiToken);
        p.setProperty("snow_provider_url", base + "/snow/");
        p.setProperty("snow_provider_token", snowProviderToken);
        p.setProperty("radar_v1_config_json_url", base + "/radar/v1/config.json");
        p.setProperty("radar_v2_config_json_url", base + "/radar/v2/config.json");
        p.setProperty("base_auth_radar_v2_enabled", "false");
        p.setProperty("interactive_air_quality_maps_check_url", base + "/files/air_quality/check.json");
        JsonObject video = new JsonObject();
        video.addProperty("base_url", base + "/files/video_bg/");
        video.add("simboli", data.read("video_bg.json", new JsonArray()));
        p.setProperty("video_background_config", video.toString());
        if (extra != null) {
            extra.forEach(p::setProperty);
        }
        return p;
    }

    /** Writes remoteConfig(extra) to file and returns it. */
    public File writeRemoteConfig(File file, Map<String, String> extra) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            remoteConfig(extra).store(os, "remote config of standin.weather.WeatherServer at " + baseUrl());
        }
        return file;
    }

    /** Writes remoteConfig(extra) to file and names it in the system property calterel.remoteconfig, which the app's
     * remote config reads. */
    public WeatherServer useAsRemoteConfig(File file, Map<String, String> extra) throws IOException {
        System.setProperty("calterel.remoteconfig", writeRemoteConfig(file, extra).getAbsolutePath());
        return this;
    }

    /** Arguments: data folder [port [remote-config file]]. Serves until the process is stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: WeatherServer <data folder> [port [remote-config properties file]]");
            System.exit(2);
        }
        WeatherServer s = new WeatherServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println("standin weather server on " + s.baseUrl() + " serving " + new File(args[0]).getAbsolutePath());
        s.remoteConfig(null).forEach((k, v) -> {
            if (k.toString().endsWith("url")) {
                System.out.println(k + " = " + v);
            }
        });
        if (args.length > 2) {
            System.out.println("remote config written to " + s.writeRemoteConfig(new File(args[2]), null).getAbsolutePath());
        }
    }
}
