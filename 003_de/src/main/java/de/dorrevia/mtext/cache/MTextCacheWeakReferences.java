package de.dorrevia.mtext.cache;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A cache holding weak references to its values. The sheer existence of
 * entries depends on external references still holding the objects which the
 * references reference.
 * <p>
 * <i>Implementation Notes:</i><br>
 * 
 * Opposed to {@link Map} the get method is allowed to return {@code null} even
 * if there was an offer with the same key before.
 * </p>
 * 
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
public class MTextCacheWeakReferences<K extends Serializable, V extends Serializable> implements MTextCache<K, V> {
	private final Map<K, WeakReference<V>> mItems;
	private int mCleanupCounter;

	/**
	 * Default constructor.
	 */
	public MTextCacheWeakReferences() {
		mItems = new HashMap<K, WeakReference<V>>();
		mCleanupCounter = 0;
	}

	@Override
	public synchronized boolean containsKey(final K key) {
		final V value = get(key);
		if (value != null) {
			return true;
		}

		return false;
	}

	@Override
	public synchronized V get(final K key) {
		final WeakReference<V> weakReference = mItems.get(key);
		final V value = weakReference != null ? weakReference.get() : null;
		return value;
	}

	@Override
	public synchronized void offer(final K key, final V value) {
		cleanupIfDesired();

		// A live value is never replaced. A key whose value was collected gets a new reference.
		if (containsKey(key)) {
			return;
		}

		final WeakReference<V> weakReference = new WeakReference<V>(value);
		mItems.put(key, weakReference);
	}

	/**
	 * Add all items from the given map by offering each one.
	 * 
	 * @param items
	 *            items to add
	 */
	@Override
	public void offerAll(final Map<K, V> items) {
		// Not synchronized as a whole. Each offer takes the lock separately, so other threads may
		// interleave between entries.
		for (final Map.Entry<K, V> entry : items.entrySet()) {
			offer(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Called only from the synchronized offer. A full sweep runs once the number of offers exceeds
	 * the map size. With 100 entries that is every 101st offer, which keeps the cost per offer
	 * constant on average. On an empty map, the first offer already sweeps.
	 */
	private void cleanupIfDesired() {
		mCleanupCounter++;

		if (mCleanupCounter > mItems.size()) {
			cleanup();
		}
	}

	private void cleanup() {
		for (final Iterator<WeakReference<V>> i = mItems.values().iterator(); i.hasNext();) {
			final WeakReference<V> weakReference = i.next();
			if (weakReference.get() == null) {
				i.remove();
			}
		}

		mCleanupCounter = 0;
	}
}
