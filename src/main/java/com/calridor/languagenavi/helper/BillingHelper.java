/*
 * Wraps a Play Billing client so callers can start an in-app purchase or restore purchases without
 * managing the service connection themselves. Each request goes through runWhenConnected: on the
 * UI thread it runs at once if connected, or is queued in pendingTasks while a connection is
 * started. A successful setup marks the helper connected and flushes the queue. Purchases from the
 * purchase flow, the current-purchases query and the purchase history all end in handlePurchases,
 * which hands each token to PurchaseCallback and runs the one-shot onPurchaseFinished. Listener
 * callbacks switch to the UI thread through runOnMainThread before touching this shared state.
 */
package com.calridor.languagenavi.helper;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles payments and purchases.
 */
public final class BillingHelper {

    private final Activity activity;
    private final BillingClient billingClient;
    private final PurchaseCallback purchaseCallback;
    /**
     * Requests waiting for a connection, in the order they were made; they are added and drained
     * on the UI thread.
     */
    private final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    private BillingState connectionState = BillingState.IDLE;
    /**
     * Counts disconnects since the last successful setup, which resets it to 0.
     */
    private int connectionRetries;

    /**
     * Set by each purchase call, so a later call replaces an earlier one; cleared after it has run
     * once.
     */
    private Runnable onPurchaseFinished;

    private final Runnable flushPendingTasks = new Runnable() {
        @Override
        public void run() {
            // Runs the deferred tasks on the main thread.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The queue is copied and cleared before the loop, so a task that queues
                    // another request does not change the list being iterated; such a request
                    // waits for the next flush.
                    ArrayList<Runnable> tasks = new ArrayList<>(pendingTasks);
                    pendingTasks.clear();
                    for (Runnable task : tasks)
                        task.run();
                }
            });
        }
    };

    private final BillingClientStateListener stateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(int billingResponseCode) {
            // With any other code the state stays CONNECTING and queued tasks are kept;
            // runWhenConnected starts a connection only from IDLE.
            if (billingResponseCode == BillingClient.BillingResponse.OK) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        connectionRetries = 0;
                        connectionState = BillingState.CONNECTED;
                        flushPendingTasks.run();
                    }
                });
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            Log.d("BillingHelper", "Disconnected");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The state goes back to IDLE before the retry check. With no successful setup
                    // in between, the first and second disconnects give counts 1 and 2 and
                    // reconnect; the third gives 3 and stops.
                    connectionState = BillingState.IDLE;
                    // The number of reconnection attempts is limited.
                    if (++connectionRetries < 3)
                        startConnection();
                }
            });
        }
    };

    private final PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(int responseCode,
                                       final List<Purchase> purchases) {
            // Any other response code, or a null list, is dropped here, so onPurchaseFinished does
            // not run for it.
            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handlePurchases(purchases);
                    }
                });
            }
        }
    };

    public BillingHelper(Activity activity, PurchaseCallback purchaseCallback) {
        if (activity == null)
            throw new IllegalArgumentException();
        if (purchaseCallback == null)
            throw new IllegalArgumentException();
        this.activity = activity;
        this.purchaseCallback = purchaseCallback;
        // purchasesListener is a field initializer, so it is already set when the constructor body
        // builds the client.
        this.billingClient = BillingClient
                .newBuilder(activity)
                .setListener(purchasesListener)
                .build();
        // The connection starts at once; requests made before setup finishes are queued.
        startConnection();
    }

    private void runWhenConnected(final Runnable task) {
        if (task == null)
            throw new IllegalArgumentException();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (connectionState == BillingState.CONNECTED) {
                    task.run();
                } else {
                    pendingTasks.add(task);
                    // In CONNECTING a setup is already pending, so no second connection is
                    // started.
                    if (connectionState == BillingState.IDLE)
                        startConnection();
                }
            }
        });
    }

    /**
     * Every token is passed to the callback, so a token can arrive more than once: for example, a
     * restore passes both the current purchases and the history.
     */
    private void handlePurchases(List<Purchase> purchases) {

        Log.d("BillingHelper", "Processing purchases");
        for (Purchase purchase : purchases) {
            purchaseCallback.onPurchased(purchase.getPurchaseToken());
        }

        // An empty list leaves onPurchaseFinished in place for a later non-empty result; nulling
        // it after the run makes it fire only once.
        if (purchases.size() > 0 && onPurchaseFinished != null) {
            onPurchaseFinished.run();
            onPurchaseFinished = null;
        }
    }

    /**
     * CONNECTING is set before the call so that requests arriving meanwhile are queued without
     * starting another connection.
     */
    private void startConnection() {
        Log.d("BillingHelper", "Connecting...");
        connectionState = BillingState.CONNECTING;
        billingClient.startConnection(stateListener);
    }

    private void runOnMainThread(Runnable action) {
        activity.runOnUiThread(action);
    }

    private void queryInAppPurchases() {
        // queryPurchases returns synchronously; the history query is asynchronous, and its result
        // is moved back to the UI thread before handlePurchases runs.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            handlePurchases(result.getPurchasesList());
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(int responseCode,
                                                       final List<Purchase> purchases) {
                    if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handlePurchases(purchases);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Any restored purchases reach the PurchaseCallback given to the constructor.
     */
    public void restorePurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                queryInAppPurchases();
            }
        });
    }

    public void purchase(final String sku) {
        purchase(sku, null);
    }

    public void purchase(final String sku, Runnable onPurchaseFinished) {
        Log.d("BillingHelper", "Purchase " + sku + " requested");
        // Stored right away, before any connection exists, so it is set by the time the purchase
        // result reaches handlePurchases.
        this.onPurchaseFinished = onPurchaseFinished;
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                Log.d("BillingHelper", "Launching billing flow");
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    /**
     * Receives the purchase token of each purchase that handlePurchases processes.
     */
    public interface PurchaseCallback {
        void onPurchased(String purchaseToken);
    }

    /**
     * Only IDLE lets runWhenConnected start a connection, and only CONNECTED lets a task run at
     * once.
     */
    private enum BillingState {
        IDLE,
        CONNECTING,
        CONNECTED,
    }
}
