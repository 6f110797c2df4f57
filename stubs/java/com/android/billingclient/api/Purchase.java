// Stand-in for Google Play Billing's purchase (see BillingClient): the products it covers and its state.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String productType;
    private final List<String> products;
    private final int purchaseState;

    public Purchase(String productType, List<String> products, int purchaseState) {
        this.productType = productType;
        this.products = products;
        this.purchaseState = purchaseState;
    }

    /**
     * Play Billing's Purchase has no such getter; only this stub's query filters on it.
     */
    String getProductType() {
        return productType;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
