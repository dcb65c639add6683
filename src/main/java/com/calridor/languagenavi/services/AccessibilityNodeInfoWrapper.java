/*
 * Adapts a platform AccessibilityNodeInfo to the AccessibilityNode base type, so code written
 * against that type can walk a live accessibility tree. Most methods forward straight to the
 * wrapped node. getChild wraps each child in a new wrapper, so the tree is walked one level per
 * call. getCharacterBounds has its own logic: on Android O and later it asks the node for the
 * boxes of the target text's leading characters and merges them into one rectangle. On older
 * releases it falls back to the whole node's screen box.
 */
package com.calridor.languagenavi.services;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityNodeInfoWrapper extends AccessibilityNode {
    /**
     * Never null, because the constructor rejects null.
     */
    public final AccessibilityNodeInfo node;

    public AccessibilityNodeInfoWrapper(final AccessibilityNodeInfo node) {
        // Rejecting null up front lets every forwarding method call the node without a check.
        if (node == null) {
            throw new IllegalArgumentException();
        }
        this.node = node;
    }

    @Override
    public int getChildCount() {
        return node.getChildCount();
    }

    @Override
    public AccessibilityNode getChild(final int index) {
        AccessibilityNodeInfo child = node.getChild(index);
        // A child the platform can't fetch comes back as null and is passed on as null, since
        // wrapping it would throw.
        if (child == null) {
            return null;
        }
        return new AccessibilityNodeInfoWrapper(child);
    }

    @Override
    public void getBoundsInScreen(final Rect outBounds) {
        node.getBoundsInScreen(outBounds);
    }

    @Override
    public boolean getCharacterBounds(final CharSequence targetText, final Rect outBounds, final RectF outBoundsInScreen) {
        // Per-character location extras exist only from API level 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // First refresh node extras data for text with index 0 and with targetText length.
            Bundle refreshArgs = new Bundle();
            refreshArgs.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_START_INDEX, 0);
            refreshArgs.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_LENGTH, targetText.length());
            // Asks for boxes of the characters from index 0 for targetText's length; if the
            // refresh fails, outBounds is left untouched and the call reports failure.
            boolean refreshed = node.refreshWithExtraData(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY, refreshArgs);
            if (!refreshed) {
                return false;
            }
            // Query node bounds.
            node.getBoundsInScreen(outBounds);
            // Get node extras data.
            Bundle extras = node.getExtras();
            // Reads the location array under its own key, since the extras may hold other keys too.
            Parcelable[] charBoundsParcelable = extras.getParcelableArray(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY);
            // The extras hold no location array when the node supplied none.
            if (charBoundsParcelable == null) {
                return false;
            }
            // Find extents.
            float left = Float.MAX_VALUE;
            float top = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE;
            float bottom = -Float.MAX_VALUE;
            boolean emptyBounds = true;
            // Each box widens the running extents, e.g. boxes (10,5,20,25) and (20,5,30,25) merge
            // to (10,5,30,25); the extreme starting values let the first box set all four edges.
            for (Parcelable p : charBoundsParcelable) {
                RectF charBounds = (RectF) p;
                // A single missing character box fails the whole call instead of returning a
                // partial extent.
                if (charBounds == null) {
                    return false;
                }
                if (charBounds.left < left) {
                    left = charBounds.left;
                }
                if (charBounds.right > right) {
                    right = charBounds.right;
                }
                if (charBounds.top < top) {
                    top = charBounds.top;
                }
                if (charBounds.bottom > bottom) {
                    bottom = charBounds.bottom;
                }
                emptyBounds = false;
            }
            // An empty array would leave the extremes untouched, so this flag keeps them out of
            // outBoundsInScreen.
            if (emptyBounds) {
                return false;
            }
            // Inverted extents collapse to zero width or height at the right or bottom edge.
            if (left > right) {
                left = right;
            }
            if (top > bottom) {
                top = bottom;
            }
            // outBounds holds the whole node box and outBoundsInScreen the merged character box.
            outBoundsInScreen.set(left, top, right, bottom);
            return true;
        } else {
            // Query node bounds.
            node.getBoundsInScreen(outBounds);
            // Without character data, the node box serves as the text box and the call still
            // reports success.
            outBoundsInScreen.set(outBounds);
            return true;
        }
    }

    @Override
    public CharSequence getText() {
        return node.getText();
    }

    @Override
    public boolean refresh() {
        return node.refresh();
    }

    @Override
    public boolean isVisibleToUser() {
        return node.isVisibleToUser();
    }

    @Override
    public boolean isEditable() {
        return node.isEditable();
    }

    @Override
    public boolean isPassword() {
        return node.isPassword();
    }

    @Override
    public CharSequence getClassName() {
        return node.getClassName();
    }

    @Override
    public int hashCode() {
        // Delegates to the wrapped node's hash, so two wrappers of the same node hash alike even
        // though equals is not overridden.
        return node.hashCode();
    }
}
