/*
 * Robolectric tests with native graphics for the screen text capture path. The
 * MediaProjectionManager handler returns a projection whose virtual display is null, and the
 * ImageReader handler records the listener and reader and returns a frame built from a Bitmap with
 * drawn text. capture taps the panel's capture button, draws the overlay until a listener is
 * registered, delivers two frames and waits for the progress view to hide. Static fields on these
 * handler classes carry state between the service and the test thread.
 */
package com.calridor.languagenavi;

import static android.os.Looper.getMainLooper;
import static com.calridor.languagenavi.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.calridor.languagenavi.helper.PreferenceStore;
import com.calridor.languagenavi.model.Language;
import com.calridor.languagenavi.services.AccessibilityService;
import com.calridor.languagenavi.services.OverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestApp.TextNodeShadow.class, OcrTest.ProjectionManagerShadow.class,
        OcrTest.ProjectionShadow.class, OcrTest.ScreenShadow.class})
public class OcrTest {

    @Test
    public void capturedTextIsShownAndTranslatedUntilCleared() throws Exception {
        PreferenceStore preferences = choose(APP, Language.ENGLISH, Language.SPANISH, true);
        AccessibilityService service = connectService();
        // Consent goes through MainActivity, so the broadcast and the stored flag are the ones the
        // real flow produces.
        giveConsent();
        assertTrue(preferences.hasCapturePermission());
        showApp(service);

        Bitmap screen = screen();
        // write returns the drawn text's pixel bounds, so the item positions can be checked
        // against them.
        Rect open = write(screen, "Open the settings", 100);
        Rect morning = write(screen, "Good morning", 300);
        capture(service, screen, 0);
        // The service closes the reader once the frame is used, and the close handler records this
        // by setting the field to null.
        assertNull("reader closed", ScreenShadow.reader);

        List<OverlayItem> items = items(service);
        assertEquals(2, items.size());
        assertEquals("Open the settings", items.get(0).sourceText.toString());
        assertEquals("Good morning", items.get(1).sourceText.toString());
        // The recognized boxes must lie within 4 pixels of the drawn text.
        assertEquals(open.top, items.get(0).screenBounds.top, 4);
        assertEquals(morning.top, items.get(1).screenBounds.top, 4);
        assertEquals(morning.left, items.get(1).screenBounds.left, 4);
        awaitTranslations(service);
        assertEquals("Buenos días", items.get(1).displayText.toString());

        // Clearing removes the recognized items and brings back the app's own text node.
        tap(panelView(R.id.ocrClearButton));
        assertEquals(1, items.size());
        assertEquals("Welcome back", items.get(0).sourceText.toString());

        int windows = windows().size();
        panelView(R.id.removeOcrButton).performClick();
        assertFalse(preferences.isOcrEnabledForApp(APP));
        // Removing OCR turns off the app's setting and closes exactly one window.
        assertEquals(windows - 1, windows().size());

        service.onDestroy();
        // Destroying the service stops the projection.
        assertTrue(ProjectionShadow.stopped);
    }

    @Test
    public void withoutConsentATapOnlyBringsThePanelBack() {
        choose(APP, Language.ENGLISH, Language.SPANISH, true);
        AccessibilityService service = connectService();
        showApp(service);
        // Reset here, so any reader that a capture registers after the tap would show up.
        ScreenShadow.listener = null;
        tap(panelView(R.id.ocrCaptureButton));
        assertEquals(View.VISIBLE, panelView(R.id.ocrCaptureButton).getRootView().getVisibility());
        assertEquals(View.VISIBLE, panelView(R.id.ocrCaptureButton).getVisibility());
        // Without consent no reader is registered, and the app's own node stays on the overlay.
        assertNull(ScreenShadow.listener);
        assertEquals("Welcome back", items(service).get(0).sourceText.toString());
    }

