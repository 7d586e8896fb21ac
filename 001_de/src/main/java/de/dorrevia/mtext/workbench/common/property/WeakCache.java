/*
 * Maps keys to values that are held only weakly, so a value may vanish once nothing else refers to
 * it. Each value is wrapped in a reference that also keeps its key and is registered with a shared
 * queue. When the garbage collector clears a value, its reference lands in the queue and
 * checkReferenceQueue removes the matching map entry.
 */
package de.dorrevia.mtext.workbench.common.property;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WeakCache<K, V>
{
    private Map<K, CacheWeakReference<K, V>> mWeakMap;

    private ReferenceQueue<CacheWeakReference<K, V>> mWeakReferenceQueue =
        new ReferenceQueue<CacheWeakReference<K, V>>();

    private interface ReferenceWithKey<K, V>
    {
        public K getKey();
        public V get();
    }
    
    private static class CacheWeakReference<K, V>
        extends WeakReference<V>
        implements ReferenceWithKey<K, V>
    {
        public K mKey;

        public CacheWeakReference(V referent, K key, ReferenceQueue referenceQueue)
        {
            super(referent, referenceQueue);
            mKey = key;
        }

        public K getKey()
        {
            return mKey;
        }

        public V get()
        {
            return super.get();
        }
    }
	
	public WeakCache()
	{
		mWeakMap = new HashMap<K, CacheWeakReference<K, V>>();
	}
	
	/**
	 * Returns null both for a missing key and for a value that was already collected.
	 */
	private V unwrap(ReferenceWithKey<K, V> ref) 
	{
		V value = null;
		if (ref != null) {
			value = ref.get();
			// A cleared referent triggers purging queued entries, and so does put. clear never
			// purges.
			if (value == null) {
				checkReferenceQueue(mWeakReferenceQueue, mWeakMap);
			}
		}
		return value;
	}
    
	public V get(K key) 
	{
		CacheWeakReference<K, V> weakReference = mWeakMap.get(key);
		return unwrap(weakReference);
	}
	
	public V remove(K key)
	{
		V result = unwrap(mWeakMap.remove(key));
		if (result != null) {
			return result;
		}
		return null;
	}
	
	public void put(K key, V value) 
	{
		checkReferenceQueue(mWeakReferenceQueue, mWeakMap);
		mWeakMap.put(key, new CacheWeakReference<K, V>(value, key, mWeakReferenceQueue));
	}
	
	public void clear()
	{
		mWeakMap.clear();
	}

    private void checkReferenceQueue(ReferenceQueue<?> referenceQueue, Map<K, ?> affectedMap) {
        ReferenceWithKey<K, V> ref;
        while ((ref = (ReferenceWithKey<K, V>) referenceQueue.poll()) != null) {
            // Two-argument remove drops the entry only if it still holds this exact reference, so
            // a newer put under the same key survives the purge of an older cleared value.
            affectedMap.remove(ref.getKey(), ref);
        }
    }

}
