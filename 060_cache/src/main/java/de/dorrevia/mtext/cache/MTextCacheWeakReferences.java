/*
 * Layer that holds values only through weak references, so an entry vanishes once the garbage
 * collector reclaims its value. Every method except offerAll synchronizes on the instance. Map
 * entries whose referents were collected are swept out lazily during offers.
 */
package de.dorrevia.mtext.cache;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
  * In weak heap cache layer. Uses WeakReference to allow garbage collection if the JVM needs more space.
  */
public class MTextCacheWeakReferences<K extends Serializable, V extends Serializable> implements MTextCache<K, V> {

    private final Map<K, WeakReference<V>> mItems = new HashMap<>();

    private int mCleanupCounter = 0;

    @Override
    public synchronized boolean containsKey(K key) {
        // A key whose value was collected counts as absent.
        return get(key) != null;
    }

    @Override
    public synchronized V get(K key) {
        WeakReference<V> weakReference = mItems.get(key);
        return weakReference != null ? weakReference.get() : null;
    }

    @Override
    public synchronized void offer(K key, V value) {
        cleanupIfDesired();
        // A live value is never replaced, but a key whose reference was cleared gets a fresh
        // reference.
        if (containsKey(key)) {
            return;
        }
        WeakReference<V> weakReference = new WeakReference<>(value);
        mItems.put(key, weakReference);
    }

    @Override
    public void offerAll(Map<K, V> items) {
        for (Map.Entry<K, V> entry : items.entrySet()) {
            offer(entry.getKey(), entry.getValue());
        }
    }

    private void cleanupIfDesired() {
        mCleanupCounter++;
        // With 10 entries, the sweep runs on the 11th offer since the last reset, which spreads
        // the full scan over many offers.
        if (mCleanupCounter > mItems.size()) {
            cleanup();
        }
    }

    private void cleanup() {
        Iterator<WeakReference<V>> it = mItems.values().iterator();
        while (it.hasNext()) {
            WeakReference<V> weakReference = it.next();
            if (weakReference.get() == null) {
                it.remove();
            }
        }
        mCleanupCounter = 0;
    }

}
