package de.dorrevia.mtext.cache;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is an internal class that supports cache handling.
 *
 * It provides read-write-locks for a path based on the concept of path-locks.
 * A path-lock is an extension to the read-write-lock concept to support nested
 * paths in a file-system.
 *
 * Details:
 *
 * Lock concept:
 * - Readers need to have a read-lock for that file/folder and all ancestors.
 * - Writers need to have a write-lock for file/folder and read-locks for all
 *   ancestors.
 * - A reader/writer can only acquire a lock if the file/folder can be locked.
 * - The ordering of readers/writers does not matter.
 * - A writer locks a file/folder exclusively and has to wait until all readers
 *   to that file/folder have been finished. While a writer is waiting, new
 *   read-locks are blocked.
 */
class PathLockManager {
    private final File mRootDir;
    /**
     * Values are held weakly, so an entry becomes removable once no PathLock references its
     * ReadWriteLock; collected entries are purged on the next get or put.
     */
    private final Map<File, ReadWriteLock> mLocks =
            new MinimalWeakValueHashMap<>();

    /**
     * Constructor.
     *
     * @param rootDir the root directory for locking
     */
    public PathLockManager(File rootDir) {
        mRootDir = rootDir;
    }

    /**
     * Prepare a read lock for the given file/folder that allows to acquire
     * locks for that file/folder.
     *
     * @param file the file/folder for which a read lock shall be obtained
     * @return the path lock. {@link PathLock#tryLock} needs to be invoked
     *         to acquire the lock.
     */
    public PathLock getReadLock(File file) {
        final List<ReadWriteLock> readWriteLocks = doObtainPathReadWriteLocks(file);
        final List<Lock> locksToAcquire = new ArrayList<>();
        for (final ReadWriteLock readWriteLock : readWriteLocks) {
            locksToAcquire.add(readWriteLock.readLock());
        }

        return doMakePathLock(readWriteLocks, locksToAcquire);
    }

    /**
     * Prepare a write lock for the given file/folder that allows to acquire
     * locks for that file/folder.
     *
     * @param file the file/folder for which a write lock shall be obtained
     * @return the path lock. {@link PathLock#tryLock} needs to be invoked
     *         to acquire the lock.
     */
    public PathLock getWriteLock(File file) {
        final List<ReadWriteLock> readWriteLocks = doObtainPathReadWriteLocks(file);
        final List<Lock> locksToAcquire = new ArrayList<>();

        final Iterator<ReadWriteLock> iterator = readWriteLocks.iterator();
        // Index 0 is the file itself and is the only lock taken as a write lock. Ancestors stay
        // read-locked, so different children of one folder can be written at the same time.
        if (iterator.hasNext()) {
            final ReadWriteLock readWriteLock = iterator.next();
            locksToAcquire.add(readWriteLock.writeLock());
        }
        while (iterator.hasNext()) {
            final ReadWriteLock readWriteLock = iterator.next();
            locksToAcquire.add(readWriteLock.readLock());
        }

        return doMakePathLock(readWriteLocks, locksToAcquire);
    }

    private PathLock doMakePathLock(List<ReadWriteLock> readWriteLocks,
                                    List<Lock> locksToAcquire) {
        return new PathLock(readWriteLocks.toArray(new ReadWriteLock[readWriteLocks.size()]),
                locksToAcquire.toArray(new Lock[locksToAcquire.size()]));
    }

    /**
     * Returns the lock of the file itself first, then each ancestor up to and including mRootDir.
     * File.equals compares path names, so a relative path never matches an absolute root. A file
     * outside mRootDir walks up to the file-system root. A null file yields an empty list and a
     * PathLock that locks nothing.
     */
    private List<ReadWriteLock> doObtainPathReadWriteLocks(File file) {
        final List<ReadWriteLock> readWriteLocks = new ArrayList<>();
        while (file != null) {
            readWriteLocks.add(doObtainFileReadWriteLock(file));
            if (Objects.equals(mRootDir, file)) {
                break;
            }
            file = file.getParentFile();
        }
        return readWriteLocks;
    }

    /**
     * Synchronized because the map is not thread-safe and get-then-put must be atomic. Two callers
     * for the same path have to receive the same lock object, or they would not exclude each
     * other.
     */
    private synchronized ReadWriteLock doObtainFileReadWriteLock(File file) {
        ReadWriteLock lock = mLocks.get(file);
        if (lock == null) {
            // Fair mode lets a waiting writer block new readers, as the class contract requires.
            lock = new ReentrantReadWriteLock(true);
            mLocks.put(file, lock);
        }
        return lock;
    }

    /**
     * An object that wraps multiple locks and provides a functionality to
     * handle them as one lock.
     */
    public static class PathLock {
        /**
         * Holds strong references to the ReadWriteLocks so their weakly held map entries stay
         * alive while this PathLock exists. Without them, the collector could drop an entry, and a
         * later caller would get a new, unrelated lock for the same path.
         */
        private final ReadWriteLock[] mReadWriteLocks;
        private final Lock[] mLocksToAcquire;

        /**
         * Constructor.
         *
         * @param readWriteLocks the read/write-locks obtained
         * @param locksToAcquire the locks corresponding to the path
         */
        public PathLock(ReadWriteLock[] readWriteLocks, Lock[] locksToAcquire) {
            mReadWriteLocks = readWriteLocks;
            mLocksToAcquire = locksToAcquire;
        }

