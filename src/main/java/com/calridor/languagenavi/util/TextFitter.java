/*
 * Finds the largest text size that fits a box by binary search between 6 and 64. Each candidate is
 * measured with a centered StaticLayout wrapped to the box width, checking both height and widest
 * line.
 */
package com.calridor.languagenavi.util;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public final class TextFitter {
    /**
     * min always holds the lower bound that is returned, so the result lies between 6 and 64.
     */
    public static float fitTextSize(int width, int height, CharSequence text, TextPaint textPaint) {
        float min = 6.0f, max = 64.0f, diff = max - min;
        for (int i = 1; i < 30; i++) {
            // The range halves each pass (58, 29, 14.5, 7.25, 3.625, 1.8125, 0.906), so six sizes
            // are measured before this stops, well under the 30-pass cap.
            if (diff <= 1) {
                break;
            }
            final float size = (max + min) / 2;
            int targetHeight = measureHeight(text, textPaint, width, size);
            int targetWidth = measureWidth(text, textPaint, width, size);
            // A size that is too tall or too wide lowers the upper bound; otherwise it becomes the
            // new lower bound, e.g. the first candidate is 35.
            if (targetHeight > height || targetWidth > width) {
                max = size;
            } else {
                min = size;
            }
            diff = max - min;
        }
        return min;
    }

    public static StaticLayout buildLayout(CharSequence text, TextPaint textPaint, int width) {
        // fitTextSize measures through this same builder, so a fitted size is checked against the
        // layout this returns.
        return new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
    }

    private static int measureHeight(CharSequence text, TextPaint textPaint, int width, float textSize) {
        // The paint is copied so the caller's paint keeps its text size.
        TextPaint paint = new TextPaint(textPaint);
        paint.setTextSize(textSize);

        StaticLayout layout = buildLayout(text, paint, width);
        return layout.getHeight();
    }

    private static int measureWidth(CharSequence text, TextPaint textPaint, int width, float textSize) {
        TextPaint paint = new TextPaint(textPaint);
        paint.setTextSize(textSize);

        StaticLayout layout = buildLayout(text, paint, width);
        // The widest line is measured, since any line can hold a word wider than the layout.
        float widest = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            widest = Math.max(widest, layout.getLineWidth(i));
        }
        return (int) widest;
    }
}
