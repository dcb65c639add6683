/*
 * Helpers shared by the overlay tests. They register a launchable reader app, store the service's
 * settings, build and connect the service, build accessibility node trees and send events from
 * them. They also read back the overlay's items and the attached windows. Items are read by
 * reflection through the service's overlayView field and its list field, so those names must match
 * the service. awaitTranslations polls those items' states against the main looper until no
 * request is open.
 */
package com.calridor.languagenavi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.calridor.languagenavi.helper.PreferenceStore;
import com.calridor.languagenavi.model.Language;
import com.calridor.languagenavi.services.AccessibilityService;
import com.calridor.languagenavi.services.OverlayItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The other app's window and the translation server, as the tests stand them in.
 */
public final class TestApp {
    public static final String APP = "com.example.reader";
    public static final String SERVER = "http://localhost:2737";
    /**
     * Shared by every test in the run and never reset, so each node built gets an id no earlier
     * node has had.
     */
    private static long nextNodeId = 1;

    /**
     * Registers a launcher activity for APP, labelled Reader, so a package-manager query for
     * launcher activities finds it; choose calls it each time.
     */
    public static void installReader() {
        ResolveInfo reader = new ResolveInfo();
        reader.activityInfo = new ActivityInfo();
        reader.activityInfo.applicationInfo = new ApplicationInfo();
        reader.activityInfo.packageName = reader.activityInfo.applicationInfo.packageName = APP;
        reader.activityInfo.name = APP + ".Main";
        reader.nonLocalizedLabel = "Reader";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), reader);
    }

    /**
     * Stores the server, the app to scan, the language pair and whether OCR is on for that app;
     * the tests call it before connectService.
     */
    public static PreferenceStore choose(String app, Language from, Language to, boolean ocr) {
        installReader();
        PreferenceStore preferences = new PreferenceStore(RuntimeEnvironment.getApplication());
        preferences.setTranslationServer(SERVER);
        preferences.setScanPackageName(app);
        preferences.setFromLanguage(from);
        preferences.setToLanguage(to);
        preferences.setOcrEnabledForApp(app, ocr);
        return preferences;
    }

    public static AccessibilityService connectService() {
        // create runs only onCreate, so the system's connection callback is called by hand.
        AccessibilityService service = Robolectric.buildService(AccessibilityService.class).create().get();
        service.onServiceConnected();
        return service;
    }

    public static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String text, int left, int top, int right, int bottom) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        // Each node gets a fresh source id in window 1, so two nodes with equal text and bounds
        // are still distinct.
        node.setSourceNodeId(nextNodeId++, 1);
        node.setText(text);
        node.setClassName("android.widget.TextView");
        node.setVisibleToUser(true);
        node.setBoundsInScreen(new Rect(left, top, right, bottom));
        if (parent != null) {
            // The child link goes through the shadow, so a parent must be built before its
            // children.
            shadowOf(parent).addChild(node);
        }
        return node;
    }

    public static AccessibilityEvent send(AccessibilityService service, int type, String app, AccessibilityNodeInfo source) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(app);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        service.onAccessibilityEvent(event);
        // The event is returned so a test can change it after the callback, as the burst test does
        // with its source.
        return event;
    }

    public static List<OverlayItem> items(AccessibilityService service) {
        // Two reflection reads give the live list itself, not a copy, so a list taken before an
        // event shows the items that event adds; in the burst test it grows from one item to two.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "overlayView"), "list");
    }

    public static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // These are the views the shadow window manager holds, which the tests count as attached
        // overlay windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** Runs the delayed requests, then the main looper until the server has answered them all. */
    public static void awaitTranslations(AccessibilityService service) throws InterruptedException {
        // Advancing the clock 250 ms first runs the requests that wait on a delay. The loop then
        // sleeps 50 ms and runs the main looper, at most 200 times or about 10 seconds in all, and
        // stops once no item is TRANSLATING. On timeout it returns quietly, and the caller's own
        // assertions fail.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        for (int i = 0; i < 200 && translating(service); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * True if any item is still TRANSLATING; an empty item list counts as done.
     */
    private static boolean translating(AccessibilityService service) {
        for (OverlayItem item : items(service)) {
            if (item.state == OverlayItem.ItemState.TRANSLATING) {
                return true;
            }
        }
        return false;
    }

    /** The other app's TextView, answering where its characters are: evenly across the node. */
    @Implements(AccessibilityNodeInfo.class)
    public static class TextNodeShadow extends ShadowAccessibilityNodeInfo {
        /**
         * The node this shadow belongs to, whose bounds and extras are used below.
         */
        @RealObject
        private AccessibilityNodeInfo realNode;

        /**
         * Answers a character-location request by dividing the node's width evenly: for bounds 10
         * to 310 and a length of 12, each character is 25 px wide, the first spanning 10 to 35,
         * all at full node height. A length of zero gives an empty array, and the rectangles are
         * stored in the node's extras under the requested key.
         */
        @Implementation
        protected boolean refreshWithExtraData(String key, Bundle args) {
            Rect bounds = new Rect();
            realNode.getBoundsInScreen(bounds);
            int length = args.getInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_LENGTH);
            RectF[] characters = new RectF[length];
            float width = (float) bounds.width() / length;
            for (int i = 0; i < length; i++) {
                characters[i] = new RectF(bounds.left + i * width, bounds.top, bounds.left + (i + 1) * width, bounds.bottom);
            }
            realNode.getExtras().putParcelableArray(key, characters);
            return true;
        }
    }
}