        /**
         * Acquires the path lock that has been specified and created earlier.
         *
         * This method acquires the locks one after the other. If one of the
         * locks cannot be obtained, the others are unlocked and the method
         * returns false.
         *
         * If a lock cannot be acquired, read-locks on parent levels cannot
         * be acquired immediately. Waiting for the locks can be cumbersome and
         * we assume that the probability that we can get the lock immediately
         * is high. Therefore we will fail, retry, and hope for better luck
         * next time.
         *
         * @return true if all locks were acquired, false if otherwise
         */
        public boolean tryLock() {
            // Locks are taken file first, then ancestors. The untimed tryLock never waits, so
            // partial acquisition cannot deadlock; on the first failure the locks already held are
            // released. It also ignores fairness, so it can get past a waiting writer.
            for (int i=0; i<mLocksToAcquire.length; ++i) {
                if (!mLocksToAcquire[i].tryLock()) {
                    doUnlockPartiallyLocked(i);
                    return false;
                }
            }
            return true;
        }

        /**
         * Acquires the path lock that has been specified and created earlier.
         *
         * This method acquires the locks one after the other. If one of the
         * locks cannot be obtained, the others are unlocked and the method
         * returns false.
         *
         * If a lock cannot be acquired, read-locks on parent levels cannot
         * be acquired immediately. Waiting for the locks can be cumbersome and
         * we assume that the probability that we can get the lock immediately
         * is high. Therefore we will fail, retry, and hope for better luck
         * next time.
         *
         * @param timeout the maximum timeout for getting all locks
         * @return true if all locks were acquired, false if otherwise
         */
        public boolean tryLock(long timeout) throws InterruptedException {
            final long startTime = System.currentTimeMillis();
            for (int i=0; i<mLocksToAcquire.length; ++i) {
                // All locks share one time budget. For example, with timeout 100, if the first
                // lock takes 70 ms, the rest get 30 ms; a zero or negative remainder makes the
                // remaining attempts not wait at all. The budget follows the wall clock, so clock
                // changes shorten or stretch it.
                final long timeLeft = startTime + timeout -
                        System.currentTimeMillis();
                if (!mLocksToAcquire[i].tryLock(timeLeft, TimeUnit.MILLISECONDS)) {
                    doUnlockPartiallyLocked(i);
                    return false;
                }
            }
            return true;
        }

        /**
         * Unlocks all locks that have been obtained previously.
         */
        public void unlock() {
            // Only valid after a successful tryLock. Unlocking a lock this thread does not hold
            // throws IllegalMonitorStateException.
            doUnlockPartiallyLocked(mLocksToAcquire.length);
        }

        /**
         * Releases the locks at indices below numLockedLocks, in reverse order of acquisition.
         */
        private void doUnlockPartiallyLocked(int numLockedLocks) {
            while (numLockedLocks > 0) {
                --numLockedLocks;
                mLocksToAcquire[numLockedLocks].unlock();
            }
        }
    }

    /**
     * This class implements a simpler version of {@link java.util.WeakHashMap}
     * that holds weak references to its values. A weak reference allows the
     * garbage collector to remove memory still referenced by the weak
     * reference object.
     */
    private static class MinimalWeakValueHashMap<K, V>
            extends AbstractMap<K, V> {
        @SuppressWarnings({"PMD.LongVariable", "PMD.ShortVariable"})
        private static final int INITIAL_CAPACITY = 16;

        private HashMap<K, WeakReferenceWithKey<K, V>> mItems =
                new HashMap<>(INITIAL_CAPACITY);
        private ReferenceQueue<V> mReferenceQueue =
                new ReferenceQueue<>();

        public MinimalWeakValueHashMap() {
        }

        /**
         * Returns the previous value, or null if there was none or it was already collected.
         */
        @Override
        public V put(K key, V value) {
            cleanup();

            final WeakReferenceWithKey<K, V> valueReference =
                    new WeakReferenceWithKey<K, V>(key, value, mReferenceQueue);
            return dereference(mItems.put(key, valueReference));
        }

        @Override
        public V get(Object key) {
            cleanup();

            return dereference(mItems.get(key));
        }

        ///////////////////////////////////////////////////////////////////////
        // Unsupported methods

        @Override
        public V remove(Object key) {
            // Only get and put are supported; every other Map operation fails fast.
            throw new IllegalStateException("Not supported");
        }

        @Override
        public void clear() {
            throw new IllegalStateException("Not supported");
        }

        @Override
        public boolean containsKey(Object key) {
            throw new IllegalStateException("Not supported");
        }

        @Override
        public boolean containsValue(Object value) {
            throw new IllegalStateException("Not supported");
        }

        @Override
        public Set<K> keySet() {
            throw new IllegalStateException("Not supported");
        }

        @Override
        public int size() {
            throw new IllegalStateException("Not supported");
        }

        @Override
        public Set<Map.Entry<K, V>> entrySet() {
            throw new IllegalStateException("Not supported");
        }

        @Override
        public Collection<V> values() {
            throw new IllegalStateException("Not supported");
        }

        ///////////////////////////////////////////////////////////////////////
        // Non-interface methods

        /**
         * Removes the entries whose values have been garbage collected.
         */
        @SuppressWarnings("unchecked")
        private void cleanup() {
            WeakReferenceWithKey<K, V> valueReference;
            // The queue delivers references whose values were collected; the key stored in each
            // one locates the entry to remove, unless a newer value has replaced it.
            while ((valueReference = (WeakReferenceWithKey<K, V>) mReferenceQueue.poll()) != null) {
                mItems.remove(valueReference.mKey, valueReference);
            }
        }

        private static <K, V> V dereference(WeakReferenceWithKey<K, V> valueReference) {
            return (valueReference != null ? valueReference.get() : null);
        }
    }

    /**
     * Carries the key so that a reference taken from the queue can still find its map entry after
     * its value is gone.
     */
    private static class WeakReferenceWithKey<K, T> extends WeakReference<T> {
        public final K mKey;

        public WeakReferenceWithKey(K key, T value, ReferenceQueue<T> queue) {
            super(value, queue);
            mKey = key;
        }
    }
}
