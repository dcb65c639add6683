/*
 * Draws translation boxes over the screen and animates them frame by frame. Callers fill the list
 * through addItem and clearItems. Each onDraw advances every item's appear phase and translating
 * pulse by the elapsed time, then draws its rounded background and text layout shifted by the
 * horizontal offset. It keeps invalidating while anything still moves, and stops otherwise.
 * requestBlank fades everything out over 0.3 seconds and runs its callback once a fully blank
 * frame has been drawn; ScreenCapturer relies on this to take a screenshot without the overlay.
 * cancelBlank restores normal drawing.
 */
package com.calridor.languagenavi.services;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import com.calridor.languagenavi.helper.NullLogger;

import java.util.ArrayList;

public final class OcrOverlayView extends View {
    /**
     * Callers get copies through getBaseFontPaintCopy, so they can change size or color without
     * altering this one.
     */
    private final TextPaint baseFontPaint = new TextPaint();
    private final Paint idlePaint = new Paint();
    private final Paint translatedPaint = new Paint();
    /**
     * Its color is rewritten every frame while an item is translating, blending the idle and
     * translated colors.
     */
    private final Paint translatingPaint = new Paint();
    private final Paint defaultPaint = new Paint();
    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private final Paint errorPaint = new Paint();
    /**
     * Items are drawn in insertion order, so later items paint over earlier ones.
     */
    private final ArrayList<OverlayItem> list = new ArrayList<>();
    /**
     * -1 means no animation is running, so the next frame measures zero elapsed time instead of
     * the whole idle gap.
     */
    private long lastFrameTime = -1L;
    private long frameWindowStart;
    private int frameCount;
    private Runnable blankCallback;
    private boolean blanking;
    /**
     * Seconds since requestBlank, summed from the clamped frame deltas.
     */
    private float blankAlpha;
    /**
     * Set on the first frame drawn at zero opacity; the callback runs on the frame after that.
     */
    private boolean blankReady;
    private Bitmap overlayBitmap;
    private int scrollX;

    public OcrOverlayView(Context context) {
        super(context);
        // Views without a background skip onDraw by default; this makes onDraw run.
        this.setWillNotDraw(false);
        this.setMinimumWidth(100);
        this.setMinimumHeight(100);
        this.baseFontPaint.setColor(Color.argb(255, 50, 50, 50));
        this.baseFontPaint.setAntiAlias(true);
        this.baseFontPaint.setTextSize(30);
        this.baseFontPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // The alpha values set here are overwritten in onDraw before each use, so only the RGB
        // parts matter.
        this.defaultPaint.setColor(Color.argb(242, 255, 255, 255));
        this.idlePaint.setColor(Color.argb(242, 180, 180, 180));
        this.translatedPaint.setColor(Color.argb(242, 255, 255, 255));
        this.translatingPaint.setColor(Color.argb(242, 180, 180, 180));
        this.errorPaint.setColor(Color.argb(242, 255, 200, 200));
    }

    public void clearItems() {
        list.clear();
    }

    public void addItem(final OverlayItem item) {
        if (item == null) {
            throw new IllegalArgumentException();
        }
        list.add(item);
    }

    // Fades the overlay out and runs the callback once it is fully blank.
    public void requestBlank(final Runnable callback) {
        NullLogger.log("Requesting blank");
        // Calling again restarts the fade from fully visible and replaces any callback that had
        // not run yet.
        blankCallback = callback;
        blanking = true;
        blankAlpha = 0.0f;
        blankReady = false;
        this.invalidate();
    }

    public void cancelBlank() {
        NullLogger.log("Cancel blank");
        // Only stops the fade; the stored callback and progress stay until the next requestBlank
        // resets them.
        blanking = false;
        this.invalidate();
    }

