/*
 * Takes a single screenshot through media projection and runs on-device text recognition on it,
 * reporting the blocks through Callback. Capture permission arrives as a broadcast carrying the
 * projection result, which is stored once and reused. requestCapture has the overlay fade out, and
 * when it is blank a virtual display mirrors the screen into an ImageReader. The second frame is
 * copied to a bitmap, the status bar strip is cropped off, and the bitmap goes to the recognizer.
 * Success or failure then releases the capture objects, restores the overlay and clears the
 * capturing flag on the handler's thread before calling back.
 */
package com.calridor.languagenavi.services;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.calridor.languagenavi.helper.NullLogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class ScreenCapturer {
    /**
     * Bound to the looper of the thread that builds this object, so image frames and result
     * handling run there.
     */
    private final Handler handler = new Handler();
    private final Service service;
    private final OcrOverlayView overlay;
    private final Callback callback;
    private final MediaProjectionManager projectionManager;
    /**
     * Restores the intent's action from ORIGINAL_ACTION and reads the result code from RESULT_CODE
     * before the intent is kept as projection data.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            NullLogger.log("PERMISSION RESULT RECEIVED!");
            intent.setAction(intent.getStringExtra("ORIGINAL_ACTION"));
            onPermissionResult(intent.getIntExtra("RESULT_CODE", 0), intent);
        }
    };
    /**
     * Filled and emptied inside one recognizer success callback; it only collects blocks for
     * conversion to an array.
     */
    private final ArrayList<OcrBlock> pendingBlocks = new ArrayList<>();
    private MediaProjection projection;
    private Display display;
    /**
     * Pixel height of a 24 dp top strip; it is cropped off the screenshot and added back to
     * recognized box coordinates, so they match screen positions.
     */
    private int statusBarOffset;
    private boolean permissionGranted;
    private int resultCode;
    private Intent resultData;
    private int screenDensity;
    private int screenWidth;
    private int screenHeight;
    private boolean initialized;
    /**
     * True from requestCapture until the recognition result is handled, which blocks overlapping
     * captures.
     */
    private boolean capturing;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    public ScreenCapturer(final Service service,
                          final OcrOverlayView overlay,
                          final Callback callback) {
        this.service = service;
        this.overlay = overlay;
        this.callback = callback;

        projectionManager = (MediaProjectionManager) service.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // RECEIVER_NOT_EXPORTED, available from Android 13, keeps other apps from delivering this
        // broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            service.registerReceiver(permissionReceiver,
                    new IntentFilter("CAPTURE_PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            service.registerReceiver(permissionReceiver,
                    new IntentFilter("CAPTURE_PERMISSION"));
        }
    }

    private void onPermissionResult(final int resultCode, final Intent data) {
        // Only the first granted result is kept and later ones are ignored; a denial changes
        // nothing, so a later grant still counts.
        if (permissionGranted) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            NullLogger.log("Not enabled");
            return;
        }
        permissionGranted = true;
        this.resultCode = resultCode;
        resultData = data;
    }

    private void handleScreenshot(final Bitmap bitmap) {
        NullLogger.log("onScreenshotCaptured");
        callback.onProgress();
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
        // Recognition runs asynchronously, and both listeners post their cleanup to the handler,
        // so fields change on the handler's thread.
        FirebaseVision.getInstance().getOnDeviceTextRecognizer().processImage(image)
                .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                    @Override
                    public void onSuccess(final FirebaseVisionText result) {
                        for (FirebaseVisionText.TextBlock block : result.getTextBlocks()) {
                            // Boxes are shifted down by statusBarOffset because recognition ran on
                            // the cropped image.
                            pendingBlocks.add(new OcrBlock(block, statusBarOffset));
                        }
                        final OcrBlock[] blocks = pendingBlocks.toArray(new OcrBlock[pendingBlocks.size()]);
                        pendingBlocks.clear();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The bitmap is recycled only after recognition has finished with
                                // it.
                                bitmap.recycle();
                                releaseCapture();
                                overlay.cancelBlank();
                                capturing = false;
                                // All blocks are returned as children of one root block with empty
                                // bounds and text.
                                callback.onResult(new OcrBlock(blocks));
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bitmap.recycle();
                        releaseCapture();
                        overlay.cancelBlank();
                        capturing = false;
                        callback.onFailure();
                    }
                });
            }
        });
    }

    /**
     * Runs only after the overlay is blank. Each call builds a new reader and virtual display at
     * the real screen size, and releaseCapture tears both down after recognition.
     */
    private void requestScreenshot() {
        NullLogger.log("Request screenshot start");
        Point point = new Point();
        display.getRealSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        // Holding up to two images lets acquireLatestImage drop an older frame.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageListener(), handler);
        // Frames mirrored into the reader's surface reach ImageListener on the handler.
        virtualDisplay = projection.createVirtualDisplay("ScreenCapture", screenWidth, screenHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        NullLogger.log("Request screenshot end");
    }

    private void releaseCapture() {
        if (imageReader != null) {
            // The listener is detached first, so no frame is delivered to a reader being closed;
            // the display is released before the reader it renders into.
            imageReader.setOnImageAvailableListener(null, null);
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    public void release() {
        // Unregistering the same receiver twice throws, so release must be called only once.
        service.unregisterReceiver(permissionReceiver);
        releaseCapture();
        if (projection != null) {
            projection.stop();
        }
    }

    public void requestCapture() {
        // A missing permission or a capture already running reports failure right away instead of
        // queuing.
        if (!permissionGranted || capturing) {
            callback.onFailure();
            return;
        }
        NullLogger.log("Starting OCR");
        // The projection and display metrics are set up on the first capture and reused, so later
        // permission broadcasts don't replace the projection.
        if (!initialized) {
            projection = projectionManager.getMediaProjection(resultCode, resultData);
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            screenDensity = metrics.densityDpi;
            statusBarOffset = (int) (24.0f * service.getResources().getDisplayMetrics().density);
            initialized = true;
        }
        // The screenshot waits for the blank callback, so the overlay isn't in the image; posting
        // moves it out of the onDraw call that runs the callback.
        overlay.requestBlank(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        NullLogger.log("Blank reached, requesting screenshot...");
                        requestScreenshot();
                    }
                });
            }
        });
        // Set here safely, because the blank callback only runs in a later draw.
        capturing = true;
    }

    public interface Callback {
        void onFailure();

        void onResult(OcrBlock block);

        void onProgress();
    }

    public static final class OcrBlock {
        public final Rect bounds;
        public final String text;
        public final OcrBlock[] children;
        /**
         * Leaf blocks get an empty array rather than null, so children.length can always be read.
         */
        private final OcrBlock[] noChildren = new OcrBlock[0];

        public OcrBlock(final FirebaseVisionText.TextBlock textBlock, int statusBarOffset) {
            bounds = textBlock.getBoundingBox();
            // Moves the top and bottom down by the offset, e.g. 100..140 with offset 63 becomes
            // 163..203.
            bounds.set(bounds.left, bounds.top + statusBarOffset, bounds.right, bounds.bottom + statusBarOffset);
            text = textBlock.getText();
            children = noChildren;
        }

        public OcrBlock(final OcrBlock[] children) {
            this.bounds = new Rect();
            this.text = "";
            this.children = children;
        }
    }

    private final class ImageListener implements ImageReader.OnImageAvailableListener {
        /**
         * A new listener is made for each capture, so the frame count restarts for every
         * screenshot.
         */
        private boolean captured;
        private int count;

        // The first frame is skipped; only the second one is turned into a screenshot.
        @Override
        public void onImageAvailable(final ImageReader reader) {
            overlay.invalidate();
            Image image = null;
            try {
                image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                ++count;
                if (count < 2) {
                    NullLogger.log("FIRST IMAGE RECEIVED");
                    return;
                } else if (!captured) {
                    NullLogger.log("SECOND IMAGE RECEIVED");
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buf = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    // Rows may be padded past width times pixel size, so the bitmap is widened by
                    // the padding in pixels, letting copyPixelsFromBuffer line up rows. For
                    // example, width 1080 at 4 bytes per pixel with a row stride of 4352 gives 32
                    // extra bytes, or 8 extra pixels.
                    int extraWidth = planes[0].getRowStride() - (screenWidth * pixelStride);
                    Bitmap bitmap = Bitmap.createBitmap(screenWidth + (extraWidth / pixelStride),
                            screenHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buf);
                    // Removes statusBarOffset rows from the top and keeps any padding columns on
                    // the right.
                    Bitmap crop = Bitmap.createBitmap(bitmap, 0, statusBarOffset,
                            bitmap.getWidth(), bitmap.getHeight() - statusBarOffset);
                    bitmap.recycle();
                    handleScreenshot(crop);
                    // Frames after this one are closed without processing.
                    captured = true;
                }
            } catch (final Exception ignored) {
                // Do nothing.
            } finally {
                // Each acquired image is closed to free its slot; with only two slots, images left
                // open would stall the reader.
                if (image != null) {
                    image.close();
                }
            }
        }
    }
}
