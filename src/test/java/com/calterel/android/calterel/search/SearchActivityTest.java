/*
 * Walks the Italy place search over the places database fixture: region list, then provinces, then
 * cities. Each click starts the next screen, and the started intent is used to build that screen.
 * The city click does not start a screen: it finishes with RESULT_OK, the place id and type, and
 * it stores the place as a favourite.
 */
package com.calterel.android.calterel.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.calterel.android.calterel.OldScreensFixture;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.data.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Clicks a row of the SearchPage list with no view and id 0, so only the position picks the
     * row. It returns the intent that the click started.
     */
    private static Intent pick(Activity a, int position) {
        ((ListView) a.findViewById(R.id.SearchPage)).performItemClick(null, position, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void italyRegionProvinceAndCityGiveThePlaceAndKeepItAsFavourite() {
        // The fixture has to fill the database before the first screen is built, since every list
        // comes from it.
        OldScreensFixture.placesDatabase();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Intent regions = pick(search, 0);
        assertEquals(SearchRegionsActivity.class.getName(), regions.getComponent().getClassName());

        // Row 2 of the regions list is the region with id "9", whose first province is MI.
        Intent provinces = pick(Robolectric.buildActivity(SearchRegionsActivity.class, regions).setup().get(), 2);
        assertEquals("9", provinces.getStringExtra("region"));
        Intent cities = pick(Robolectric.buildActivity(SearchProvinceActivity.class, provinces).setup().get(), 0);
        assertEquals("MI", cities.getStringExtra("province"));

        SearchCityActivity city = Robolectric.buildActivity(SearchCityActivity.class, cities).setup().get();
        ((ListView) city.findViewById(R.id.SearchPage)).performItemClick(null, 0, 0);
        // The city screen ends with a result instead of starting a screen, so its result is read
        // from the shadow.
        ShadowActivity shadow = shadowOf(city);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Place 5913 with type 0 is Milano in the fixture, and the same place then heads the
        // favourites list.
        assertEquals(5913, shadow.getResultIntent().getIntExtra("placeid", 0));
        assertEquals(0, shadow.getResultIntent().getIntExtra("type", -1));
        assertEquals("Milano", Utils.getFavourites(RuntimeEnvironment.getApplication(), false).get(0).get("citta"));
    }
}
