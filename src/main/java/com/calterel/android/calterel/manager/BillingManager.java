/*
 * Process-wide holder of the Play Billing client for the extra subscriptions. Construction
 * connects and refreshes the cached active flag. Later queries and purchase flows go through
 * connect, which runs the request immediately when already connected, or after a successful setup.
 * Purchase results arrive in onPurchasesUpdated, which updates the flag and, when
 * launchBillingFlow asked for it, tells the registered BillingListener. The cached flag in
 * SharedPreferences is the only state read by isExtraActive and areAdsDisabled.
 */
package com.calterel.android.calterel.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The "extra" subscriptions (monthly, six-monthly, yearly) through Google Play Billing. The subscription counts as
 * active only while Google Play reports a purchased one; the last answer is kept (pref file billing, key
 * extra_active) so it holds before the store answers at the next start. An active subscription also removes ads.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * These are the Play product ids of the three subscriptions. coversExtra and
     * getAvailableSubscriptions both depend on these exact strings.
     */
    public static final String EXTRA_SUB_MENSILE = "extra_sub_mensile";
    public static final String EXTRA_SUB_SEMESTRALE = "extra_sub_semestrale";
    public static final String EXTRA_SUB_ANNUALE = "extra_sub_annuale";

    private static final String PREFS = "billing";
    private static final String EXTRA_ACTIVE = "extra_active";

    /**
     * Told when a purchase flow ends: true when it made the subscription active.
     */
    public interface BillingListener {
        void needsToRefreshUI(boolean refreshUI);
    }

    /**
     * Receives the subscription products on sale (possibly none).
     */
    public interface ProductDetailsListener {
        void onProductDetails(List<ProductDetails> productDetails);
    }

    private static BillingManager instance;

    /**
     * This holds the cached subscription answer under EXTRA_ACTIVE.
     */
    private final SharedPreferences prefs;
    private final BillingClient billingClient;
    private BillingListener billingListener;
    /**
     * Set by the connection callbacks, which may run on another thread. Unsynchronised.
     */
    private boolean connected;

    private BillingManager(Context context) {
        Context appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        billingClient = BillingClient.newBuilder(appContext).setListener(this).enablePendingPurchases().build();
        // Every new process connects and re-queries purchases, so an expired subscription is
        // corrected once Play answers.
        connect(this::refreshPurchases);
    }

    public static synchronized BillingManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used. The client is built and the connection
            // starts at that moment.
            instance = new BillingManager(context);
        }
        return instance;
    }

    /**
     * The instance made by an earlier getInstance(Context); null before.
     */
    public static BillingManager getInstance() {
        // Returns null until getInstance(Context) has run, so callers of this overload must handle
        // null.
        return instance;
    }

    /**
     * When setup fails, onReady is never run, so the request it wraps is dropped without any
     * callback. Example: a failed setup means a ProductDetailsListener is never called.
     */
    private void connect(Runnable onReady) {
        if (connected) {
            onReady.run();
            return;
        }
        // Each call made while not connected starts its own connection attempt with its own
        // onReady.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    onReady.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, the next connect call starts a new connection before running
                // its request.
                connected = false;
            }
        });
    }

    /**
     * True when at least one purchase is in the PURCHASED state and lists one of the three product
     * ids. Pending purchases and other products do not count, and null gives false.
     */
    private static boolean coversExtra(List<Purchase> purchases) {
        if (purchases == null) {
            return false;
        }
        List<String> extras = Arrays.asList(EXTRA_SUB_MENSILE, EXTRA_SUB_SEMESTRALE, EXTRA_SUB_ANNUALE);
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                for (String product : purchase.getProducts()) {
                    if (extras.contains(product)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Asks Google Play which subscriptions the account holds and keeps the answer.
     */
    public void refreshPurchases() {
        // Only an OK answer overwrites the cache. An OK answer without an extra purchase stores
        // false, while an error keeps the last stored value.
        connect(() -> billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                prefs.edit().putBoolean(EXTRA_ACTIVE, coversExtra(purchases)).apply();
            }
        }));
    }

    public boolean isExtraActive() {
        // This is false until a first OK answer or purchase has been stored.
        return prefs.getBoolean(EXTRA_ACTIVE, false);
    }

    public boolean areAdsDisabled() {
        // Ads follow the subscription flag alone.
        return isExtraActive();
    }

    public void setBillingListener(BillingListener listener) {
        this.billingListener = listener;
    }

    public void removeBillingListener() {
        this.billingListener = null;
    }

    public void getAvailableSubscriptions(ProductDetailsListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Queries all three subscriptions in one request.
        for (String id : Arrays.asList(EXTRA_SUB_ANNUALE, EXTRA_SUB_SEMESTRALE, EXTRA_SUB_MENSILE)) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        // The listener gets an empty list instead of null, and this happens on any response code,
        // including errors.
        connect(() -> billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) ->
                listener.onProductDetails(productDetailsList != null ? productDetailsList : Collections.emptyList())));
    }

    public void launchBillingFlow(Activity activity, ProductDetails productDetails) {
        launchBillingFlow(activity, productDetails, false);
    }

    /**
     * Starts the purchase of a subscription with its first offer. With notifyListener the BillingListener is told
     * how it ended.
     */
    public void launchBillingFlow(Activity activity, ProductDetails productDetails, boolean notifyListener) {
        // Without an offer nothing is launched. A listener that asked to be told gets false right
        // away.
        if (productDetails == null || productDetails.getSubscriptionOfferDetails() == null || productDetails.getSubscriptionOfferDetails().isEmpty()) {
            if (notifyListener && billingListener != null) {
                billingListener.needsToRefreshUI(false);
            }
            return;
        }
        BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                .build();
        // This is set before the flow starts because onPurchasesUpdated reads it when the flow
        // ends.
        notifyOnUpdate = notifyListener;
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productParams)).build());
    }

    /**
     * This is whether the next onPurchasesUpdated call should notify the BillingListener. It is
     * cleared after every update.
     */
    private boolean notifyOnUpdate;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // This can only set the cached flag to true. A cancelled or failed purchase leaves the
        // stored value as it was.
        boolean purchased = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && coversExtra(purchases);
        if (purchased) {
            prefs.edit().putBoolean(EXTRA_ACTIVE, true).apply();
        }
        if (notifyOnUpdate && billingListener != null) {
            billingListener.needsToRefreshUI(purchased);
        }
        // The flag is reset so later purchase updates do not notify the listener unless a new flow
        // asks for it.
        notifyOnUpdate = false;
    }
}
