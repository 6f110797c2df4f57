package com.calterel.android.calterel.fragment.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calterel.android.calterel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The alert's place search: the favourites row opens the picker, whose answer (or its cancel) reaches the alert. */
@RunWith(RobolectricTestRunner.class)
public class MeteoAlertSearchFragmentTest {

    public static class AlertScreen extends Fragment implements MeteoAlertSearchFragment.MeteoAlertLocationSetListener {
        String place;
        int id;
        int type;

        @Override
        public void onLocationSet(String placename, int placeid, int placetype) {
            place = placename;
            id = placeid;
            type = placetype;
        }
    }

    @Test
    public void aCancelledFavouritesPickLeavesTheAlertAsItWas() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        FragmentActivity activity = controller.setup().get();
        AlertScreen alert = new AlertScreen();
        activity.getSupportFragmentManager().beginTransaction().add(alert, "alert").commitNow();
        MeteoAlertSearchFragment search = MeteoAlertSearchFragment.newInstance(alert);
        Bundle args = new Bundle();
        args.putBoolean("from_widget_config", true);
        search.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();

        ListView rows = search.requireView().findViewById(R.id.menu_list);
        int favouritesRow = rows.getAdapter().getCount() - 2; // Favourites, then Chronology last
        rows.performItemClick(rows.getAdapter().getView(favouritesRow, null, rows), favouritesRow, favouritesRow);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FavouriteSearchListActivity.class.getName(), picker.intent.getComponent().getClassName());

        search.onActivityResult(picker.requestCode & 0xffff, Activity.RESULT_CANCELED, null);
        assertNull(alert.place);
    }
}
