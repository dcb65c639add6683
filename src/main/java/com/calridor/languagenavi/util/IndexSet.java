/*
 * Wraps a HashSet of boxed ints and copies its element count into the public size field after
 * every add, remove and clear.
 */
package com.calridor.languagenavi.util;

import java.util.HashSet;

/**
 * A set of int keys.
 */
public final class IndexSet {
    private final HashSet<Integer> keys = new HashSet<>();
    public int size;

    public void add(int key) {
        keys.add(key);
        size = keys.size();
    }

    public boolean contains(int key) {
        return keys.contains(key);
    }

    public void remove(int key) {
        keys.remove(key);
        size = keys.size();
    }

    public void clear() {
        keys.clear();
        size = 0;
    }
}
