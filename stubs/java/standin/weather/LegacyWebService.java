// Stand-in for the app maker's legacy XML web service (GET ?method=...&x=<signature>&v=...&lang=..., and the form
// POSTs meteoAlert / preferiti / sendMail), answering from the data folder and keeping what is posted in memory.
package standin.weather;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Root element of every answer is "calteRel"; see DataFolder for how records become elements. Element names not
 * written in the app's code (their handlers are missing), to align with them: "alert" (meteoAlert, attributes = the
 * posted form fields + id), "terremoto" (terremoti, filtered on attribute "magnitudo"), "video" (listVideos), "extra"
 * (listExtra), "notizia" (getNews, as in listNews). Errors: HTTP 4xx and &lt;calteRel return="0"&gt;&lt;errore&gt;. */
class LegacyWebService {
    private final WeatherServer server;
    private final DataFolder data;
    /** Meteo alerts per user (pid), by id: the data folder's alerts/&lt;pid&gt;.json, then what was posted. */
    private final Map<String, Map<String, JsonObject>> alerts = new LinkedHashMap<>();
    private final Map<String, String> favourites = new LinkedHashMap<>();
    private int nextAlertId = 1000;

    LegacyWebService(WeatherServer server, DataFolder data) {
        this.server = server;
        this.data = data;
    }

    // ---------------------------------------------------------------- GET

    WeatherServer.Answer get(Map<String, String> q) {
        String method = q.get("method");
        if (method == null) {
            return error(400, "method missing");
        }
        boolean older = olderSignatureValid(method, q.get("x"));
        if (!older && !signatureValid(method, q.get("x"))) {
            return error(403, "signature not valid");
        }
        // the older app generation (android-app.php) signs "<method>#AndroidApp#<DD>" and sends v or lang only
        // where its calls need them
        if (!older && (q.get("v") == null || q.get("lang") == null)) {
            return error(400, "v or lang missing");
        }
        switch (method) {
            case "situationAndForecast":
                return situationAndForecast(q.get("id"), q.get("type"), "1".equals(q.get("force_3h")));
            case "situation":
                return situations(q.get("id"), Set.of("situazione", "effemeridi", "vento", "mare", "acqua", "neve",
                        "descrizione", "lastUpdate", "adv", "targeting", "testi"));
            case "situationDaily":
                return situations(q.get("id"), Set.of("situazione", "giornaliere", "giornaliero", "lastUpdate", "testi"));
            case "listNews":
                return listNews();
            case "getNews":
                return list("news/items.json", "notizia", "id", q.get("id"), true);
            case "meteoAlert":
                return meteoAlerts(q.get("pid"));
            case "terremoti":
                return earthquakes(q.get("magmin"));
            case "graphData":
                return graphs(q.get("id"));
            case "trafficoPerStrada":
                return list("traffic.json", "row", "sigla", q.get("sigla"), false);
            case "trafficoTutteLeStrade":
                return list("traffic.json", "row", null, null, false);
            case "listImages":
                return list("images.json", "image", null, null, false);
            case "loadImage":
                return server.file("images/" + q.get("type") + ".png");
            case "listVideos":
                return list("videos.json", "video", null, null, false);
            case "listExtra":
                return list("extras.json", "extra", null, null, false);
            case "loadPlus":
                return server.file("extras/" + q.get("index") + ".html");
            case "nearbyLocationsForCoords":
                return nearby(q.get("lat"), q.get("lon"));
            case "getDB":
                return "localita".equals(q.get("table")) && "sql".equals(q.get("format"))
                        ? server.file("db/localita.sql") : error(404, "table not found");
            default:
                return error(400, "unknown method " + method);
        }
    }

    /** x = MD5("&lt;method&gt;-mobileApp-&lt;DD&gt;") with DD the day of month (two digits) of the caller; the day of
     * five minutes ago is taken too, so a request sent just before midnight passes. */
    static boolean signatureValid(String method, String x) {
        for (long back : new long[]{0, 5 * 60 * 1000}) {
            GregorianCalendar day = new GregorianCalendar();
            day.setTimeInMillis(System.currentTimeMillis() - back);
            if (md5(String.format("%s-mobileApp-%02d", method, day.get(Calendar.DAY_OF_MONTH))).equals(x)) {
                return true;
            }
        }
        return false;
    }

