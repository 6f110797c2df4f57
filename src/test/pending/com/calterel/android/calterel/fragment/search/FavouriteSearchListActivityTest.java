package com.calterel.android.calterel.fragment.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The favourites picker of the widget configuration and of the alert's place search. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteSearchListActivityTest {

    @Before
    public void favourites() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfiguration.setDataPath(app);
        new File(AppConfiguration.DATABASE_PATH).mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME, null);
        db.execSQL("CREATE TABLE preferiti (_id INTEGER, id INTEGER, nome TEXT, type INTEGER, pid INTEGER, predefined INTEGER)");
        db.execSQL("CREATE TABLE province (pid INTEGER, nome TEXT)");
        db.execSQL("CREATE TABLE nazioni (_id INTEGER, nome TEXT, nome_eng TEXT)");
        db.execSQL("INSERT INTO province VALUES (7, 'LI')");
        // beaches only: the cities' weather request is not part of this job
        db.execSQL("INSERT INTO preferiti VALUES (1, 3001, 'Lido Blu', 1, 7, 1), (2, 3002, 'Spiaggia Ovest', 1, 7, 0)");
        db.close();
    }

    @Test
    public void pickingAFavouriteReturnsItsNameIdAndType() {
        FavouriteSearchListActivity activity = Robolectric.buildActivity(FavouriteSearchListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.frag_container).findViewById(R.id.g_list);
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Spiaggia Ovest", result.getStringExtra("place_name"));
        assertEquals(3002, result.getIntExtra("place_id", 0));
        assertEquals(1, result.getIntExtra("place_type", 0));
    }

    @Test
    public void leavingWithoutAPickReportsCancelled() {
        FavouriteSearchListActivity activity = Robolectric.buildActivity(FavouriteSearchListActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