    @Test
    public void anEmptyScreenShowsTheToastAndTheAppsTextsAgain() throws Exception {
        choose(APP, Language.ENGLISH, Language.SPANISH, true);
        AccessibilityService service = connectService();
        giveConsent();
        showApp(service);
        capture(service, screen(), 0);
        // A blank screen recognizes nothing, which shows the empty toast and restores the app's
        // items.
        assertEquals(service.getString(R.string.empty_ocr), ShadowToast.getTextOfLatestToast());
        assertEquals("Welcome back", items(service).get(0).sourceText.toString());
    }

    @Test
    public void aRecognitionFailureBringsBackThePanelAndTheAppsTexts() throws Exception {
        choose(APP, Language.ENGLISH, Language.SPANISH, true);
        AccessibilityService service = connectService();
        giveConsent();
        showApp(service);
        // Rows padded to 40000 pixels make an image too large for the recognizer.
        capture(service, screen(), 40000);
        // A recognition failure shows no toast, unlike the empty case.
        assertNull(ShadowToast.getLatestToast());
        assertNull("reader closed", ScreenShadow.reader);
        assertEquals(View.VISIBLE, panelView(R.id.ocrCaptureButton).getVisibility());
        // After a failure the panel offers capture again, and there are no recognized items to
        // clear.
        assertEquals(View.GONE, panelView(R.id.ocrClearButton).getVisibility());
        assertEquals("Welcome back", items(service).get(0).sourceText.toString());
    }

