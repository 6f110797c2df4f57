/*
 * Checks that BillingManager unlocks the extras only when the account holds a purchased extra
 * subscription, and that a purchase flow ending unpaid is reported to its listener. Each test sets
 * the account's purchases with BillingClient.setPurchasesForTest, then calls refreshPurchases or
 * launchBillingFlow and reads isExtraActive and areAdsDisabled.
 */
package com.calterel.android.calterel.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @After
    public void clearAccount() {
        // Resets the account to no purchases after every test, so a purchase set by one test
        // cannot leave the extras active in the next.
        BillingClient.setPurchasesForTest(null);
    }

    private static Purchase purchase(String product, int state) {
        return new Purchase(BillingClient.ProductType.SUBS, Collections.singletonList(product), state);
    }

    @Test
    public void extrasStayUnpaidUntilTheAccountHoldsAPurchasedExtraSubscription() {
        BillingManager billing = BillingManager.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(billing.isExtraActive());
        assertFalse(billing.areAdsDisabled());

        // A purchased subscription to any other product must leave the extras locked.
        BillingClient.setPurchasesForTest(Collections.singletonList(purchase("other_product", Purchase.PurchaseState.PURCHASED)));
        billing.refreshPurchases();
        assertFalse(billing.isExtraActive());

        BillingClient.setPurchasesForTest(Collections.singletonList(purchase(BillingManager.EXTRA_SUB_ANNUALE, Purchase.PurchaseState.PURCHASED)));
        billing.refreshPurchases();
        assertTrue(billing.isExtraActive());
        assertTrue(billing.areAdsDisabled());

        // Null purchases leave the account empty, and after the refresh the extras are locked
        // again: refreshPurchases revokes as well as grants.
        BillingClient.setPurchasesForTest(null);
        billing.refreshPurchases();
        assertFalse(billing.isExtraActive());
    }

    @Test
    public void purchaseFlowThatEndsUnpaidTellsTheListener() {
        BillingManager billing = BillingManager.getInstance(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Boolean> refreshed = new AtomicReference<>();
        billing.setBillingListener(refreshed::set);

        ProductDetails product = new ProductDetails(BillingManager.EXTRA_SUB_MENSILE, Collections.singletonList(
                new ProductDetails.SubscriptionOfferDetails("offer", new ProductDetails.PricingPhases(Collections.singletonList(
                        new ProductDetails.PricingPhase("2,99 €", 2990000))))));
        billing.launchBillingFlow(activity, product, true);

        // refreshed stays null until the listener runs, and assertFalse on a null Boolean throws
        // on unboxing, so this also requires the listener to have been called, with false, before
        // launchBillingFlow returns.
        assertFalse(refreshed.get());
        assertFalse(billing.isExtraActive());
    }
}
