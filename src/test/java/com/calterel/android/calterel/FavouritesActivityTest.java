package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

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
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(OldScreensFixture.MILANO, shadow.getResultIntent().getIntExtra("placeid", 0));
        assertEquals(0, shadow.getResultIntent().getIntExtra("type", -1));
    }
}
