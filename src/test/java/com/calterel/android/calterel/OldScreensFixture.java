/*
 * Builds the shared environment the older screens' tests run in. server writes a data folder and
 * starts a WeatherServer on it. The folder holds Milano with conditions, two days, two hours, a
 * report and a webcam, a beach place with wind, sea and water elements, and a motorway with one
 * stretch and one traffic entry. It then adds a satellite image list pointing back at the running
 * server and registers it as remote config with legacy_ws_url set. placesDatabase copies the app's
 * database to where the old code reads it, gcmDevice prepares the package manager, and await pumps
 * the main looper. Tests call placesDatabase before storing favourites, because the copy replaces
 * the file.
 */
package com.calterel.android.calterel;

import com.calterel.android.calterel.config.AppConfiguration;
import android.os.Environment;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/**
 * What the older screens' tests share: the stand-in weather service with one city (Milano, 5913) set up as the old
 * web service answers it, the old places database (data.Utils) with that city, and a wait for background work.
 */
public final class OldScreensFixture {
    /**
     * Place ids that the tests pass as placeid extras and to Utils.putFavourites.
     */
    static final int MILANO = 5913;
    static final int BEACH = 7001;

    private OldScreensFixture() {
    }

    /**
     * Pairs consecutive arguments as key and value: map("a","1","b","2") gives {a=1, b=2}. An odd
     * count throws ArrayIndexOutOfBoundsException on kv[i + 1], and a repeated key keeps its last
     * value.
     */
    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Starts the service on a data folder under dir, as the old chain's remote config points at it. */
    static WeatherServer server(File dir) throws Exception {
        // The folder dir/data must be the same one the server is started on below.
        DataFolder data = new DataFolder(new File(dir, "data"));
        // These values are what the tests read back: 12°C and 54°F on the home screen, two days,
        // the 12:00 hour with wind 10 and 60% on the detail, and a report whose umidita and wind
        // are "n/d".
        data.place(MILANO, "Milano", 0, 45.46, 9.19).set("pid", "MI").set("hasWebcam", "1")
                .situation(map("simbolo", "1", "flag", "N", "temperatura", "12°C", "temperaturaF", "54°F"))
                .description("Sereno").lastUpdate("14/12/2026 10:00")
                .element("effemeridi", map("sole_sorge", "07:50", "sole_tramonta", "16:40", "luna_leva", "03:10",
                        "luna_cala", "14:20", "fase_lunare", "Calante"))
                .day(map("numero", "0", "min", "4°C", "max", "12°C", "minF", "39°F", "maxF", "54°F", "simbolo", "1", "flag", "N"))
                .day(map("numero", "1", "min", "3°C", "max", "9°C", "minF", "37°F", "maxF", "48°F", "simbolo", "3", "flag", "M"))
                .hour(0, map("giorno", "14/12/2026", "ora", "09:00", "simbolo", "1", "temperatura", "8°C", "temperaturaF",
                        "46°F", "precipitazioni", "0 mm", "wind", "5", "windKN", "3", "wind_rotation", "", "wind_ico", "",
                        "umidita", "70%", "pressione", "1020 hPa"))
                .hour(0, map("giorno", "14/12/2026", "ora", "12:00", "simbolo", "3", "temperatura", "12°C", "temperaturaF",
                        "54°F", "precipitazioni", "1 mm", "wind", "10", "windKN", "5", "wind_rotation", "", "wind_ico", "",
                        "umidita", "60%", "pressione", "1018 hPa"))
                .add("segnalazione", map("reporter", "Anna", "ora", "09:30", "simbolo", "3", "temperatura", "7°C",
                        "umidita", "n/d", "pressione", "1019 hPa", "wind", "n/d", "dettagli", "Nebbia al mattino"))
                .add("webcam", map("url", "http://127.0.0.1:1/cam.jpg", "descrizione", "Duomo"))
                .text("simbolo", "1", "Sereno").text("simbolo", "3", "Poco nuvoloso")
                .save();
        // BEACH has one hour on day 0 and a mare element whose description the home test checks.
        data.place(BEACH, "Rimini mare", 1, 44.06, 12.58)
                .situation(map("simbolo", "1", "flag", "N", "temperatura", "15°C", "temperaturaF", "59°F"))
                .description("Sereno").lastUpdate("14/12/2026 10:00")
                .element("vento", map("descrizione", "Brezza", "direzione", "NE", "velocita", "6", "velocitaKM", "11",
                        "rotazione", "", "icona", ""))
                .element("mare", map("descrizione", "Poco mosso", "altezzaOnda", "0.5 m", "icona", "mare2"))
                .element("acqua", map("temperatura", "14°C"))
                .hour(0, map("giorno", "14/12/2026", "ora", "12:00", "simbolo", "1", "temperatura", "15°C", "temperaturaF",
                        "59°F", "precipitazioni", "0 mm", "wind", "6", "windKM", "11", "wind_rotation", "", "wind_ico", ""))
                .save();
        // The traffic entry below is filed under A1, the sigla set on this place.
        data.place(1, "Autostrada del Sole", 5, 44.0, 10.0).set("sigla", "A1")
                .add("tratto", map("id", "11", "nome", "Milano - Bologna", "minima", "3°C", "massima", "9°C", "simbolo", "1"))
                .save();
        data.traffic("A1", "coda", "10:05", "Coda a Lodi", "3 km di coda tra Lodi e Casalpusterlengo");
        // Started before the image list is written, since that list embeds server.baseUrl(), read
        // only after start.
        WeatherServer server = new WeatherServer(new File(dir, "data")).start();
        // the satellite list's image, by its address as the old list gives it
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 4x3 blank PNG made in memory, so no image file is needed on disk.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        data.file("files/sat/europa.png", png.toByteArray())
                .file("images.json", ("[{\"menu\":\"satellite\",\"live\":\"true\",\"type\":\"europa\",\"url\":\""
                        + server.baseUrl() + "/files/sat/europa.png\",\"#text\":\"Europa\"}]").getBytes("UTF-8"));
        Map<String, String> extra = new HashMap<>();
        // Points the old chain's web service address at this server's /ws path.
        extra.put("legacy_ws_url", server.baseUrl() + "/ws?");
        server.useAsRemoteConfig(new File(dir, "remote.properties"), extra);
        // the old chain's cache folder, emptied of earlier tests' answers
        File cache = new File(Environment.getDataDirectory(), "data/com.calterel.android.calterel");
        // mkdirs first so the folder exists, since listFiles returns null for a missing folder and
        // the loop would throw.
        cache.mkdirs();
        for (File f : cache.listFiles((d, n) -> n.endsWith(".cache"))) {
            f.delete();
        }
        return server;
    }

