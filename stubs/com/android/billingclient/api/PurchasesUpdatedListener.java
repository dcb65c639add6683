/*
 * Stand-in for Google Play Billing's purchase listener, which no registry here serves.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