    @Test
    public void aDragMovesThePanelAndTheReleaseKeepsItInsideTheOverlay() {
        choose(APP, Language.ENGLISH, Language.SPANISH, true);
        AccessibilityService service = connectService();
        showApp(service);
        // Idling lets the panel's window parameters settle before the starting position is read.
        shadowOf(getMainLooper()).idle();
        View capture = panelView(R.id.ocrCaptureButton);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) capture.getRootView().getLayoutParams();
        int x = params.x;
        int y = params.y;
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 260, 0));
        // A move from (200,300) to (150,260) shifts the panel by (-50,-40), the same as the
        // finger.
        assertEquals(x - 50, params.x);
        assertEquals(y - 40, params.y);
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1000, -1000, 0));
        // Releasing far above and left of the screen clamps the position to the overlay's top-left
        // corner, (0,0).
        assertEquals(0, params.x);
        assertEquals(0, params.y);
    }

    /** The main screen's consent flow, answered as Android's consent dialog does. */
    private static void giveConsent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.captureConsentButton).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The result intent carries an action, so the forwarded broadcast has an ORIGINAL_ACTION
        // to restore.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent("android.media.projection.CONSENT"));
        shadowOf(getMainLooper()).idle();
        // The stored grant makes updateButtons hide the consent button.
        assertEquals(View.GONE, activity.findViewById(R.id.captureConsentButton).getVisibility());
    }

    private static void showApp(AccessibilityService service) {
        // The node spans 10,400 to 310,440, inside the 320 by 470 screen and below the text
        // written in the tests.
        AccessibilityNodeInfo root = node(null, "Welcome back", 10, 400, 310, 440);
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, root);
        assertEquals(1, items(service).size());
    }

    private static Bitmap screen() {
        // Same size as the Image built in frame, so a packed pixel copy fills it row for row.
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        return screen;
    }

    private static Rect write(Bitmap screen, String text, int baseline) {
        Paint paint = new Paint();
        paint.setTextSize(28);
        paint.setAntiAlias(true);
        new Canvas(screen).drawText(text, 20, baseline, paint);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // getTextBounds measures from an origin on the baseline with a negative top, so shifting
        // by (20, baseline) gives screen coordinates.
        bounds.offset(20, baseline);
        return bounds;
    }

    private static View panelView(int id) {
        // Searches every overlay window and returns null when no window holds the id.
        for (View window : windows()) {
            View view = window.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static void tap(View view) {
        // A down and an up at the same point with no move in between, so the panel takes it as a
        // tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Taps capture, draws the overlay until it is blank, shows the screen in two frames and waits
     * for the recognizer.
     */
    private static void capture(AccessibilityService service, Bitmap screen, int paddedRow) throws Exception {
        ScreenShadow.listener = null;
        tap(panelView(R.id.ocrCaptureButton));
        View overlay = ReflectionHelpers.getField(service, "overlayView");
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Up to 100 draws 20 ms apart, about two seconds, stopping once the service has registered
        // its frame listener.
        for (int i = 0; i < 100 && ScreenShadow.listener == null; i++) {
            overlay.draw(canvas);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Four bytes per pixel. paddedRow 0 gives 320 × 4 = 1280 bytes per row; 40000 gives 160000
        // bytes per row, or 75,200,000 bytes for 470 rows, left all zero.
        int rowStride = Math.max(paddedRow, screen.getWidth()) * 4;
        ByteBuffer pixels = ByteBuffer.allocate(rowStride * screen.getHeight());
        if (paddedRow == 0) {
            // A packed copy matches the 1280-byte stride only when rows are not padded.
            screen.copyPixelsToBuffer(pixels);
        }
        ScreenShadow.frame = frame(pixels, rowStride);
        View progress = panelView(R.id.ocrProgress);
        ScreenShadow.listener.onImageAvailable(ScreenShadow.reader);
        // The first delivered frame is ignored, so progress appears only after the second.
        assertEquals("first frame skipped", View.INVISIBLE, progress.getVisibility());
        ScreenShadow.listener.onImageAvailable(ScreenShadow.reader);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Waits up to 400 × 50 ms, or 20 seconds, for recognition to end and the progress view to
        // hide.
        for (int i = 0; i < 400 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static Image frame(final ByteBuffer pixels, final int rowStride) {
        // A single plane with 4-byte pixels, matching format 1, which is RGBA_8888 in PixelFormat.
        final Image.Plane plane = new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 4;
            }

            @Override
            public ByteBuffer getBuffer() {
                // Rewound on each call, so every read starts at the first byte even though the
                // same buffer serves both frames.
                pixels.rewind();
                return pixels;
            }
        };
        return new Image() {
            @Override public int getFormat() { return 1; }
            @Override public int getWidth() { return 320; }
            @Override public int getHeight() { return 470; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
            // Closing does nothing, so the same Image object can be handed out again for the
            // second frame.
            @Override public void close() { }
        };
    }

    /** The device's screen capture: consent yields a projection. */
    @Implements(MediaProjectionManager.class)
    public static class ProjectionManagerShadow {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Null arguments are accepted because the constructor is replaced below with an empty
            // one.
            return Shadow.newInstance(MediaProjection.class, new Class<?>[] {Context.class, IMediaProjection.class, DisplayManager.class},
                    new Object[] {null, null, null});
        }
    }

    @Implements(MediaProjection.class)
    public static class ProjectionShadow {
        static boolean stopped;

        @Implementation
        protected void stop() {
            // Static, so the service's call is visible to the test after onDestroy.
            stopped = true;
        }

        @Implementation
        protected void __constructor__(Context context, IMediaProjection projection, DisplayManager displays) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // No display is created; frames reach the service only through the recorded listener.
            return null;
        }
    }

    /** The frames the projection's virtual display shows. */
    @Implements(ImageReader.class)
    public static class ScreenShadow {
        static ImageReader.OnImageAvailableListener listener;
        static ImageReader reader;
        static Image frame;
        @RealObject
        private ImageReader realReader;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener imageListener, Handler handler) {
            // The listener and the real reader are kept, so the test thread can deliver frames
            // itself.
            listener = imageListener;
            reader = realReader;
        }

        @Implementation
        protected Image acquireLatestImage() {
            // Every acquire returns whatever frame the test set last.
            return frame;
        }

        @Implementation
        protected void close() {
            // Setting the field to null records the close, which the tests check after a capture.
            reader = null;
        }
    }
}