    /** The places database of the old chain: data.Utils opens it under Environment's data folder, the same file as the
     * app's own on a device but not on this host, so the one the app made at its start is put there. */
    public static void placesDatabase() {
        File f = new File(Environment.getDataDirectory(), "data/com.calterel.android.calterel/databases/calterel.db");
        f.getParentFile().mkdirs();
        // A leftover -wal or -shm file from the previous copy would be taken by SQLite as
        // belonging to the new file, so both are removed first.
        new File(f.getPath() + "-wal").delete();
        new File(f.getPath() + "-shm").delete();
        try {
            java.nio.file.Files.copy(new File(AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME).toPath(), f.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            // Rethrown unchecked so callers need no throws clause; a failed copy still stops the
            // test.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A device with Google's services framework, on which the app's push permission exists (the old home
     * screen registers for GCM at start). */
    static void gcmDevice() {
        android.content.pm.PackageInfo gsf = new android.content.pm.PackageInfo();
        // Only the package name is set; the package manager then reports this package as
        // installed.
        gsf.packageName = "com.google.android.gsf";
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(
                org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(gsf);
        android.content.pm.PermissionInfo push = new android.content.pm.PermissionInfo();
        // The push permission is registered under the app's own package name.
        push.name = "com.calterel.android.calterel.permission.C2D_MESSAGE";
        push.packageName = "com.calterel.android.calterel";
        pm.addPermissionInfo(push);
    }

    /** Runs the main looper until done holds (background threads post their results to it), at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10,000 ms from now. The condition is tested before each round, so one
        // that already holds returns without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs what the main looper has due, then sleeps 20 ms so background threads have time
            // to post their next results.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