    /** The older generation's signature: x = MD5("&lt;method&gt;#AndroidApp#&lt;DD&gt;"), days as for signatureValid. */
    static boolean olderSignatureValid(String method, String x) {
        for (long back : new long[]{0, 5 * 60 * 1000}) {
            GregorianCalendar day = new GregorianCalendar();
            day.setTimeInMillis(System.currentTimeMillis() - back);
            if (md5(String.format("%s#AndroidApp#%02d", method, day.get(Calendar.DAY_OF_MONTH))).equals(x)) {
                return true;
            }
        }
        return false;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject place(String id) {
        JsonElement p = id == null || !id.matches("-?\\d+") ? null : data.read("places/" + id + ".json", null);
        return p == null ? null : p.getAsJsonObject().deepCopy();
    }

    /** type 8 answers the place's webcams, type 9 its reports (both with the texts), any other type its whole
     * forecast; force_3h=1 keeps
     * only the rows of every third hour. */
    private WeatherServer.Answer situationAndForecast(String id, String type, boolean force3h) {
        JsonObject place = place(id);
        if (place == null) {
            return error(404, "localita non trovata");
        }
        for (String name : new ArrayList<>(place.keySet())) {
            JsonElement v = place.get(name);
            // the symbol texts ("testi") go with every type: the older app describes report symbols with them
            boolean keep = v.isJsonPrimitive() || name.equals("testi")
                    || ("8".equals(type) ? name.equals("webcam") : "9".equals(type) ? name.equals("segnalazione")
                    : !name.equals("webcam") && !name.equals("segnalazione"));
            if (!keep) {
                place.remove(name);
            }
        }
        if (force3h && place.has("previsione")) {
            for (JsonElement day : place.getAsJsonArray("previsione")) {
                JsonArray rows = day.getAsJsonObject().getAsJsonArray("riga");
                for (int i = rows.size() - 1; i >= 0; i--) {
                    JsonElement ora = rows.get(i).getAsJsonObject().get("ora");
                    String h = ora == null ? "" : ora.getAsString().replaceAll("[^0-9].*", "");
                    if (!h.isEmpty() && Integer.parseInt(h) % 3 != 0) {
                        rows.remove(i);
                    }
                }
            }
        }
        return xml(200, localDate(), "localita", List.of(place));
    }

    /** The root of a forecast answer: the local date and time of the answer ("dd/MM/yyyy HH:mm"). */
    private static JsonObject localDate() {
        JsonObject root = new JsonObject();
        root.addProperty("localDate", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
        return root;
    }

    /** Several places (id=a,b,c), each with only the given children; unknown ids are left out. */
    private WeatherServer.Answer situations(String ids, Set<String> children) {
        List<JsonObject> places = new ArrayList<>();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            JsonObject place = place(id.trim());
            if (place != null) {
                place.keySet().removeIf(k -> !place.get(k).isJsonPrimitive() && !children.contains(k));
                places.add(place);
            }
        }
        return xml(200, localDate(), "localita", places);
    }

    /** The places of the data folder that have coordinates, nearest to lat/lon first (at most ten): "localita"
     * elements with the place's plain attributes and its lid as "id". */
    private WeatherServer.Answer nearby(String lat, String lon) {
        double la, lo;
        try {
            la = Double.parseDouble(lat);
            lo = Double.parseDouble(lon);
        } catch (NullPointerException | NumberFormatException e) {
            return error(400, "lat or lon missing");
        }
        File[] files = new File(data.root, "places").listFiles((d, n) -> n.matches("-?\\d+\\.json"));
        List<JsonObject> found = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) {
            JsonObject p = data.read("places/" + f.getName(), new JsonObject()).getAsJsonObject();
            if (p.has("lid") && p.has("lat") && p.has("lon")) {
                JsonObject loc = new JsonObject();
                p.entrySet().stream().filter(e -> e.getValue().isJsonPrimitive()).forEach(e -> loc.add(e.getKey(), e.getValue()));
                loc.addProperty("id", p.get("lid").getAsString());
                found.add(loc);
            }
        }
        found.sort(Comparator.comparingDouble(l -> Math.hypot(l.get("lat").getAsDouble() - la, l.get("lon").getAsDouble() - lo)));
        return xml(200, null, "localita", found.subList(0, Math.min(10, found.size())));
    }

    private WeatherServer.Answer listNews() {
        JsonArray items = data.read("news/items.json", new JsonArray()).getAsJsonArray();
        List<JsonObject> categories = new ArrayList<>();
        for (JsonElement c : data.read("news/categories.json", new JsonArray()).getAsJsonArray()) {
            JsonObject cat = c.getAsJsonObject().deepCopy();
            JsonArray news = new JsonArray();
            for (JsonElement n : items) {
                if (n.getAsJsonObject().get("categoria").getAsString().equals(cat.get("id").getAsString())) {
                    news.add(n);
                }
            }
            cat.add("notizia", news);
            categories.add(cat);
        }
        return xml(200, null, "categoria", categories);
    }

