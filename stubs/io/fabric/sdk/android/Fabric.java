/*
 * Stand-in for Fabric, which no registry here serves: it starts nothing and only keeps the kits it
 * was given.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

public final class Fabric {
    private static final ArrayList<Object> kits = new ArrayList<>();

    public static void with(Context context, Object... startedKits) {
        kits.addAll(Arrays.asList(startedKits));
    }

    public static <T> T getKit(Class<T> type) {
        for (Object kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
