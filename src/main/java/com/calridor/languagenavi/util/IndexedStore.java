package com.calridor.languagenavi.util;

import java.util.HashMap;

/**
 * Values stored under int keys.
 */
public final class IndexedStore<T> {
    private final HashMap<Integer, T> values = new HashMap<>();
    /**
     * Kept equal to the map's size by put and remove; IndexIterator sizes its key array from it.
     */
    public int size;

    public T get(int key) {
        return values.get(key);
    }

    public void put(int key, T value) {
        values.put(key, value);
        size = values.size();
    }

    public void remove(int key) {
        values.remove(key);
        size = values.size();
    }

    /**
     * The value under a key that an IndexIterator gave.
     */
    public T valueAt(int key) {
        // Null for a key removed after the iterator's reset().
        return values.get(key);
    }

    /**
     * Walks the keys the store held at reset(), so the store may change during the walk.
     */
    public static final class IndexIterator {
        private final IndexedStore<?> store;
        private int[] keys = new int[0];
        private int position;
        public boolean hasNext;

        public IndexIterator(IndexedStore<?> store) {
            this.store = store;
        }

        public void reset() {
            // Takes a copy of the keys, so puts and removes during the walk don't disturb it.
            keys = new int[store.size];
            int i = 0;
            for (int key : store.values.keySet()) {
                keys[i++] = key;
            }
            position = 0;
            hasNext = keys.length > 0;
        }

        public int next() {
            // Call only while hasNext is true; past the end this throws
            // ArrayIndexOutOfBoundsException.
            int key = keys[position++];
            hasNext = position < keys.length;
            return key;
        }
    }
}
