/*
 * Tests FavouriteSearchListActivity, which lists the favourite places from the app's places
 * database and returns the picked one to its caller. @Before writes two favourites into that
 * database before any activity is built. One test picks a row and checks the result intent; the
 * other leaves and checks the cancel code.
 */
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
        // Sets the data path first, because DATABASE_PATH is read right after it to open the
        // database.
        AppConfiguration.setDataPath(app);
        // the app's places database (made at its start), with two beaches as favourites
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME, null, 0);
        // A province row for 'LI', which both favourites refer to by pid.
        db.execSQL("INSERT INTO province (pid, nome) VALUES ('LI', 'LI')");
        // beaches only: the cities' weather request is not part of this job
        db.execSQL("INSERT INTO preferiti (_id, id, nome, type, pid, predefined) VALUES (1, 3001, 'Lido Blu', 1, 'LI', 1),"
                + " (2, 3002, 'Spiaggia Ovest', 1, 'LI', 0)");
        // Closed before the activity starts, so the activity opens the database on its own.
        db.close();
    }

    @Test
    public void pickingAFavouriteReturnsItsNameIdAndType() {
        FavouriteSearchListActivity activity = Robolectric.buildActivity(FavouriteSearchListActivity.class).setup().get();
        // Lets the list's loading on the main looper finish before its rows are counted.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.frag_container).findViewById(R.id.g_list);
        assertEquals(2, list.getAdapter().getCount());

        // Picks position 1, Spiaggia Ovest, so the result cannot come from the predefined first
        // row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Spiaggia Ovest", result.getStringExtra("place_name"));
        assertEquals(3002, result.getIntExtra("place_id", 0));
        // Type 1 is what the favourites were stored with.
        assertEquals(1, result.getIntExtra("place_type", 0));
    }

    @Test
    public void leavingWithoutAPickReportsCancelled() {
        FavouriteSearchListActivity activity = Robolectric.buildActivity(FavouriteSearchListActivity.class).setup().get();
        // Back is pressed with nothing picked.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