    /** The records of a list file as elements, those whose key equals value when a key is given (404 when one is
     * asked for and none has it). */
    private WeatherServer.Answer list(String file, String element, String key, String value, boolean one) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.read(file, new JsonArray()).getAsJsonArray()) {
            JsonElement v = e.getAsJsonObject().get(key == null ? "" : key);
            if (key == null || v != null && v.getAsString().equals(value)) {
                found.add(e.getAsJsonObject());
            }
        }
        return one && found.isEmpty() ? error(404, element + " non trovato") : xml(200, null, element, found);
    }

    private WeatherServer.Answer earthquakes(String magmin) {
        double min = magmin == null ? 0 : Double.parseDouble(magmin);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.read("earthquakes.json", new JsonArray()).getAsJsonArray()) {
            JsonElement m = e.getAsJsonObject().get("magnitudo");
            if (m != null && Double.parseDouble(m.getAsString().replace(',', '.')) >= min) {
                found.add(e.getAsJsonObject());
            }
        }
        return xml(200, null, "terremoto", found);
    }

    private WeatherServer.Answer graphs(String id) {
        JsonElement g = id == null || !id.matches("\\d+") ? null : data.read("graphs/" + id + ".json", null);
        return g == null ? error(404, "grafici non trovati") : xml(200, null, "grafici", List.of(g.getAsJsonObject()));
    }

    private synchronized Map<String, JsonObject> alertsOf(String pid) {
        return alerts.computeIfAbsent(pid, p -> {
            Map<String, JsonObject> m = new LinkedHashMap<>();
            for (JsonElement e : data.read("alerts/" + p + ".json", new JsonArray()).getAsJsonArray()) {
                m.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
            }
            return m;
        });
    }

    private synchronized WeatherServer.Answer meteoAlerts(String pid) {
        return pid == null ? error(400, "pid missing") : xml(200, null, "alert", new ArrayList<>(alertsOf(pid).values()));
    }

    // ---------------------------------------------------------------- POST

    synchronized WeatherServer.Answer post(Map<String, String> form) {
        String method = String.valueOf(form.get("method"));
        String pid = form.get("pid");
        switch (method) {
            case "meteoAlert": {
                String op = String.valueOf(form.get("op"));
                if (pid == null) {
                    return result(op, "0");
                }
                Map<String, JsonObject> mine = alertsOf(pid);
                if (op.equals("del")) {
                    return result(op, mine.remove(String.valueOf(form.get("id"))) != null ? "1" : "0");
                }
                if (!op.equals("add") && !op.equals("edit")) {
                    return result(op, "0");
                }
                String id = op.equals("add") ? String.valueOf(nextAlertId++) : form.get("id");
                if (id == null || op.equals("edit") && !mine.containsKey(id)) {
                    return result(op, "0");
                }
                JsonObject alert = new JsonObject();
                alert.addProperty("id", id);
                form.forEach((k, v) -> {
                    if (!Set.of("method", "op", "pid", "app", "id").contains(k)) {
                        alert.addProperty(k, v);
                    }
                });
                mine.put(id, alert);
                JsonObject root = new JsonObject();
                root.addProperty("op", op);
                root.addProperty("return", "1");
                return xml(200, root, "alert", List.of(alert));
            }
            case "preferiti":
                if (pid == null || form.get("id") == null) {
                    return result(method, "0");
                }
                favourites.put(pid, form.get("id"));
                return result(method, "1");
            case "sendMail":
                return result(method, form.get("text") != null && form.get("from") != null ? "1" : "0");
            case "sendSegnalazione":
                // the older app's weather report (multipart form): answered with a plain text line, shown to the user
                return new WeatherServer.Answer(form.get("nome") != null && form.get("email") != null ? 200 : 400,
                        "text/plain; charset=UTF-8", (form.get("nome") != null && form.get("email") != null
                        ? "Segnalazione ricevuta" : "Segnalazione non valida").getBytes(StandardCharsets.UTF_8));
            default:
                return error(400, "unknown method " + method);
        }
    }

    synchronized List<JsonObject> alerts(String pid) {
        return new ArrayList<>(alertsOf(pid).values());
    }

    synchronized String favourites(String pid) {
        return favourites.get(pid);
    }

    // ---------------------------------------------------------------- XML

    private static WeatherServer.Answer result(String op, String value) {
        JsonObject root = new JsonObject();
        root.addProperty("op", op);
        root.addProperty("return", value);
        return xml(200, root, null, List.of());
    }

    static WeatherServer.Answer error(int status, String message) {
        JsonObject root = new JsonObject();
        root.addProperty("return", "0");
        root.add("errore", DataFolder.attributes(null, message));
        return xml(status, root, null, List.of());
    }

    private static WeatherServer.Answer xml(int status, JsonObject root, String element, List<JsonObject> items) {
        JsonObject r = root == null ? new JsonObject() : root.deepCopy();
        if (element != null) {
            JsonArray a = new JsonArray();
            items.forEach(a::add);
            r.add(element, a);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        element(sb, "calteRel", r);
        return new WeatherServer.Answer(status, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void element(StringBuilder sb, String name, JsonObject el) {
        sb.append('<').append(name);
        String text = null;
        boolean children = false;
        for (Map.Entry<String, JsonElement> e : el.entrySet()) {
            if (e.getKey().equals("#text")) {
                text = e.getValue().getAsString();
            } else if (e.getValue().isJsonPrimitive()) {
                sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue().getAsString())).append('"');
            } else {
                children = true;
            }
        }
        if (text == null && !children) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (text != null) {
            sb.append(escape(text));
        }
        for (Map.Entry<String, JsonElement> e : el.entrySet()) {
            if (e.getValue().isJsonObject()) {
                element(sb, e.getKey(), e.getValue().getAsJsonObject());
            } else if (e.getValue().isJsonArray()) {
                for (JsonElement item : e.getValue().getAsJsonArray()) {
                    element(sb, e.getKey(), item.isJsonObject() ? item.getAsJsonObject()
                            : DataFolder.attributes(null, item.getAsString()));
                }
            }
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
