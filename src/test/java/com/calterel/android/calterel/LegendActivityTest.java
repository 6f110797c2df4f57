/*
 * Opens the legend with an explicit intent and expects a six-page pager. It jumps to page 3 and
 * clicks that page's image, which must start an ACTION_SENDTO intent to the support address. The
 * close button must then finish the activity.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.fragment.LegendPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legend, as the menu opens it: its pages, the support page's mail, the close button. */
@RunWith(RobolectricTestRunner.class)
public class LegendActivityTest {
    @Test
    public void theLegendPagesLeadToTheSupportMailAndClose() {
        LegendActivity legend = Robolectric.buildActivity(LegendActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LegendActivity.class)).setup().get();
        ViewPager pager = legend.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        // Passing false skips the scroll animation, and the idle that follows lets the fragment
        // manager attach the page.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The manager may also hold neighbouring pages, so the page for index 3 is found by its
        // LEGEND_IMAGE_INDEX argument.
        for (androidx.fragment.app.Fragment page : legend.getSupportFragmentManager().getFragments()) {
            if (page.requireArguments().getInt(LegendPageFragment.LEGEND_IMAGE_INDEX) == 3) {
                page.requireView().findViewById(R.id.legend_page_image_view).performClick();
            }
        }
        Intent mail = shadowOf(legend).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto address comes from the support_email string resource, so the check follows
        // that resource.
        assertEquals("mailto:" + legend.getString(R.string.support_email), mail.getData().toString());

        legend.findViewById(R.id.close_btn).performClick();
        assertTrue(legend.isFinishing());
    }
}
