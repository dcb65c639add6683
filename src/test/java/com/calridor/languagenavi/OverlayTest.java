/*
 * Robolectric tests of the accessibility service's translation overlay, built on the TestApp
 * helpers. Most tests store settings with choose, connect the service, and send events whose
 * source is a hand-built node tree. They then check the windows held by the shadow window manager
 * and the live list of overlay items. Translations come from the server set in TestApp, so most
 * checks first wait through awaitTranslations, which runs the delayed requests and then polls the
 * main looper. TestApp.TextNodeShadow is installed for the whole class so nodes can answer
 * requests for character locations, and the last two tests check the item pool's trimming and
 * TextFitter's size search directly.
 */
package com.calridor.languagenavi;

import static android.os.Looper.getMainLooper;
import static com.calridor.languagenavi.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.calridor.languagenavi.model.Language;
import com.calridor.languagenavi.services.AccessibilityService;
import com.calridor.languagenavi.services.OverlayItem;
import com.calridor.languagenavi.services.OverlayItem.ItemState;
import com.calridor.languagenavi.util.TextFitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.TextNodeShadow.class)
public class OverlayTest {

    @Test
    public void translatesTheChosenAppsTextsInPlace() throws Exception {
        // OCR is off for the app here, so the overlay needs a single window and no OCR panel.
        choose(APP, Language.ENGLISH, Language.SPANISH, false);
        AccessibilityService service = connectService();
        // The root has no text and spans the screen area; only its children carry text.
        AccessibilityNodeInfo root = node(null, null, 0, 0, 320, 470);
        // A text with links carries span keys in its extras beside the character locations.
        node(root, "Good morning", 10, 100, 310, 140).getExtras()
                .putIntegerArrayList("androidx.view.accessibility.AccessibilityNodeInfoCompat.SPANS_START_KEY", new ArrayList<>());
        // Of the texts below, only Good morning is expected to become an item: the time, the
        // one-letter text, the password node, the editable field and the node inside the field
        // must all be passed over for the single-item check to hold.
        node(root, "12:30", 10, 150, 310, 190);
        node(root, "A", 10, 200, 310, 240);
        node(root, "secret", 10, 250, 310, 290).setPassword(true);
        AccessibilityNodeInfo field = node(root, "Type here", 10, 300, 310, 340);
        field.setEditable(true);
        node(field, "Inside the field", 10, 300, 310, 340);
        // A window-state change from the chosen app is what first attaches the overlay and puts
        // the service in the foreground.
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, root);

        assertEquals(1, windows().size());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        List<OverlayItem> items = items(service);
        assertEquals(1, items.size());
        OverlayItem item = items.get(0);
        // Until the server answers, the item is TRANSLATING and shows its source text within the
        // node's screen bounds.
        assertEquals(ItemState.TRANSLATING, item.state);
        assertEquals("Good morning", item.displayText.toString());
        assertEquals(new RectF(10, 100, 310, 140), item.screenBounds);

        awaitTranslations(service);
        assertEquals(ItemState.TRANSLATED, item.state);
        assertEquals("Buenos días", item.displayText.toString());

        // The same text in another node shows its translation at once.
        node(root, "Good morning", 10, 400, 310, 440);
        send(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, APP, root);
        // No wait runs between this event and these checks, so both items being TRANSLATED can
        // only come from the answer already held for Good morning.
        assertEquals(2, items.size());
        for (OverlayItem shown : items) {
            assertEquals(ItemState.TRANSLATED, shown.state);
            assertEquals("Buenos días", shown.displayText.toString());
        }

        // Leaving for another app, with no source node, removes every overlay window and ends the
        // foreground state.
        send(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.other", null);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());

        // On return the overlay is attached again, and the item is TRANSLATED with no new wait, so
        // the earlier answer outlives the overlay's removal.
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, root);
        assertEquals(1, windows().size());
        assertEquals(ItemState.TRANSLATED, items.get(0).state);
        assertEquals("Buenos días", items.get(0).displayText.toString());

