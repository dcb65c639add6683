/*
 * When a broadcast arrives, whatever the intent holds, stores null as the scan package name
 * through PreferenceStore.
 */
package com.calridor.languagenavi.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calridor.languagenavi.helper.PreferenceStore;

public final class ShutDownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceStore prefs = new PreferenceStore(context);
        prefs.setScanPackageName(null);
    }
}