    public TextPaint getBaseFontPaintCopy() {
        return new TextPaint(baseFontPaint);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        boolean requestAnother = false;
        int translation = scrollX;
        long currentFrameTime = System.currentTimeMillis();
        ++frameCount;
        if (currentFrameTime - frameWindowStart >= 1000L) {
            frameCount = 0;
            frameWindowStart = currentFrameTime;
        }

        // The local keeps the previous time for the delta while the field moves to now; after an
        // idle stop (-1) the delta is zero.
        long lastFrameTime = this.lastFrameTime;
        this.lastFrameTime = currentFrameTime;
        if (lastFrameTime == -1L) {
            lastFrameTime = currentFrameTime;
        }

        // Clamping to 32 ms keeps a stalled frame from jumping animations ahead, e.g. a 200 ms gap
        // advances them only 0.032 s.
        float dt = (currentFrameTime - lastFrameTime) / 1000.0f;
        if (dt > 0.032f) {
            dt = 0.032f;
        }

        float blankRatio = 1.0f;
        // The fade ratio is 1 minus elapsed over 0.3 s, e.g. 0.15 s gives 0.5, and anything past
        // 0.3 s gives 0.
        if (blanking) {
            blankAlpha += dt;
            if (blankAlpha > 0.3f) {
                blankRatio = 0.0f;
            } else {
                blankRatio = 1.0f - (blankAlpha / 0.3f);
            }
        }

        final Paint idleBrush = idlePaint;
        final Paint translatedBrush = translatedPaint;
        final Paint translatingBrush = translatingPaint;
        final Paint defaultBrush = defaultPaint;
        final Paint errorBrush = errorPaint;
        final ArrayList<OverlayItem> itemList = list;

        OverlayItem item;
        for (int i = 0, count = itemList.size(); i < count; ++i) {
            item = itemList.get(i);
            // Items without a built layout are neither drawn nor animated, and they don't keep the
            // redraw loop going.
            if (item.layout != null) {
                float mountRatio = 1.0f;

                switch (item.phase) {
                    // The delay phase draws nothing, and continue here moves on to the next item,
                    // not just out of the switch. At about 16 ms per frame, progress grows 0.16
                    // per frame, so APPEARING starts after about 7 frames.
                    case DELAY_APPEARING: {
                        float newPhaseProgress = item.phaseProgress + dt / item.phase.duration;
                        if (newPhaseProgress >= 1.0f) {
                            item.phaseProgress = 0.0f;
                            item.phase = OverlayItem.AnimPhase.APPEARING;
                        } else {
                            item.phaseProgress = newPhaseProgress;
                        }
                        requestAnother = true;
                        continue;
                    }
                    case APPEARING: {
                        // mountRatio rises linearly over 0.2 s and scales both background and text
                        // alpha, e.g. 0.1 s in, the item draws at half opacity.
                        float newPhaseProgress = item.phaseProgress + dt / item.phase.duration;
                        if (newPhaseProgress >= 1.0f) {
                            item.phaseProgress = 0.0f;
                            item.phase = OverlayItem.AnimPhase.SHOWN;
                            mountRatio = 1.0f;
                        } else {
                            item.phaseProgress = newPhaseProgress;
                            requestAnother = true;
                            mountRatio = newPhaseProgress;
                        }
                        break;
                    }
                    case SHOWN: {
                        mountRatio = 1.0f;
                        break;
                    }
                    // Hidden items skip drawing and animation entirely.
                    case HIDDEN: {
                        // Do nothing.
                        continue;
                    }
                }

                Paint brush = null;
                switch (item.state) {
                    case IDLE: {
                        brush = idleBrush;
                        break;
                    }
                    case TRANSLATING: {
                        // Progress wraps from 1 back to 0 each second, and clampedRatio turns it
                        // into a triangle wave: 0.25 gives 0.5, 0.5 gives 1, and 0.75 gives 0.5.
                        // The color therefore pulses from idle to translated and back.
                        float newProgress = item.translateProgress + dt;
                        if (newProgress > 1.0f) {
                            newProgress = 0;
                        }
                        item.translateProgress = newProgress;
                        final float clampedRatio = (newProgress > 0.5f)
                                ? (0.5f - (newProgress - 0.5f)) * 2.0f : newProgress * 2.0f;
                        // The one translating brush is shared, so each translating item sets its
                        // own color just before its own draw.
                        translatingBrush.setColor(((Integer) colorEvaluator.evaluate(
                                clampedRatio, idleBrush.getColor(), translatedBrush.getColor())).intValue());
                        brush = translatingBrush;
                        requestAnother = true;
                        break;
                    }
                    case ERROR: {
                        brush = errorBrush;
                        break;
                    }
                    case TRANSLATED:
                    default: {
                        brush = defaultBrush;
                        break;
                    }
                }

                // The background gets 95% of the mounted and faded opacity, and the text gets the
                // full value, e.g. mountRatio 0.5 with no fade gives alpha 121 and 127.
                brush.setAlpha((int) (255.0f * mountRatio * 0.95 * blankRatio));
                item.paint.setAlpha((int) (255.0f * mountRatio * blankRatio));

                // The offset is applied only for this draw and undone at once, so stored bounds
                // stay unshifted between frames.
                item.screenBounds.left += translation;
                item.screenBounds.right += translation;
                canvas.drawRoundRect(item.screenBounds, 3.0f, 3.0f, brush);
                item.screenBounds.left -= translation;
                item.screenBounds.right -= translation;

                canvas.save();

                // The layout draws from its own origin, so the canvas moves to the item's shifted
                // top-left; restore returns it for the next item.
                final float tx = item.screenBounds.left + translation;
                final float ty = item.screenBounds.top;
                canvas.translate(tx, ty);
                item.layout.draw(canvas);
                canvas.restore();
            }
        }

        if (overlayBitmap != null) {
            // The bitmap is drawn over all items at alpha 127; defaultBrush's alpha is set again
            // on the next frame before any item uses it.
            defaultBrush.setAlpha(127);
            canvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, defaultBrush);
        }

        // Run the blank callback only after one fully blank frame has been drawn.
        if (blanking && blankRatio == 0.0f) {
            if (blankReady) {
                // The field is cleared before the callback runs, so a redraw the callback causes
                // can't run it a second time.
                Runnable callback = blankCallback;
                blankCallback = null;
                if (callback != null) {
                    callback.run();
                }
            } else {
                blankReady = true;
                this.invalidate();
            }
        }

        // Drawing stops when nothing is moving and any blank has passed its ready frame; resetting
        // lastFrameTime makes the next start measure from zero. Otherwise invalidating keeps
        // onDraw looping.
        if (!requestAnother && (!blanking || blankReady)) {
            this.lastFrameTime = -1L;
        } else {
            this.invalidate();
        }
    }

    public void setBitmap(final Bitmap bitmap) {
        // Takes effect only at the next draw, because nothing here invalidates.
        overlayBitmap = bitmap;
    }

    public void setTranslation(final int translation) {
        // A horizontal pixel offset added to every item's x position; like setBitmap, it needs a
        // separate invalidate to show.
        scrollX = translation;
    }
}