        // Destroying the service must also take down the overlay window.
        service.onDestroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void aPairTheServerLacksEndsInError() throws Exception {
        // The test's name says the server lacks English to French, so the request has to finish as
        // ERROR rather than stay TRANSLATING.
        choose(APP, Language.ENGLISH, Language.FRENCH, false);
        AccessibilityService service = connectService();
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, node(null, "Good morning", 10, 100, 310, 140));
        awaitTranslations(service);
        assertEquals(ItemState.ERROR, items(service).get(0).state);
    }

    @Test
    public void aRequestDroppedWithTheOverlayIsAskedAgainOnReturn() throws Exception {
        choose(APP, Language.ENGLISH, Language.SPANISH, false);
        AccessibilityService service = connectService();
        AccessibilityNodeInfo root = node(null, "Good morning", 10, 100, 310, 140);
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, root);
        OverlayItem item = items(service).get(0);
        // Advancing 250 ms runs the delayed request, so it is in flight when the app is left on
        // the next line.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        send(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.other", null);
        // Leaving the app while the request is open marks its item as ERROR at once.
        assertEquals(ItemState.ERROR, item.state);
        // This gives the server real time to answer, and the looper then runs whatever came back;
        // the dropped request's answer must not reach the item, which still shows its source text.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals("Good morning", item.displayText.toString());

        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, root);
        // Returning sends the request again, so the item goes back to TRANSLATING instead of
        // staying in ERROR.
        assertEquals(ItemState.TRANSLATING, item.state);
        awaitTranslations(service);
        assertEquals("Buenos días", item.displayText.toString());
    }

    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void anOverlayWhosePanelWasRefusedIsAttachedWholeOnTheNextEvent() {
        // OCR is on, so a full overlay takes two windows: the overlay and the panel holding the
        // OCR capture button.
        choose(APP, Language.ENGLISH, Language.SPANISH, true);
        AccessibilityService service = connectService();
        AccessibilityNodeInfo root = node(null, "Good morning", 10, 100, 310, 140);
        RefusingWindowManager.refuse = true;
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, root);
        // With the panel refused, no window is left attached, not even the overlay itself.
        assertTrue(windows().isEmpty());
        RefusingWindowManager.refuse = false;
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, root);
        // The next event, with the panel allowed again, attaches both windows.
        assertEquals(2, windows().size());
    }

    @Test
    public void eventBurstsRedrawTheCachedNodesAndWalkTheTreeOnceAfter() throws Exception {
        choose(APP, Language.ENGLISH, Language.SPANISH, false);
        AccessibilityService service = connectService();
        AccessibilityNodeInfo root = node(null, null, 0, 0, 320, 470);
        node(root, "Good morning", 10, 100, 310, 140);
        // The walk after the burst must still find Good night even though the last event's source
        // is swapped for an unrelated node below, so the active window's root is set here.
        shadowOf(service).setRootInActiveWindow(root);
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, root);
        awaitTranslations(service);

        // The fourth event less than 100 ms after the one before it starts a burst.
        for (int i = 0; i < 3; i++) {
            send(service, AccessibilityEvent.TYPE_VIEW_SCROLLED, APP, root);
        }
        // This node is added before the fourth event, so only the walk after the burst can find
        // it.
        node(root, "Good night", 10, 200, 310, 240);
        AccessibilityEvent last = send(service, AccessibilityEvent.TYPE_VIEW_SCROLLED, APP, root);
        // Once the callback returns, the recycled event is handed on with another window's data.
        ((ShadowAccessibilityRecord) Shadow.extract(last)).setSourceNode(node(null, "Sign in", 10, 300, 310, 340));
        List<OverlayItem> items = items(service);
        // Inside the burst only cached nodes are redrawn, so the new node has no item yet.
        assertEquals(1, items.size());
        assertEquals("Buenos días", items.get(0).displayText.toString());

        // After 100 ms with no further event, the walk runs once and adds an item for Good night,
        // not for the Sign in node now held by the recycled event; the item still shows its source
        // text because no answer has come yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, items.size());
        assertEquals("Good night", items.get(1).displayText.toString());
    }

    @Test
    public void trimmedItemsAreNotHandedOutWhileInUse() {
        OverlayItem.ItemPool pool = new OverlayItem.ItemPool();
        // The first frame obtains 10100 items and the second obtains only keys 0 to 99, so the
        // second frame's trim finds 10000 items that frame did not obtain.
        for (int key = 0; key < 10100; key++) {
            pool.obtainItem(key);
        }
        pool.swapFrame();
        for (int key = 0; key < 100; key++) {
            pool.obtainItem(key);
        }
        pool.trimUnused();
        pool.swapFrame();
        List<OverlayItem> inUse = new ArrayList<>();
        // Keys 50000 to 50099 are new in the third frame, so they may be served from items the
        // earlier trim let go; each one gets a marker.
        for (int key = 50000; key < 50100; key++) {
            OverlayItem item = pool.obtainItem(key);
            item.sourceText = "kept";
            inUse.add(item);
        }
        // Each item obtained in the current frame must still hold its marker after this trim.
        pool.trimUnused();
        for (OverlayItem item : inUse) {
            assertEquals("kept", item.sourceText);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textIsFittedAtTheLargestSizeThatFits() {
        TextPaint paint = new TextPaint();
        float size = TextFitter.fitTextSize(200, 40, "Good morning", paint);
        assertTrue(size > 6);
        assertTrue(fits(paint, size, 200, 40));
        // The returned size fits and one unit more does not, so the search finds the largest
        // fitting size to within one unit.
        assertFalse(fits(paint, size + 1, 200, 40));
        // In a 20 by 4 box nothing fits, and the result is exactly 6, the floor that the first
        // check stays above.
        assertEquals(6f, TextFitter.fitTextSize(20, 4, "Good morning", paint), 0f);
    }

    /** The device's window manager, refusing the OCR panel's window while the test says so. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        /**
         * Static so the test can switch refusal on and off between events; the test clears it
         * before its next event.
         */
        static boolean refuse;

        @Override
        @Implementation
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only a view holding the OCR capture button is refused, with the exception the
            // platform throws for a window it will not add; every other view is added as usual.
            if (refuse && view.findViewById(R.id.ocrCaptureButton) != null) {
                throw new WindowManager.BadTokenException();
            }
            super.addView(view, params);
        }
    }

    /**
     * Fits when the whole layout's height is within the box height and its first line's width is
     * within the box width; the widths of later lines are not checked.
     */
    private static boolean fits(TextPaint paint, float size, int width, int height) {
        TextPaint sized = new TextPaint(paint);
        sized.setTextSize(size);
        StaticLayout layout = TextFitter.buildLayout("Good morning", sized, width);
        return layout.getHeight() <= height && layout.getLineWidth(0) <= width;
    }
}
