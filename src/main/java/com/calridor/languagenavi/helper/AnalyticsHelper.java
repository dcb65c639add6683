package com.calridor.languagenavi.helper;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

/**
 * Turns analytics and crash reporting on and off.
 */
public final class AnalyticsHelper {

    /**
     * Set before Fabric.with, so a later call with enabled true skips a second initialisation.
     * Volatile makes the flag's value visible across threads.
     */
    private static volatile boolean crashReportingStarted = false;

    /**
     * Unlike crash reporting, analytics collection can be switched both on and off.
     */
    public static void setAnalyticsEnabled(Context context, boolean enabled) {
        Log.d("AnalyticsHelper", "Setting analytics state to: " + enabled);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    public static void setCrashReportingEnabled(Context context, boolean enabled) {
        Log.d("AnalyticsHelper", "Setting crash reporting state to: " + enabled);
        // Crashlytics is started only once; it is not turned off after it has
        // started.
        if (enabled && !crashReportingStarted) {
            crashReportingStarted = true;
            Fabric.with(context, new Crashlytics());
        }
    }
}
