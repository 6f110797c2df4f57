// Stand-in (test and run support): writes the data folder that standin.weather.WeatherServer serves, in place of
// the app maker's weather back end databases. Every file is plain JSON (or the raw bytes of a served file).
// Legacy web service records are "XML-shaped" JSON: a JSON object is one element, its plain members are the
// element's attributes, "#text" is its text, object members are child elements and array members repeated ones.
package standin.weather;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Fills a data folder. Layout: places/&lt;lid&gt;.json (legacy "localita" with its children), graphs/&lt;lid&gt;.json,
 * news/{categories,items}.json, videos.json, extras.json + extras/&lt;id&gt;.html, earthquakes.json, images.json +
 * images/&lt;type&gt;.png, traffic.json, alerts/&lt;pid&gt;.json, db/localita.sql; api/ephemerides/&lt;lid&gt;.json,
 * api/forecasts/&lt;lid&gt;/&lt;source&gt;.&lt;aggregation&gt;.json, api/alerts/&lt;lid&gt;.json, api/stations.json; climatic/&lt;file&gt;;
 * webcams/&lt;lid&gt;.json, webcams/highlighted.json; snow/{resorts,regions}/&lt;id&gt;.json; radar/v{1,2}.json; video_bg.json;
 * files/... (served as they are: tiles, images, videos).
 */
public class DataFolder {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public final File root;

    public DataFolder(File root) {
        this.root = root;
        root.mkdirs();
    }

    /** A place (legacy "localita" element). Call save() after filling it. */
    public class Place {
        final JsonObject el;

        Place(JsonObject el) {
            this.el = el;
        }

        /** Any attribute of "localita": pid, rid, nid (province, region, nation ids), provincia, regione, ... */
        public Place set(String attribute, Object value) {
            el.addProperty(attribute, String.valueOf(value));
            return this;
        }

        /** Current values ("situazione"): flag, simbolo, temperatura, temperaturaF, ... */
        public Place situation(Map<String, ?> values) {
            return element("situazione", values);
        }

        /** One single-element child: effemeridi, vento, mare, acqua, neve, adv, ... */
        public Place element(String name, Map<String, ?> values) {
            el.add(name, attributes(values, null));
            return this;
        }

        public Place description(String text) {
            el.add("descrizione", attributes(null, text));
            return this;
        }

        public Place lastUpdate(String text) {
            el.add("lastUpdate", attributes(null, text));
            return this;
        }

        /** One forecast row ("riga") of the day index day (0 = today): ora, simbolo, temperatura, wind, ... */
        public Place hour(int day, Map<String, ?> row) {
            JsonArray days = array(el, "previsione");
            while (days.size() <= day) {
                JsonObject d = new JsonObject();
                d.addProperty("day", String.valueOf(days.size()));
                d.add("riga", new JsonArray());
                days.add(d);
            }
            days.get(day).getAsJsonObject().getAsJsonArray("riga").add(attributes(row, null));
            return this;
        }

        /** One sea row ("marine"/"giorno"/"riga") of the day index day (0 = now): ora, descrizione, sea_ico,
         * altezza_onda, ... */
        public Place marine(int day, Map<String, ?> row) {
            if (!el.has("marine")) {
                el.add("marine", new JsonObject());
            }
            JsonArray days = array(el.getAsJsonObject("marine"), "giorno");
            while (days.size() <= day) {
                JsonObject d = new JsonObject();
                d.add("riga", new JsonArray());
                days.add(d);
            }
            days.get(day).getAsJsonObject().getAsJsonArray("riga").add(attributes(row, null));
            return this;
        }

        /** One day of the daily forecast ("giornaliere"/"giorno"): data dd/MM/yyyy, min, max, simbolo, flag, ... */
        public Place day(Map<String, ?> values) {
            if (!el.has("giornaliere")) {
                JsonObject g = new JsonObject();
                g.add("giorno", new JsonArray());
                el.add("giornaliere", g);
            }
            el.getAsJsonObject("giornaliere").getAsJsonArray("giorno").add(attributes(values, null));
            return this;
        }

        /** A repeated child: giornaliero, casello, tratto, webcam (type 8), segnalazione (type 9), ... */
        public Place add(String name, Map<String, ?> values) {
            array(el, name).add(attributes(values, null));
            return this;
        }

        /** A text of "testi": kind "simbolo" or "flag", its id and its description. */
        public Place text(String kind, String id, String text) {
            if (!el.has("testi")) {
                el.add("testi", new JsonObject());
            }
            JsonObject t = new JsonObject();
            t.addProperty("id", id);
            t.addProperty("#text", text);
            array(el.getAsJsonObject("testi"), kind).add(t);
            return this;
        }

