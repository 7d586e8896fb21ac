package de.dorrevia.mtext.cache;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cache consisting of several cache layers: One in-heap cache for quick
 * access, a layer consisting of weak references and a final disk-backed layer
 * for low memory cost at runtime. The latter layer is filled asynchronously.
 * 
 * @param <K>
 *            key type restricted to serializable objects
 * @param <V>
 *            value type restricted to serializable objects to enable disk-based
 *            storage, too
 */
final class MTextCacheLayered<K extends Serializable, V extends Serializable> implements MTextCache<K, V>, Closeable {
	private final MTextCacheHeap<K, V> mCacheLayerHeap;
	private final MTextCacheWeakReferences<K, V> mCacheLayerWeakReferences;
	private final MTextCacheIndexedDisk<K, V> mCacheLayerIndexedDisk;

	private final ExecutorService mBackgroundExecutor;
	AtomicInteger mNumBackgroundTasks = new AtomicInteger(0);

	/**
	 * Create a new full cache with the disk being rooted at the given
	 * directory.
	 * 
	 * @param config
	 *            config to use
	 * @throws IOException
	 */
	public MTextCacheLayered(final MTextCacheConfig config) throws IOException {
		mCacheLayerHeap = new MTextCacheHeap<K, V>(config.mMaxHeapNumEntries);
		mCacheLayerWeakReferences = new MTextCacheWeakReferences<K, V>();
		mCacheLayerIndexedDisk = new MTextCacheIndexedDisk<K, V>(config.mRootDir, config.mMaxDiskNumEntries,
				config.mMaxDiskDataSize);

		// Bounded queue: background tasks are rejected and dropped when it is
		// full.
		final BlockingQueue<Runnable> backgroundExecutorQueue = new ArrayBlockingQueue<Runnable>(config.mMaxQueueLength);
		// Core and maximum size are equal, so the pool never grows past mNumBackgroundThreads.
		// Once those threads are busy and the queue holds mMaxQueueLength tasks, execute throws
		// RejectedExecutionException, which submitBackgroundTask catches.
		mBackgroundExecutor = new ThreadPoolExecutor(config.mNumBackgroundThreads, config.mNumBackgroundThreads, 0L,
				TimeUnit.MILLISECONDS, backgroundExecutorQueue, new MtextLayeredCacheBackgroundThreadFactory());
	}

	@Override
	public void close() throws IOException {
		// Queued disk writes are discarded and running ones interrupted, so offers not yet written
		// are lost. The disk layer is closed after at most 30 seconds even if a task is still
		// running.
		mBackgroundExecutor.shutdownNow();
		try {
			mBackgroundExecutor.awaitTermination(30, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			// If interrupted while waiting, the disk layer is left unclosed.
			throw new IllegalStateException("Unexpected exception caught.", e);
		}

		mCacheLayerIndexedDisk.close();
	}

	@Override
	public boolean containsKey(final K key) {
		boolean contains = mCacheLayerHeap.containsKey(key);
		// The disk layer is queried before the short-circuit checks, so it runs on every call even
		// when the heap already holds the key, matching the lookup order in get.
		final boolean containsDisk = mCacheLayerIndexedDisk.containsKey(key);
		contains = contains || mCacheLayerWeakReferences.containsKey(key);
		contains = contains || containsDisk;

		return contains;
	}

	@Override
	public V get(final K key) {

		// Look up the layers from top to bottom and fill the upper layers
		// with values found in the lower ones. The disk layer is queried
		// for the key even when an upper layer already holds the value.
		V value = mCacheLayerHeap.get(key);
		if (value == null) {
			value = mCacheLayerWeakReferences.get(key);
			if (value == null) {
				value = mCacheLayerIndexedDisk.get(key);
				if (value != null) {
					mCacheLayerWeakReferences.offer(key, value);
				}
			} else {
				mCacheLayerIndexedDisk.containsKey(key);
			}

			if (value != null) {
				// Reached for values found in the weak or disk layer, so a later get finds them in
				// the heap.
				mCacheLayerHeap.offer(key, value);
			}
		} else {
			mCacheLayerIndexedDisk.containsKey(key);
		}

		return value;
	}

	/**
	 * Offer an item to the heap and weak reference layers synchronously and to
	 * the disk-based layer asynchronously, unless the disk-based layer already
	 * contains the key.
	 */
	@Override
	public void offer(final K key, final V value) {
		mCacheLayerHeap.offer(key, value);
		mCacheLayerWeakReferences.offer(key, value);

		// The check runs on the caller's thread and cannot see writes still queued, so repeated
		// offers of one key can queue several disk writes.
		if (!mCacheLayerIndexedDisk.containsKey(key)) {
			submitBackgroundTask(new Runnable() {
				@Override
				public void run() {
					mCacheLayerIndexedDisk.offer(key, value);
				}
			});
		}
	}

	/**
	 * Offer new entries in bulk to be added to the layer according to the logic
	 * of offer. Only submit this call in a different thread if there are
	 * actually still some entries to be added.
	 */
	@Override
	public void offerAll(final Map<K, V> items) {
		mCacheLayerHeap.offerAll(items);
		mCacheLayerWeakReferences.offerAll(items);

		// The background task works on this copy, so it is unaffected by later changes to the
		// caller's map, and the removals below leave the caller's map intact. Iteration order is
		// kept.
		final Map<K, V> clonedItems = new LinkedHashMap<K, V>(items);
		for (final Iterator<K> i = clonedItems.keySet().iterator(); i.hasNext();) {
			final K key = i.next();
			final boolean contains = mCacheLayerIndexedDisk.containsKey(key);
			if (contains) {
				i.remove();
			}
		}

		if (!clonedItems.isEmpty()) {
			// Write the entries missing on disk in the background.
			submitBackgroundTask(new Runnable() {
				@Override
				public void run() {
					mCacheLayerIndexedDisk.offerAll(clonedItems);
				}
			});
		}
	}

	private void submitBackgroundTask(final Runnable runnable) {
		// Counts tasks that have been submitted but have not finished. Rejected tasks are not
		// counted.
		mNumBackgroundTasks.incrementAndGet();

		try {
			mBackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						runnable.run();
					} finally {
						// Increment before submit and decrement after the
						// actual run, so the counter reflects pending tasks.
						mNumBackgroundTasks.decrementAndGet();
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// Decrement as we incremented this counter before that; the task
			// is dropped.
			mNumBackgroundTasks.decrementAndGet();
		}
	}

	private final class MtextLayeredCacheBackgroundThreadFactory implements ThreadFactory {
		private AtomicInteger mNumBackgroundThreads = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "Layered Cache Background Thread " + mNumBackgroundThreads.incrementAndGet());
			// Daemon threads do not keep the JVM alive if close is never called.
			thread.setDaemon(true);
			return thread;
		}

	}
}
