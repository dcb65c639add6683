package com.calridor.languagenavi.services;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A node of text the overlay is laid over: an accessibility node or an OCR block.
 */
public abstract class AccessibilityNode {

    public abstract int getChildCount();

    /**
     * Valid for an index from 0 to getChildCount() - 1.
     */
    public abstract AccessibilityNode getChild(int index);

    /**
     * Fills the given Rect in screen coordinates, so the caller can reuse one Rect across nodes.
     */
    public abstract void getBoundsInScreen(Rect outBounds);

    /**
     * Puts the node's bounds into outBounds and the screen bounds of targetText into
     * outBoundsInScreen; false when they can't be found.
     */
    public abstract boolean getCharacterBounds(CharSequence targetText, Rect outBounds, RectF outBoundsInScreen);

    public abstract CharSequence getText();

    public abstract boolean refresh();

    public abstract boolean isVisibleToUser();

    public abstract boolean isEditable();

    public abstract boolean isPassword();

    public abstract CharSequence getClassName();

    /**
     * Overlay items are keyed by this hash, so it stays the same for the same node.
     */
    @Override
    public abstract int hashCode();
}
