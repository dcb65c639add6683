/*
 * Stand-in for Google Play Billing's purchase, which no registry here serves.
 */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String sku;
    private final String purchaseToken;

    /**
     * Takes the SKU and token directly; Play Billing builds a Purchase from purchase JSON and a
     * signature.
     */
    public Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