        /** An ad targeting parameter ("targeting"/"param nome valore"). */
        public Place targeting(String name, String value) {
            if (!el.has("targeting")) {
                el.add("targeting", new JsonObject());
            }
            JsonObject p = new JsonObject();
            p.addProperty("nome", name);
            p.addProperty("valore", value);
            array(el.getAsJsonObject("targeting"), "param").add(p);
            return this;
        }

        public DataFolder save() {
            write("places/" + el.get("lid").getAsString() + ".json", el);
            return DataFolder.this;
        }
    }

    /** A new place (replacing any saved one) with its id, name, type (0 city, 1 beach, ...) and position. */
    public Place place(int lid, String name, int type, double lat, double lon) {
        JsonObject el = new JsonObject();
        el.addProperty("lid", String.valueOf(lid));
        el.addProperty("nome", name);
        el.addProperty("type", String.valueOf(type));
        el.addProperty("lat", String.valueOf(lat));
        el.addProperty("lon", String.valueOf(lon));
        return new Place(el);
    }

    /** A chart of graphData for a place: chart id (temperatura, tempo, vento, umidita, pressione), its sectors
     * (each with id, nome, min, max, totprec, ... and "dati" = the CSV values). */
    public DataFolder graph(int lid, String chartId, String name, String description, Iterable<Map<String, ?>> sectors) {
        JsonObject grafici = read("graphs/" + lid + ".json", new JsonObject()).getAsJsonObject();
        grafici.addProperty("giorno", "tutti");
        JsonObject grafico = attributes(Map.of("id", chartId, "nome", name, "descri", description), null);
        for (Map<String, ?> sector : sectors) {
            JsonObject s = new JsonObject();
            for (Map.Entry<String, ?> e : sector.entrySet()) {
                if (e.getKey().equals("dati")) {
                    s.add("dati", attributes(null, String.valueOf(e.getValue())));
                } else {
                    s.addProperty(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            array(grafico, "settore").add(s);
        }
        array(grafici, "grafico").add(grafico);
        return write("graphs/" + lid + ".json", grafici);
    }

    public DataFolder newsCategory(String id, String name, boolean visible) {
        return append("news/categories.json", attributes(Map.of("id", id, "nome", name, "visibile", visible ? "1" : "0"), null));
    }

    /** A news item ("notizia": id, timestamp, infodata, img, url, shareurl, ...) of a category, with its text. */
    public DataFolder news(String categoryId, Map<String, ?> attributes, String text) {
        JsonObject n = attributes(attributes, text);
        n.addProperty("categoria", categoryId);
        return append("news/items.json", n);
    }

    /** A video of listVideos ("video": id, url, date, titolo, ...). */
    public DataFolder video(Map<String, ?> attributes) {
        return append("videos.json", attributes(attributes, null));
    }

    /** An extra of listExtra ("extra": id, titolo, ...) and the page that loadPlus&index=id answers. */
    public DataFolder extra(Map<String, ?> attributes, String html) {
        file("extras/" + attributes.get("id") + ".html", html.getBytes(StandardCharsets.UTF_8));
        return append("extras.json", attributes(attributes, null));
    }

    /** An earthquake ("terremoto": magnitudo, data, luogo, lat, lon, profondita, ...); terremoti&magmin filters on magnitudo. */
    public DataFolder earthquake(Map<String, ?> attributes) {
        return append("earthquakes.json", attributes(attributes, null));
    }

    /** An image of listImages ("image": menu satellite|radar, live, type, ... and its title); loadImage&type=type serves png. */
    public DataFolder image(String menu, boolean live, String type, String title, byte[] png) {
        if (png != null) {
            file("images/" + type + ".png", png);
        }
        return append("images.json", attributes(Map.of("menu", menu, "live", String.valueOf(live), "type", type), title));
    }

    /** A traffic row ("row sigla" with image, time, timeAgo, title, description children). */
    public DataFolder traffic(String sigla, String image, String time, String title, String description) {
        JsonObject row = new JsonObject();
        row.addProperty("sigla", sigla);
        row.add("image", attributes(null, image));
        row.add("time", attributes(null, time));
        row.add("title", attributes(null, title));
        row.add("description", attributes(null, description));
        return append("traffic.json", row);
    }

    /** A meteo alert a user (pid) already has ("alert": id, name, location, locationType, type, state, ...). */
    public DataFolder meteoAlert(String pid, Map<String, ?> attributes) {
        return append("alerts/" + pid + ".json", attributes(attributes, null));
    }

    /** The SQL statements of getDB&table=localita (split by the app on ';'). */
    public DataFolder locationsSql(String sql) {
        return file("db/localita.sql", sql.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- REST services

    /** One day of ephemerides (record keys as the app's Ephemerides fields; "day" yyyy-MM-dd) of a place. */
    public DataFolder ephemeris(int lid, String placeName, Map<String, ?> day) {
        JsonObject loc = read("api/ephemerides/" + lid + ".json", new JsonObject()).getAsJsonObject();
        loc.addProperty("placeId", lid);
        loc.addProperty("placeName", placeName);
        array(loc, "ephemerides").add(GSON.toJsonTree(day));
        return write("api/ephemerides/" + lid + ".json", loc);
    }

    /** One forecast record (keys as the app's Forecast fields; "timestamp" yyyy-MM-dd'T'HH:mm:ss) of a place,
     * a source (e.g. COMPOSITE) and an aggregation (hourly, trihoral). */
    public DataFolder forecast(int lid, String source, String aggregation, Map<String, ?> record) {
        return append("api/forecasts/" + lid + "/" + source + "." + aggregation + ".json", GSON.toJsonTree(record));
    }

    /** A weather alert of a place (keys: description, startsAt, endsAt, hidden, kind, level, notes, order, source, type). */
    public DataFolder weatherAlert(int lid, Map<String, ?> record) {
        return append("api/alerts/" + lid + ".json", GSON.toJsonTree(record));
    }

    /** A weather station (keys as the app's Centralina: geometry, properties). */
    public DataFolder station(Object record) {
        return append("api/stations.json", GSON.toJsonTree(record));
    }

    /** A climatic averages file, named as the app asks for it (&lt;nomeFile&gt;___&lt;lid&gt;_stats.json). */
    public DataFolder climaticAverages(String fileName, String json) {
        return file("climatic/" + fileName, json.getBytes(StandardCharsets.UTF_8));
    }

    /** A webcam (keys as the app's Webcam) of a locality. */
    public DataFolder webcam(int lid, String localityName, Map<String, ?> record) {
        JsonObject loc = read("webcams/" + lid + ".json", new JsonObject()).getAsJsonObject();
        loc.addProperty("lid", lid);
        loc.addProperty("name", localityName);
        array(loc, "webcams").add(GSON.toJsonTree(record));
        return write("webcams/" + lid + ".json", loc);
    }

    /** The localities of a group of highlighted webcams (top, cities, snow, marine). */
    public DataFolder highlightedWebcams(String group, int... lids) {
        JsonObject h = read("webcams/highlighted.json", new JsonObject()).getAsJsonObject();
        JsonArray a = new JsonArray();
        for (int lid : lids) {
            a.add(lid);
        }
        h.add(group, a);
        return write("webcams/highlighted.json", h);
    }

    public DataFolder snowResort(int lid, String json) {
        return file("snow/resorts/" + lid + ".json", json.getBytes(StandardCharsets.UTF_8));
    }

    public DataFolder snowRegion(String regionId, String json) {
        return file("snow/regions/" + regionId + ".json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The radar config JSON of version 1 or 2; "${base_url}" in it is served as the server's base URL, so its tile
     * URLs may point at files/ of the server. */
    public DataFolder radarConfig(int version, String json) {
        return file("radar/v" + version + ".json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A video background of a weather symbol; the two videos are served from files/video_bg/. */
    public DataFolder videoBackground(int symbolId, String name, String dayFile, byte[] day, String nightFile, byte[] night) {
        file("files/video_bg/" + dayFile, day);
        file("files/video_bg/" + nightFile, night);
        JsonObject s = new JsonObject();
        s.addProperty("id", symbolId);
        s.addProperty("nome", name);
        s.addProperty("anim_diurno", dayFile);
        s.addProperty("anim_notturno", nightFile);
        return append("video_bg.json", s);
    }

    /** Any file, relative to the root (files/... is served as it is under /files/). */
    public DataFolder file(String path, byte[] bytes) {
        try {
            File f = new File(root, path);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject attributes(Map<String, ?> values, String text) {
        JsonObject o = new JsonObject();
        if (values != null) {
            for (Map.Entry<String, ?> e : values.entrySet()) {
                o.addProperty(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        if (text != null) {
            o.addProperty("#text", text);
        }
        return o;
    }

    private static JsonArray array(JsonObject o, String name) {
        if (!o.has(name)) {
            o.add(name, new JsonArray());
        }
        return o.getAsJsonArray(name);
    }

    /** The JSON of a file of the folder, or empty when it does not exist. */
    JsonElement read(String path, JsonElement empty) {
        File f = new File(root, path);
        try {
            if (f.isFile()) {
                return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return empty;
    }

    private DataFolder append(String path, JsonElement item) {
        JsonArray list = read(path, new JsonArray()).getAsJsonArray();
        list.add(item);
        return write(path, list);
    }

    private DataFolder write(String path, JsonElement json) {
        return file(path, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }
}
