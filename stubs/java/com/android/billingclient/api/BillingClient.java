// Stand-in for Google Play Billing's client (Google Play cannot be reached here): the connection always succeeds,
// the store has no product for sale and holds no purchase, and a purchase flow ends unpaid (USER_CANCELED). Only a
// test's own call (setPurchasesForTest) puts purchases on the account.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private static final List<Purchase> accountPurchases = Collections.synchronizedList(new ArrayList<>());

    /** Test hook: the purchases the account holds from now on. */
    public static void setPurchasesForTest(List<Purchase> purchases) {
        accountPurchases.clear();
        if (purchases != null) {
            accountPurchases.addAll(purchases);
        }
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; Play Billing needs it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Answers at once, on the caller's thread; Play Billing connects asynchronously.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        List<Purchase> result = new ArrayList<>();
        synchronized (accountPurchases) {
            for (Purchase purchase : accountPurchases) {
                if (productType.equals(purchase.getProductType())) {
                    result.add(purchase);
                }
            }
        }
        // The listener is called before this returns, unlike Play Billing's asynchronous query.
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), result);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
        if (listener != null) {
            listener.onPurchasesUpdated(result, null);
        }
        return result;
    }
}
