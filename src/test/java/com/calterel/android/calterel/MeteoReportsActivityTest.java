/*
 * Opens Milano's reports screen from a Meteo that MeteoData fetches from the local server on the
 * test thread, and passes it in the start intent. It expects one report row, and follows its click
 * into ReportDetailActivity. There, rows whose fixture value is "n/d" are hidden and rows with a
 * real value stay visible. No database copy or favourite is needed, since the place's data travels
 * in the intent.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.data.MeteoData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class MeteoReportsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = OldScreensFixture.server(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void aPlacesReportOpensWithItsDetailsAndUnknownValuesHidden() throws Exception {
        // A synchronous fetch from the server started in setUp, so it must come after setUp.
        Meteo meteo = new MeteoData().getSituazione(OldScreensFixture.MILANO, true, RuntimeEnvironment.getApplication(), 0);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MeteoReportsActivity.class)
                .putExtra("meteo", meteo).putExtra("placeid", OldScreensFixture.MILANO);
        MeteoReportsActivity reports = Robolectric.buildActivity(MeteoReportsActivity.class, start).setup().get();
        // The list has no id here, so it is reached as the first child of the content frame.
        ListView list = (ListView) ((android.view.ViewGroup) reports.findViewById(android.R.id.content)).getChildAt(0);
        // The adapter is set once background work finishes, so the count is read only after it
        // appears.
        OldScreensFixture.await(() -> list.getAdapter() != null);
        // One row, from the fixture's single segnalazione for Milano.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(reports).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        ReportDetailActivity a = Robolectric.buildActivity(ReportDetailActivity.class, detail).setup().get();

        assertEquals("Anna", ((TextView) a.findViewById(R.id.value_reporter)).getText().toString());
        assertEquals("Poco nuvoloso", ((TextView) a.findViewById(R.id.detail_forecast)).getText().toString());
        // Temperature and forecast text come from the report's own temperatura and simbolo 3.
        assertEquals("7°C", ((TextView) a.findViewById(R.id.value_temp)).getText().toString());
        // umidita and wind are "n/d" in the report, so their rows are GONE, while pressione "1019
        // hPa" keeps row_press visible.
        assertEquals(View.GONE, a.findViewById(R.id.row_hum).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.row_wind).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.row_press).getVisibility());
    }
}
