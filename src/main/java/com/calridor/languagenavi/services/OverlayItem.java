/*
 * Holds the per-item drawing and animation state that OcrOverlayView reads and advances, plus a
 * pool that keeps items stable across frames by hash code. For each frame, obtainItem is called
 * once per key, then swapFrame makes that frame's key set the previous one. trimUnused evicts idle
 * items once the store exceeds its limit. An item whose key was also used in the previous frame
 * keeps its animation and text, while any other starts over at DELAY_APPEARING and IDLE. Evicted
 * items are reset and held by ItemRecycler for reuse.
 */
package com.calridor.languagenavi.services;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.calridor.languagenavi.translation.Disposable;
import com.calridor.languagenavi.util.IndexSet;
import com.calridor.languagenavi.util.IndexedStore;

public final class OverlayItem {
    public AnimPhase phase;
    public float phaseProgress;
    public ItemState state;
    public float translateProgress;
    /**
     * True when the item's key was used in the previous frame; obtainItem then keeps its phase,
     * state, text and layout.
     */
    public boolean isAnimated;
    public boolean needsFit;
    public CharSequence displayText;
    public CharSequence sourceText;
    public final RectF textBounds = new RectF();
    public final RectF screenBounds = new RectF();
    public StaticLayout layout;
    public TextPaint paint;
    public final Rect lastBounds = new Rect();
    /**
     * Disposed and cleared by reset when the item is recycled.
     */
    public Disposable pendingTranslation;

    public static final class ItemPool {
        private final ItemRecycler recycler = new ItemRecycler();
        private final IndexedStore<OverlayItem> store = new IndexedStore<>();
        private final IndexedStore.IndexIterator cursor = new IndexedStore.IndexIterator(store);
        private IndexSet lastFrame = new IndexSet();
        private IndexSet thisFrame = new IndexSet();

        public OverlayItem obtainItem(int hashCode) {
            OverlayItem item = store.get(hashCode);
            if (item == null) {
                // Recycled items went through reset and new ones start with defaults, so
                // isAnimated is false and the block below always reinitialises them.
                item = recycler.take();
            } else {
                item.isAnimated = lastFrame.contains(hashCode);
            }
            // Clearing the layout makes OcrOverlayView skip the item until a new layout is
            // assigned.
            if (!item.isAnimated) {
                item.phase = AnimPhase.DELAY_APPEARING;
                item.phaseProgress = 0.0f;
                item.state = ItemState.IDLE;
                item.translateProgress = 0.0f;
                item.sourceText = null;
                item.displayText = null;
                item.layout = null;
            }
            thisFrame.add(hashCode);
            store.put(hashCode, item);
            return item;
        }

        public void swapFrame() {
            // Swapping reuses both sets instead of allocating: lastFrame now holds the keys just
            // used, and thisFrame starts empty.
            IndexSet tmpSet = thisFrame;
            thisFrame = lastFrame;
            lastFrame = tmpSet;
            thisFrame.clear();
        }

        // Recycles items not used in the current frame once the store grows too large.
        public void trimUnused() {
            // Removes the overflow plus half the unused items, e.g. 10200 stored with 200 in use
            // gives 200 + 10000/2 = 5200 removals, leaving 5000. Nothing is trimmed when the
            // current frame alone uses more than the limit.
            final int MaxItems = 10000;
            if (store.size > MaxItems && thisFrame.size <= MaxItems) {
                int trimCount = store.size - MaxItems + (store.size - thisFrame.size) / 2;
                cursor.reset();
                while (cursor.hasNext && trimCount > 0) {
                    int hashCode = cursor.next();
                    // Items used this frame are never evicted; evicted keys also leave lastFrame,
                    // so a reused hash starts a fresh animation.
                    if (!thisFrame.contains(hashCode)) {
                        recycler.recycle(store.valueAt(hashCode));
                        store.remove(hashCode);
                        lastFrame.remove(hashCode);
                        --trimCount;
                    }
                }
            }
        }
    }

    public enum AnimPhase {
        /**
         * Durations are in seconds; OcrOverlayView divides frame time by them only for the two
         * appearing phases.
         */
        DELAY_APPEARING(0.1f),
        APPEARING(0.2f),
        HIDDEN(1.0f),
        SHOWN(1.0f),
        ;
        public final float duration;

        AnimPhase(float duration) {
            this.duration = duration;
        }
    }

    public enum ItemState {
        IDLE, TRANSLATING, TRANSLATED, ERROR;
    }

    public void reset() {
        isAnimated = false;
        displayText = null;
        sourceText = null;
        if (pendingTranslation != null) {
            pendingTranslation.dispose();
            pendingTranslation = null;
        }
    }

    public static final class ItemRecycler {
        private OverlayItem[] items = new OverlayItem[128];
        private int size;

        public OverlayItem take() {
            // An empty recycler allocates a new item; otherwise the most recently recycled item is
            // returned.
            if (size == 0) {
                return new OverlayItem();
            }
            return items[--size];
        }

        public void recycle(OverlayItem overlayItem) {
            overlayItem.reset();
            int len = size;
            // Capacity doubles when full, e.g. 128 to 256, so recycle never drops an item.
            if (items.length == len) {
                OverlayItem[] newItems = new OverlayItem[len * 2];
                System.arraycopy(items, 0, newItems, 0, len);
                items = newItems;
            }
            items[len] = overlayItem;
            size++;
        }
    }
}
