/*
 * Drives the news, video, extras and webcam screens against a WeatherServer whose content serve()
 * writes: two places, two news categories with three articles, two videos, two extras and two
 * webcams with a highlighted-cities order. Most tests build MainActivity through main() and swap
 * the content with FragmentsManager.setContentFragment. They await the list being filled, read
 * rows through the adapter, and build the started activity from its captured Intent.
 * forgetApiManagers() runs before and after each test, so no cached client or system property
 * points at another test's server.
 */
package com.calterel.android.calterel.fragment;

import static host.Screens.await;
import static host.Screens.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.VideoPlayerActivity;
import com.calterel.android.calterel.WebcamDetailActivity;
import com.calterel.android.calterel.WebcamReportActivity;
import com.calterel.android.calterel.manager.retrofit.PushApiManager;
import com.calterel.android.calterel.manager.retrofit.WebcamApiManager;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.manager.FragmentsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** News, videos, extras and webcams screens, shown through MainActivity's FragmentsManager, with the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class NewsVideoWebcamScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;
    private DataFolder data;

    @Before
    public void serve() throws Exception {
        host.AppState.reset();
        forgetApiManagers();
        data = new DataFolder(tmp.newFolder("data"));
        // pid "MI" places Valcolle in the second province block that the region test finds under
        // Lombardia.
        data.place(1001, "Valcolle", 0, 45.1, 9.2).set("pid", "MI")
                .situation(Map.of("simbolo", "1", "temperatura", "18", "temperaturaF", "64"))
                .day(Map.of("data", "14/12/2026", "min", "4°", "max", "12°", "simbolo", "1"))
                .save();
        // Category 1 holds one article with no titolo and category 7 holds two. The last argument
        // of news is the text shown in news_text_tv.
        data.newsCategory("1", "In evidenza", true).newsCategory("7", "Previsioni", true)
                .news("1", Map.of("id", "n0", "timestamp", "1800000000", "url", "http://127.0.0.1:1/n0?id=0"), "Prima pagina")
                .news("7", Map.of("id", "n1", "titolo", "Neve in arrivo", "timestamp", "1800000000",
                        "url", "http://127.0.0.1:1/n?id=1", "infodata", "14 dic", "img", "http://127.0.0.1:1/n1.jpg"), "Fiocchi in pianura")
                .news("7", Map.of("id", "n2", "titolo", "Torna il sole", "timestamp", "1800000000",
                        "url", "http://127.0.0.1:1/n2", "img", "http://127.0.0.1:1/n2.jpg"), "Alta pressione");
        // v2 has no titolo, so its list row shows its date string instead.
        data.video(Map.of("id", "v1", "url", "http://127.0.0.1:1/v1.mp4", "date", "20261214", "titolo", "Previsioni di oggi"))
                .video(Map.of("id", "v2", "url", "http://127.0.0.1:1/v2.mp4", "date", "20261215"));
        data.extra(Map.of("id", "x1", "titolo", "Guida alla neve"), "<html>neve</html>")
                .extra(Map.of("id", "x2", "titolo", "Glossario"), "<html>glossario</html>");
        // The second place, 1002, serves as the nearby place and comes first in the highlighted
        // order, so Valcolle is row 1 there.
        data.place(1002, "Montebello", 0, 45.2, 9.3).save();
        data.webcam(1001, "Valcolle", Map.of("name", "Piazza", "description", "Centro", "snippet", "http://127.0.0.1:1/snip",
                        "thumbnail", "http://127.0.0.1:1/t.jpg", "referralUrl", "http://127.0.0.1:1/piazza", "sourceType", 3))
                .webcam(1002, "Montebello", Map.of("name", "Lago", "description", "", "snippet", "http://127.0.0.1:1/lago",
                        "thumbnail", "http://127.0.0.1:1/l.jpg", "referralUrl", "http://127.0.0.1:1/lagoref", "sourceType", 4))
                .highlightedWebcams("cities", 1002, 1001);
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
    }

    @After
    public void stop() throws ReflectiveOperationException {
        server.stop();
        forgetApiManagers();
    }

    /** The push and webcam API managers take their base URL once: each test meets its own server. */
    private static void forgetApiManagers() throws ReflectiveOperationException {
        // With mInstance null, each manager builds a new client with the current server's base URL
        // on its next use.
        for (Class<?> manager : new Class<?>[]{WebcamApiManager.class, PushApiManager.class}) {
            java.lang.reflect.Field instance = manager.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Clearing calterel.remoteconfig keeps one test's remote config setting from reaching the
        // next.
        System.clearProperty("calterel.remoteconfig");
    }

    /**
     * Builds MainActivity from a plain start Intent and runs its full Robolectric setup.
     */
    private MainActivity main() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    @Test
    public void newsCategoriesAreListedAndACategoryOpensItsFirstArticle() {
        MainActivity main = main();
        FragmentsManager.getInstance().setContentFragment(new NewsCategoryFragment(), false);
        // The list is filled from a server call, so the test waits for two categories.
        // findViewById runs on each poll because the view exists only after the fragment is
        // attached.
        assertTrue(await(() -> {
            ListView l = main.findViewById(R.id.news_list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 2;
        }));
        ListView list = main.findViewById(R.id.news_list);
        // Row 1 is category 7, "Previsioni", showing its first article n1: its text, and its
        // infodata as the date.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Previsioni", ((TextView) row.findViewById(R.id.category_tv)).getText().toString());
        assertEquals("Fiocchi in pianura", ((TextView) row.findViewById(R.id.news_text_tv)).getText().toString());
        assertEquals("14 dic", ((TextView) row.findViewById(R.id.news_date_tv)).getText().toString());

        // The click starts NewsDetailActivity, and its WebView loads n1's url followed by
        // "&theme=dark".
        list.performItemClick(row, 1, 0);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, article).setup().get();
        WebView page = detail.findViewById(R.id.detail_wv);
        assertEquals("http://127.0.0.1:1/n?id=1&theme=dark", shadowOf(page).getLastLoadedUrl());

        // a pull to refresh that fails shows the list again, without the progress
        server.stop();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        try {
            // SwipeRefreshLayout keeps its listener in the private field mListener, and calling
            // onRefresh on it stands in for the pull gesture.
            java.lang.reflect.Field refresh = swipe.getClass().getDeclaredField("mListener");
            refresh.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) refresh.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // With the server stopped the refresh fails. The list must still end up visible and the
        // progress view next to the swipe layout gone.
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, ((View) swipe.getParent()).findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void theCategoriesMenuListsACategorysNewsAndOneOpens() {
        MainActivity main = main();
        FragmentsManager.getInstance().setContentFragment(new NewsCategoryFragment(), false);
        assertTrue(await(() -> {
            ListView l = main.findViewById(R.id.news_list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 2;
        }));
        // The news_categories menu item shows the categories in g_list. Choosing index 1 loads
        // Previsioni's two articles and sets it as the action bar title.
        shadowOf(main).clickMenuItem(R.id.news_categories);
        assertTrue(await(() -> main.findViewById(R.id.g_list) != null));
        ListView categories = main.findViewById(R.id.g_list);
        assertEquals(2, categories.getAdapter().getCount());

        categories.performItemClick(null, 1, 0);
        assertTrue(await(() -> main.findViewById(R.id.news_list) != null
                && ((ListView) main.findViewById(R.id.news_list)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.news_list)).getAdapter().getCount() == 2));
        ListView news = main.findViewById(R.id.news_list);
        View second = news.getAdapter().getView(1, null, news);
        assertEquals("Alta pressione", ((TextView) second.findViewById(R.id.news_text_tv)).getText().toString());
        assertEquals("Previsioni", main.getSupportActionBar().getTitle().toString());

        news.performItemClick(second, 1, 0);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
        // The chosen MeteoNews travels under the "newsList" extra, and the second row of the
        // category is n2.
        assertEquals("n2", ((com.calterel.android.calterel.model.MeteoNews) article.getSerializableExtra("newsList")).getId());
    }

    @Test
    public void anArticleOpenedByItsIdIsFetchedThenShown() {
        // With only news_id and news_query_string, NewsDetailActivity fetches the article first,
        // so the loaded URL is awaited. It is n2's url, then "&from=push", then "&theme=dark".
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
                .putExtra("news_id", "n2").putExtra("news_query_string", "from=push");
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, byId).setup().get();
        WebView page = detail.findViewById(R.id.detail_wv);
        assertTrue(await(() -> shadowOf(page).getLastLoadedUrl() != null));
        assertEquals("http://127.0.0.1:1/n2&from=push&theme=dark", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theArchiveAndEarthquakePagesOpenWithTheirTitles() {
        // WEATHER_ARCHIVE appends app-archive=1 and theme=dark and shows the archive title.
        // TERREMOTO_URL loads its URL unchanged under the earthquake title.
        Intent archive = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
                .putExtra(NewsDetailActivity.WEATHER_ARCHIVE, "http://127.0.0.1:1/archivio?lid=1001");
        NewsDetailActivity page = Robolectric.buildActivity(NewsDetailActivity.class, archive).setup().get();
        assertEquals("http://127.0.0.1:1/archivio?lid=1001&app-archive=1&theme=dark",
                shadowOf((WebView) page.findViewById(R.id.detail_wv)).getLastLoadedUrl());
        assertEquals(page.getString(R.string.menu_weather_archive), page.getSupportActionBar().getTitle().toString());

        Intent quake = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
                .putExtra(NewsDetailActivity.TERREMOTO_URL, "http://127.0.0.1:1/terremoto/7");
        page = Robolectric.buildActivity(NewsDetailActivity.class, quake).setup().get();
        assertEquals("http://127.0.0.1:1/terremoto/7", shadowOf((WebView) page.findViewById(R.id.detail_wv)).getLastLoadedUrl());
        assertEquals(page.getString(R.string.menu_earthquake), page.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void videosAreListedAndADayPlaysInThePlayer() {
        MainActivity main = main();
        FragmentsManager.getInstance().setContentFragment(new VideoListFragment(), false);
        assertTrue(await(() -> {
            ListView l = main.findViewById(R.id.video_list);
            return l != null && l.getAdapter() != null;
        }));
        ListView list = main.findViewById(R.id.video_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Previsioni di oggi", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.data)).getText().toString());
        assertEquals("20261215", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.data)).getText().toString());

        // Clicking index 1 starts VideoPlayerActivity with v2's id and date, and the player's
        // VideoView gets v2's url.
        list.performItemClick(null, 1, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("v2", play.getStringExtra("video_id"));
        assertEquals("20261215", play.getStringExtra("video_date"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        VideoView video = player.findViewById(R.id.video_surface);
        assertEquals("http://127.0.0.1:1/v2.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void extrasAreListedAndOneOpensItsPage() throws Exception {
        MainActivity main = main();
        FragmentsManager.getInstance().setContentFragment(new ExtrasListFragment(), false);
        assertTrue(await(() -> {
            ListView l = main.findViewById(R.id.extra_list);
            return l != null && l.getAdapter() != null;
        }));
        ListView list = main.findViewById(R.id.extra_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Glossario", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.item_title)).getText().toString());

        // The extra opens in NewsDetailActivity at the server's /ws endpoint with method=loadPlus
        // and "&index=x1" at the end. Fetching that URL must return x1's stored HTML.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), open.getComponent().getClassName());
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
        String url = shadowOf((WebView) detail.findViewById(R.id.detail_wv)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/ws") && url.contains("method=loadPlus") && url.endsWith("&index=x1"));
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertEquals("<html>neve</html>", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void highlightedWebcamsLeadToAPlaceAndItsWebcamOpensInTheDetail() {
        MainActivity main = main();
        // The highlighted order puts Montebello, 1002, first, so row 1 is Valcolle.
        FragmentsManager.getInstance().setContentFragment(new WebcamHomeFragment(), false);
        assertTrue(await(() -> {
            RecyclerView rv = main.findViewById(R.id.webcam_cities_rv);
            return rv != null && rv.getAdapter() != null;
        }));
        View city = row(main.findViewById(R.id.webcam_cities_rv), 1);
        assertEquals("Valcolle", ((TextView) city.findViewById(R.id.webcam_title_tv)).getText().toString());

        // Opening Valcolle fills its webcam list and the nearby list, whose first entry is
        // Montebello. Each webcam title joins name and description with " - ".
        city.findViewById(R.id.clickable).performClick();
        assertTrue(await(() -> {
            RecyclerView rv = main.findViewById(R.id.webcams_list_rv);
            RecyclerView near = main.findViewById(R.id.webcam_nearby_rv);
            return rv != null && rv.getAdapter() != null && near.getAdapter() != null;
        }));
        assertEquals("Montebello", ((TextView) row(main.findViewById(R.id.webcam_nearby_rv), 0).findViewById(R.id.webcam_title_tv)).getText().toString());
        View cam = row(main.findViewById(R.id.webcams_list_rv), 0);
        assertEquals("Piazza - Centro", ((TextView) cam.findViewById(R.id.webcam_title_tv)).getText().toString());
        // the tap area lies over the whole row, with no word of its own
        cam.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        cam.layout(0, 0, cam.getMeasuredWidth(), cam.getMeasuredHeight());
        assertEquals(cam.getHeight(), cam.findViewById(R.id.clickable).getHeight());
        assertFalse(cam.findViewById(R.id.clickable) instanceof TextView);

        // The tap starts WebcamDetailActivity, which loads the webcam's referralUrl.
        cam.findViewById(R.id.clickable).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(WebcamDetailActivity.class.getName(), detail.getComponent().getClassName());
        WebcamDetailActivity shown = Robolectric.buildActivity(WebcamDetailActivity.class, detail).setup().get();
        assertEquals("http://127.0.0.1:1/piazza", shadowOf((WebView) shown.findViewById(R.id.detail_wv)).getLastLoadedUrl());
    }

    @Test
    public void aRegionListsItsProvincesWithTheirWebcamPlaces() {
        // the places database as the app ships it (Lombardia, region 9, with the province of Milano), and Bergamo
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME, null, 0);
        db.execSQL("INSERT INTO province VALUES ('BG', '9', 'Bergamo')");
        db.close();
        MainActivity main = main();
        FragmentsManager.getInstance().setContentFragment(new WebcamHomeFragment(), false);
        assertTrue(await(() -> {
            RecyclerView rv = main.findViewById(R.id.regionsRecyclerView);
            return rv != null && rv.getAdapter() != null;
        }));
        // Lombardia is expected at position 8 of the region list.
        View lombardia = row(main.findViewById(R.id.regionsRecyclerView), 8);
        assertEquals("Lombardia", ((TextView) lombardia.findViewById(R.id.regionName)).getText().toString());

        lombardia.findViewById(R.id.clickable).performClick();
        assertTrue(await(() -> {
            // Two province blocks, Bergamo first: it has no webcam places, so its list is empty.
            // Valcolle, with pid MI, sits in the second block.
            ViewGroup provinces = main.findViewById(R.id.webcam_provinces_container);
            return provinces != null && provinces.getChildCount() == 2;
        }));
        ViewGroup provinces = main.findViewById(R.id.webcam_provinces_container);
        assertEquals("Bergamo", ((TextView) provinces.getChildAt(0).findViewById(R.id.webcam_province_name)).getText().toString());
        assertEquals(0, ((RecyclerView) provinces.getChildAt(0).findViewById(R.id.webcam_cities_rv)).getAdapter().getItemCount());
        View valcolle = row(provinces.getChildAt(1).findViewById(R.id.webcam_cities_rv), 0);
        assertEquals("Valcolle", ((TextView) valcolle.findViewById(R.id.webcam_title_tv)).getText().toString());

        // A province's place opens the same webcam list as a highlighted city.
        valcolle.findViewById(R.id.clickable).performClick();
        assertTrue(await(() -> {
            RecyclerView rv = main.findViewById(R.id.webcams_list_rv);
            return rv != null && rv.getAdapter() != null;
        }));
    }

    @Test
    public void aWebcamReportIsCheckedThenSent() {
        Intent start = WebcamReportActivity.createLaunchIntent(RuntimeEnvironment.getApplication(), new Locality(1001, "Valcolle"));
        WebcamReportActivity report = Robolectric.buildActivity(WebcamReportActivity.class, start).setup().get();
        assertEquals("Valcolle", ((TextView) report.findViewById(R.id.webcam_report_locality)).getText().toString());
        // the place search opens over the report, and its back button closes it
        report.findViewById(R.id.webcam_report_locality_search).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The back button must both hide search_view_container and remove the SEARCH_WIDGET
        // fragment.
        report.findViewById(R.id.search_widget_back).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, report.findViewById(R.id.search_view_container).getVisibility());
        assertEquals(null, report.getSupportFragmentManager().findFragmentByTag("SEARCH_WIDGET"));
        ((TextView) report.findViewById(R.id.webcam_report_url)).setText("http://127.0.0.1:1/cam.mp4");
        ((TextView) report.findViewById(R.id.webcam_report_website)).setText("valcolle.example");
        ((TextView) report.findViewById(R.id.webcam_report_name)).setText("Anna");
        ((CheckBox) report.findViewById(R.id.webcam_report_check_1)).setChecked(true);
        ((CheckBox) report.findViewById(R.id.webcam_report_check_2)).setChecked(true);
        ((CheckBox) report.findViewById(R.id.webcam_report_check_3)).setChecked(true);
        // Every other field is filled and all three check boxes are ticked, so below only the mail
        // field decides the outcome.
        View send = report.findViewById(R.id.webcam_report_send);

        ((TextView) report.findViewById(R.id.webcam_report_mail)).setText("  ");
        // A mail made only of spaces fails the check: an error dialog shows and nothing reaches
        // webcam/report.
        send.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), report.getString(R.string.webcam_report_error_message)));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(server.received("webcam/report").isEmpty());

        ((TextView) report.findViewById(R.id.webcam_report_mail)).setText("anna@example.org");
        // A valid mail sends one JSON body to webcam/report. Its lid and locality come from the
        // launch Locality, and its email and video_url from the form.
        send.performClick();
        assertTrue(await(() -> !server.received("webcam/report").isEmpty()));
        com.google.gson.JsonObject sent = server.received("webcam/report").get(0);
        assertEquals("1001", sent.get("lid").getAsString());
        assertEquals("Valcolle", sent.get("locality").getAsString());
        assertEquals("anna@example.org", sent.get("email").getAsString());
        assertEquals("http://127.0.0.1:1/cam.mp4", sent.get("video_url").getAsString());
        // The success dialog appears after the server has answered, so it is awaited.
        assertTrue(await(() -> hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                report.getString(R.string.webcam_report_send_success))));
    }

    /** The row a RecyclerView shows at a position, as its adapter binds it. */
    private static View row(RecyclerView rv, int position) {
        // Creates a holder for the position's view type and binds it directly, so a row can be
        // read without the RecyclerView having laid it out.
        RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(position));
        rv.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }
}
