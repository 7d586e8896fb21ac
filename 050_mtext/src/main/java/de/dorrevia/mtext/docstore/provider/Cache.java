/*
 * Keeps a bounded least-recently-used cache: an access-ordered LinkedHashMap sums the sizes of its
 * values and drops the eldest entry once that sum exceeds the limit. Each map operation locks the
 * inner map. Subclasses learn of evictions and explicit removals through cacheEntryRemoved, which
 * runs under that lock when an entry is evicted.
 */
package de.dorrevia.mtext.docstore.provider;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cache<K, V>
{
	/**
	 * Values implementing this weigh getSize() units; a zero or negative size, or a value that is
	 * not sized, weighs the default content size instead.
	 */
	public interface ISizedContent
	{
		public long getSize();
	}
	
	private final Cache<K, V>.CacheMap mCacheMap;
	private final long mDefaultContentSize;
	
	private class CacheMap extends LinkedHashMap<K, V>
	{
		private final long mMaxSize;

		private transient long mSize;
		
		public CacheMap(int initialCapacity, float loadFactor, boolean accessOrder, final long maxSize)
		{
			super(initialCapacity, loadFactor, accessOrder);
			
			mMaxSize = maxSize;
		}
		
		/**
		 * LinkedHashMap calls this only after inserting a new key and drops at most one entry per
		 * call, so a single heavy value can leave the total above the limit. Example: maxSize 3
		 * with unit sizes; a fourth distinct key raises mSize to 4, the least recently used entry
		 * goes, and mSize is back to 3.
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) 
		{
			if (mSize > mMaxSize)
			{
				V content = eldest.getValue();
		        mSize-= getContentSize(content);
		        
		        cacheEntryRemoved(eldest.getKey(), content);
		        return true;
			}
			
			return false;
	    }
		
		V decreaseSize(V content)
		{
			if (content != null)
				mSize-= getContentSize(content);
			
			return content;
		}
		
		public void add(K name, V content)
		{
			synchronized(this)
			{
				// The size is added before put so that the eviction check inside put already
				// counts the new value; any replaced value is subtracted afterwards.
				mSize+= getContentSize(content);
				decreaseSize(super.put(name, content));
			}
		}
		
		@Override
		public V get(Object name)
		{
			synchronized(this)
			{
				return super.get(name);
			}
		}

		@Override
		public V remove(Object name)
		{
			synchronized(this)
			{
				return decreaseSize(super.remove(name));
			}
		}

		@Override
		public boolean containsKey(Object key)
		{
			synchronized(this)
			{
				return super.containsKey(key);
			}
		}
		
		@Override
		public void clear()
		{
			synchronized(this)
			{
				super.clear();
				
				mSize = 0;
			}
		}
		
		@SuppressWarnings("unchecked")
		public Map.Entry<K, V>[] entries()
		{
			synchronized(this)
			{
				Map.Entry<K, V>[] result = new Map.Entry[size()];
				return entrySet().toArray(result);
			}
		}
	}

	public Cache(final long maxSize)
	{
		this((int) Math.min(maxSize, 1024), 0.75f, maxSize, 1);
	}
	
	protected Cache(int initialCapacity, float loadFactor, final long maxSize, final long defaultContentSize)
	{
		mCacheMap = new CacheMap(initialCapacity, loadFactor, true, maxSize);
		
		mDefaultContentSize = Math.max(1, defaultContentSize);
	}
	
	protected long getContentSize(V content)
	{
		long contentSize = -1;
		if (content instanceof ISizedContent)
			contentSize = ((ISizedContent) content).getSize();
		
		if (contentSize > 0)
			return contentSize;
		
		return mDefaultContentSize;
	}

	protected void cacheEntryRemoved(K name, V content)
	{
	}
	
	public void add(K name, V content)
	{
		mCacheMap.add(name, content);
	}
	
	public V remove(K name)
	{
		V result = mCacheMap.remove(name);
		if (result != null)
			cacheEntryRemoved(name, result);

		return result;
	}
	
	public V find(K name)
	{
		return mCacheMap.get(name);
	}
	
	public boolean containsKey(K name)
	{
		return mCacheMap.containsKey(name);
	}
	
	public void clear()
	{
		mCacheMap.clear();
	}
	
	public Map.Entry<K, V>[] entries()
	{
		return mCacheMap.entries();
	}
}
