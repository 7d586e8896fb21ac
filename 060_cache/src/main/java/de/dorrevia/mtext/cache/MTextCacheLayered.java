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
  * Multi layer cache.
  *
  * First tries to get the item from the in heap cache, then from the weak reference cache and finally from the
  * persistent disk cache. Items found in a lower layer are offered to the layers above.
  *
  * Offered items are added to the in heap and weak reference layers immediately and are written to the disk cache
  * in background threads.
  */
final class MTextCacheLayered<K extends Serializable, V extends Serializable>
        implements MTextCache<K, V>, Closeable {

    private final MTextCacheHeap<K, V> mCacheLayerHeap;

    private final MTextCacheWeakReferences<K, V> mCacheLayerWeakReferences;

    private final MTextCacheIndexedDisk<K, V> mCacheLayerIndexedDisk;

    private final ExecutorService mBackgroundExecutor;

    /**
     * Counts submitted disk tasks that have not finished yet.
     */
    AtomicInteger mNumBackgroundTasks = new AtomicInteger(0);

    public MTextCacheLayered(MTextCacheConfig config) throws IOException {
        mCacheLayerHeap = new MTextCacheHeap<>(config.mMaxHeapNumEntries);
        mCacheLayerWeakReferences = new MTextCacheWeakReferences<>();
        mCacheLayerIndexedDisk = new MTextCacheIndexedDisk<>(
                config.mRootDir,
                config.mMaxDiskNumEntries,
                config.mMaxDiskDataSize
        );
        // The queue is bounded. With the defaults of 2 threads and 4 queued tasks, further
        // submissions are rejected and their disk writes are dropped.
        BlockingQueue<Runnable> backgroundExecutorQueue = new ArrayBlockingQueue<>(config.mMaxQueueLength);
        // Core and maximum size are equal, so the pool is fixed and the keep-alive value has no
        // effect.
        mBackgroundExecutor = new ThreadPoolExecutor(
                config.mNumBackgroundThreads,
                config.mNumBackgroundThreads,
                0L,
                TimeUnit.MILLISECONDS,
                backgroundExecutorQueue,
                new MtextLayeredCacheBackgroundThreadFactory()
        );
    }

    private final class MtextLayeredCacheBackgroundThreadFactory implements ThreadFactory {

        private AtomicInteger mNumBackgroundThreads = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(
                    r,
                    "Layered Cache Background Thread " + mNumBackgroundThreads.incrementAndGet()
            );
            // Daemon threads, so pending disk writes do not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        }

    }

    @Override
    public void close() throws IOException {
        // With this approach the layered cache is not exactly closed after this method call returns
        // (background threads can still store files), but close of the disk cache waits for the background
        // tasks to stop.
        mBackgroundExecutor.shutdownNow();
        try {
            // The result is ignored. After 30 seconds the disk layer is closed even if tasks are
            // still running.
            mBackgroundExecutor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Unexpected exception caught.", e);
        }
        mCacheLayerIndexedDisk.close();
    }

    @Override
    public boolean containsKey(K key) {
        // Items are added from the disk cache to the heap cache lazily.
        // Items are not added to the heap cache until they are requested, so call containsKey() on each layer.
        boolean heapContainsKey = mCacheLayerHeap.containsKey(key);
        // The disk check runs even on a heap hit, which also refreshes the entry's disk access
        // order.
        boolean indexedDiskContainsKey = mCacheLayerIndexedDisk.containsKey(key);
        return heapContainsKey ||
               mCacheLayerWeakReferences.containsKey(key) ||
               indexedDiskContainsKey;
    }

    @Override
    public V get(K key) {
        V value = mCacheLayerHeap.get(key);
        if (value == null) {
            // Try the weak reference layer next.
            value = mCacheLayerWeakReferences.get(key);
            if (value == null) {
                // WeakReference did probably collect its content.
                // Load the content from disk and offer it to the heap and weak reference layers.
                value = mCacheLayerIndexedDisk.get(key);
                if (value != null) {
                    mCacheLayerWeakReferences.offer(key, value);
                }
            } else {
                // Touch the disk index entry to update its access order.
                mCacheLayerIndexedDisk.containsKey(key);
            }
            if (value != null) {
                // A value found in a lower layer is promoted to the heap.
                mCacheLayerHeap.offer(key, value);
            }
        } else {
            // Touch the disk index entry to update its access order.
           mCacheLayerIndexedDisk.containsKey(key);
        }
        return value;
    }

    @Override
    public void offer(final K key, final V value) {
        // Add to in heap cache, holding its content also with WeakReference.
        mCacheLayerHeap.offer(key, value);
        mCacheLayerWeakReferences.offer(key, value);
        // Save the entry to disk only if it did not exist there before.
        if (mCacheLayerIndexedDisk.containsKey(key)) {
            return;
        }
        // Submit saving of item to the disk cache to the background.
        submitBackgroundTask(new Runnable() {
            @Override
            public void run() {
                mCacheLayerIndexedDisk.offer(key, value);
            }
        });
    }

    @Override
    public void offerAll(Map<K, V> items) {
        mCacheLayerHeap.offerAll(items);
        mCacheLayerWeakReferences.offerAll(items);
        final Map<K, V> clonedItems = new LinkedHashMap<>(items);
        // Copy the map so that entries already saved on disk can be removed without modifying the original map.
        Iterator<K> it = clonedItems.keySet().iterator();
        while (it.hasNext()) {
            if (mCacheLayerIndexedDisk.containsKey(it.next())) {
                it.remove();
            }
        }
        // Avoids using a queue slot for a task with nothing to write.
        if (clonedItems.isEmpty()) {
            return;
        }
        // All items share one task and therefore one queue slot.
        submitBackgroundTask(new Runnable() {
            @Override
            public void run() {
                mCacheLayerIndexedDisk.offerAll(clonedItems);
            }
        });
    }

    private void submitBackgroundTask(final Runnable runnable) {
        // Incremented before execute so a task that finishes at once cannot drive the counter
        // below zero. A rejection undoes the increment.
        mNumBackgroundTasks.incrementAndGet();
        try {
            mBackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        mNumBackgroundTasks.decrementAndGet();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            mNumBackgroundTasks.decrementAndGet();
        }
    }

}
