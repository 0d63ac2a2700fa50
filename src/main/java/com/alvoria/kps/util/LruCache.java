package com.alvoria.kps.util;

/**
 * A cache that holds strong references to a limited size of values, measured by sizeOf, and drops
 * the least recently used ones first.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

	public LruCache(int maxSize) {
		super(maxSize);
	}
}
