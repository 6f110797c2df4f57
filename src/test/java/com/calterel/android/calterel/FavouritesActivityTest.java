/*
 * Checks the favourites screen against the old places database. Each test copies the database with
 * placesDatabase before storing a favourite through Utils.putFavourites, because the copy replaces
 * the file the activity reads. The first test expects one row for the single favourite plus the
 * add row. Picking the favourite must finish the screen with RESULT_OK, its placeid and type 0.
 * The second test writes a foreign place into the app's own database before the copy, so the row
 * shows the place's nation where a province would go.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.data.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FavouritesActivityTest {

    @Test
    public void listsTheFavouritesBeforeTheAddRowAndGivesThePickedOne() {
        OldScreensFixture.placesDatabase();
        Utils.putFavourites(OldScreensFixture.MILANO, RuntimeEnvironment.getApplication(), false, 0);
        FavouritesActivity a = Robolectric.buildActivity(FavouritesActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.FavouritesList);
        // Two rows: the one stored favourite followed by the add row.
        assertEquals(2, list.getAdapter().getCount());

        // Position 0 is the favourite, not the add row, so the result carries MILANO.
        list.performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(OldScreensFixture.MILANO, shadow.getResultIntent().getIntExtra("placeid", 0));
        // The default here is -1, so a missing type extra fails rather than matching 0.
        assertEquals(0, shadow.getResultIntent().getIntExtra("type", -1));
    }

    @Test
    public void aFavouriteAbroadShowsItsNation() {
        // The row goes into the app's own database first, because placesDatabase below copies that
        // file to where data.Utils reads. An insert after the copy would not reach the activity.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME, null, 0);
        db.execSQL("INSERT INTO localita (_id, nome, nome_eng, lat, lon, nid) VALUES (8001, 'Citta del Vaticano', 'Vatican City', 41.9, 12.45, 'VA')");
        db.close();
        OldScreensFixture.placesDatabase();
        Utils.putFavourites(8001, RuntimeEnvironment.getApplication(), false, 0);
        FavouritesActivity a = Robolectric.buildActivity(FavouritesActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.FavouritesList);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Citta del Vaticano", ((TextView) row.findViewById(R.id.City)).getText().toString());
        // For this place with nid VA, the province field holds its nation, not a province.
        assertEquals("Vaticano", ((TextView) row.findViewById(R.id.Province)).getText().toString());
    }
}
