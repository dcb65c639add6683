/*
 * Answers the AccessibilityNode queries from a block's stored box and text, such as the root block
 * ScreenCapturer builds from recognized text. It returns fixed values for visibility, editability,
 * password and class name.
 */
package com.calridor.languagenavi.services;

import android.graphics.Rect;
import android.graphics.RectF;

/*
Presents an OCR text block through the same node interface used for accessibility nodes.
*/
public final class OcrNodeWrapper extends AccessibilityNode {
    private final ScreenCapturer.OcrBlock block;

    public OcrNodeWrapper(final ScreenCapturer.OcrBlock block) {
        this.block = block;
    }

    @Override
    public int getChildCount() {
        return block.children.length;
    }

    @Override
    public AccessibilityNode getChild(final int index) {
        // No range check is made: an index outside the children array throws
        // ArrayIndexOutOfBoundsException.
        return new OcrNodeWrapper(block.children[index]);
    }

    @Override
    public void getBoundsInScreen(final Rect outBounds) {
        outBounds.set(block.bounds);
    }

    @Override
    public boolean getCharacterBounds(final CharSequence targetText, final Rect outBounds, final RectF outBoundsInScreen) {
        // Recognition gives no per-character boxes, so both outputs get the whole block box and
        // the call always succeeds.
        outBounds.set(block.bounds);
        outBoundsInScreen.set(block.bounds);
        return true;
    }

    @Override
    public CharSequence getText() {
        return block.text;
    }

    @Override
    public boolean refresh() {
        return true;
    }

    @Override
    public boolean isVisibleToUser() {
        return true;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isPassword() {
        return false;
    }

    @Override
    public CharSequence getClassName() {
        return "OCR";
    }

    @Override
    public int hashCode() {
        // Hashes by text alone, so blocks with the same text hash alike wherever they sit on
        // screen.
        return block.text.hashCode();
    }
}
