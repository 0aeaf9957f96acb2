package de.draterex.storage;

import java.util.LinkedHashMap;
import java.util.Iterator;

/**
 * Keeps at most maxSize entries and drops the least recently used one first. Reads and writes
 * come from several threads, so both are synchronized.
 */
public class ThumbnailCache<K, V> extends LinkedHashMap<K, V> {

	private int maxSize;

	public ThumbnailCache(int maxSize) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		V old = super.put(key, value);
		Iterator<K> leastRecent = keySet().iterator();
		while (size() > maxSize) {
			leastRecent.next();
			leastRecent.remove();
		}
		return old;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
