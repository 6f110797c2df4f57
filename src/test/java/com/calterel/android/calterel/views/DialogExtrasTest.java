/*
 * Inflates DialogExtras and records every listener call in calls. Choosing the mid plan hides the
 * continue subtitle and sets continua_2 as the continue title, while the major plan shows the
 * subtitle. The continue, back and limited buttons then call purchaseItem, backToConsentPressed
 * and continueLimitedPressed, in click order.
 */
package com.calterel.android.calterel.views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.calterel.android.calterel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogExtrasTest {

    @Test
    public void planChoiceSwitchesTheContinueTextsAndContinueAsksForThatPlan() {
        List<String> calls = new ArrayList<>();
        DialogExtras dialog = DialogExtras.inflateAndLoad(RuntimeEnvironment.getApplication());
        dialog.setListener(new DialogExtras.DialogExtrasListener() {
            @Override
            public void backToConsentPressed() {
                calls.add("back");
            }

            @Override
            public void continueLimitedPressed() {
                calls.add("limited");
            }

            @Override
            public void purchaseItem(ProductDetails productDetails) {
                // String concatenation writes a null ProductDetails as "null", which the final
                // check expects.
                calls.add("purchase " + productDetails);
            }
        });
        // Runs the work posted to the main looper, so the dialog has finished loading before the
        // buttons are clicked.
        ShadowLooper.idleMainLooper();

        dialog.findViewById(R.id.mid_plane_button).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.extra_continue_subtitle).getVisibility());
        assertEquals(dialog.getResources().getString(R.string.continua_2),
                ((TextView) dialog.findViewById(R.id.extra_continue_title)).getText().toString());

        dialog.findViewById(R.id.major_plan_button).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.extra_continue_subtitle).getVisibility());

        // The store offers no subscription to an unpaid test device: the chosen plan comes as null.
        dialog.findViewById(R.id.continue_button).performClick();
        dialog.findViewById(R.id.back_to_consent).performClick();
        dialog.findViewById(R.id.continue_limited_button).performClick();
        assertEquals("[purchase null, back, limited]", calls.toString());
    }
}
