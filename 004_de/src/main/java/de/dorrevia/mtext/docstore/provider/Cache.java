/*
 * Keeps values in an access-ordered LinkedHashMap and tracks a running total of their sizes. Once
 * the total passes the limit, the least recently accessed entries are evicted. A value's size
 * comes from ISizedContent.getSize when positive, or else a default of at least 1, so with the
 * public constructor the limit counts entries. The map's operations lock on the inner map.
 * cacheEntryRemoved runs on eviction and on Cache.remove, but not on clear or when a key's value
 * is replaced.
 */
package de.dorrevia.mtext.docstore.provider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Size-limited cache that drops the least recently used entries.
 *
 */
public class Cache<K,V> {
	
	/**
	 * Interface of a cached object that gives an approximate size.
	 *
	 */
	public interface ISizedContent {
		long getSize();
	}

	private class CacheMap extends LinkedHashMap<K,V> {
		private final long mMaxSize;
		/**
		 * Running sum of the sizes of the entries held.
		 */
		private transient long mSize;
		
		public CacheMap(int initialCapacity, float loadFactor, boolean accessOrder, 
				long maxSize) {
			super(initialCapacity, loadFactor, accessOrder);
			mMaxSize = maxSize;
		}
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// LinkedHashMap calls this after an insertion, and it drops at most one eldest entry
			// each time. For example, with a limit of 3 and size 1 per entry, a fourth add brings
			// the total to 4, and one eviction brings it back to 3.
			if (mSize > mMaxSize) {
				final V content = eldest.getValue();
				mSize -= getContentSize(content);
				cacheEntryRemoved(eldest.getKey(), content);
				return true;
			}
			return false;
		}
		/**
		 * A null means there was no previous value, so nothing is subtracted.
		 */
		V decreaseSize(V content) {
			if (content != null)
				mSize -= getContentSize(content); 
			return content;
		}
		public void add(K name, V content) {
			synchronized (this) {
				// The size is added before put so the eviction check sees the new total. The size
				// of any value this replaces is subtracted afterwards.
				mSize += getContentSize(content);
				decreaseSize(super.put(name, content));
			}
		}
		@Override
		public V get(Object name) {
			synchronized (this) {
				return super.get(name);
			}
		}
		@Override
		public V remove(Object name) {
			synchronized (this) {
				return decreaseSize(super.remove(name));
			}
		}
		@Override
		public boolean containsKey(Object key) {
			synchronized (this) {
				return super.containsKey(key);
			}
		}
		@Override
		public void clear() {
			synchronized (this) {
				super.clear();
				// Resets the total. No removal hook runs for the entries cleared.
				mSize = 0;
			}
		}
		public Map.Entry<K,V>[] entries() {
			synchronized (this) {
				// Copies the entries into an array while holding the lock, so callers can read
				// them after the lock is released.
				Map.Entry<K,V>[] result = new Map.Entry[size()];
				return entrySet().toArray(result);
			}
		}
	}

	private final CacheMap mCacheMap;
	private final long mDefaultContentSize;

	public Cache(long maxSize) {
		// Caps the initial capacity at 1024 and sets a default size of 1 per value.
		this((int) Math.min(maxSize, 1024L), 0.75F, maxSize, 1);
	}

	protected Cache(int initialCapacity, float loadFactor, long maxSize, long defaultContentSize) {
		mCacheMap = new CacheMap(initialCapacity, loadFactor, true, maxSize);
		// Clamped so that every entry adds at least 1 to the total.
		mDefaultContentSize = Math.max(1, defaultContentSize);
	}

	protected long getContentSize(V content) {
		long contentSize = -1;
		if (content instanceof ISizedContent)
			contentSize = ((ISizedContent) content).getSize();
		// Zero or negative reported sizes fall back to the default.
		return (contentSize > 0) ? contentSize : mDefaultContentSize;
	}
	
	protected void cacheEntryRemoved(K name, V content) {}
	
	public void add(K name, V content) {
		mCacheMap.add(name, content);
	}

	public V remove(K name) {
		final V result = mCacheMap.remove(name);
		// The hook runs only when an entry was actually present.
		if (result != null)
			cacheEntryRemoved(name, result);
		return result;
	}

	public V find(K name) {
		return mCacheMap.get(name);
	}

	public boolean containsKey(K name) {
		return mCacheMap.containsKey(name);
	}

	public void clear() {
		mCacheMap.clear();
	}

	public Map.Entry<K,V>[] entries() {
		return mCacheMap.entries();
	}
}
