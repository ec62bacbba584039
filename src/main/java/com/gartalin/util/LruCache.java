/*
 * Wraps an access-ordered LinkedHashMap whose removeEldestEntry drops the oldest entry after any
 * put that takes the size past capacity. Every method locks the cache. With capacity 2: put a, put
 * b, get a, put c drops b. A missing key and a stored null both make get return null.
 */
package com.gartalin.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that keeps at most capacity entries and drops the least recently used one first.
 * Safe to share between worker and UI threads; null values may be stored.
 */
public class LruCache<K, V> {

    private final LinkedHashMap<K, V> mMap;

    public LruCache(final int capacity) {
        // access order: get moves an entry to the young end
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        };
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized V put(K key, V value) {
        return mMap.put(key, value);
    }

    public synchronized V remove(K key) {
        return mMap.remove(key);
    }

    public synchronized void clear() {
        mMap.clear();
    }
}
