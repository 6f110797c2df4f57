/*
 * Checks that a legend page reacts to a tap on its image only on page index 3. On that page the
 * tap starts a mail intent to the support address, and on page 1 it starts nothing. showPage hosts
 * the fragment in a bare FragmentActivity and stores that activity in the field, so the test can
 * read the intents started from it.
 */
package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.calterel.android.calterel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LegendPageFragmentTest {

    /**
     * Replaced on every showPage call, so the started-activity checks always read the activity
     * built for the page shown last.
     */
    private FragmentActivity activity;

    private ImageView showPage(int index) {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LegendPageFragment fragment = new LegendPageFragment();
        Bundle args = new Bundle();
        args.putInt(LegendPageFragment.LEGEND_IMAGE_INDEX, index);
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so requireView on the next line already
        // has a view; a plain commit would leave it pending and requireView would throw.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.requireView().findViewById(R.id.legend_page_image_view);
    }

    @Test
    public void theSupportPageOpensAMailToSupportAndTheOthersDoNothing() {
        ImageView page = showPage(3);
        page.performClick();
        Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.support_email), mail.getData().toString());

        // showPage builds a new activity here, so the mail intent from page 3 cannot be what the
        // null check below sees.
        ImageView other = showPage(1);
        other.performClick();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
