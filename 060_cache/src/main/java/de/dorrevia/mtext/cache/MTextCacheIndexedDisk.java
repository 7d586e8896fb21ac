package de.dorrevia.mtext.cache;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
  * Persistent disk cache layer.
  *
  * Each cache entry is saved in it's own file. There is an index mapping the keys to the files that is stored as
  * hash map in memory. The keys are converted to a SHA-1 hash and the hash is used as part of the filename. The
  * files are stored in a directory structure so there are not too many files in each directory. Access to the index
  * is synchronized to be thread safe. Uses a last-access eviction policy to evict files to keep the cache size on
  * both capacity and size.
  */
final class MTextCacheIndexedDisk<K extends Serializable, V extends Serializable>
        implements MTextCache<K, V>, Closeable {

    static Log log = LogFactory.getLog(MTextCacheIndexedDisk.class);

    private static final long SHUTDOWN_TIMEOUT = 1000L * 30L;  // 30 seconds.

    private static final int HASH_MAP_INITIAL_CAPACITY = 16;

    private static final float HASH_MAP_LOAD_FACTOR = 0.75f;

    /* Estimated maximum number of files to put into one directory. */
    private static final int MAX_ESTIMATE_FILES_IN_DIR = 256;

    private final File mRootDir;

    private final int mMaxNumEntries;

    private final long mMaxDataSize;

    /**
     * This is a numbered subdirectory of mRootDir. It belongs to this instance for as long as
     * mSingletonLock is held.
     */
    private File mInstanceRootDir;

    private final int mDirectoryTreeDepth;

    private final Map<K, File> mFileIndex = Collections.synchronizedMap(new LinkedHashMap<K, File>(
            HASH_MAP_INITIAL_CAPACITY,
            HASH_MAP_LOAD_FACTOR,
            true // Enables the last access order needed by the LRU evictions policy.
    ));

    final PathLockManager mPathLockManager;

    /**
     * This is the sum of the lengths of the files this instance has written, added after each
     * successful write and subtracted on eviction. Starting at 0 is correct because the instance
     * directory is emptied when it is selected.
     */
    private AtomicLong mCurrentDataSize = new AtomicLong(0);

    private File mSingletonLockFile;

    private RandomAccessFile mSingletonLockRAF;

    private FileLock mSingletonLock;

    /**
     * Volatile so get and offer see close without taking the object monitor. Both check it again
     * after acquiring their path lock.
     */
    private volatile boolean mIsClosed = false;

    public MTextCacheIndexedDisk(File rootDir, int maxNumEntries, long maxDataSize) throws IOException {
        if (rootDir == null) {
            throw new IllegalArgumentException("Cache directory must not be null");
        }
        if (maxNumEntries < 0) {
            throw new IllegalArgumentException("Maximum number of entries in indexed disk cache must not be negative.");
        }
        if (maxDataSize < 0) {
            throw new IllegalArgumentException("Maximum data size in indexed disk cache must not be negative.");
        }
        mRootDir = rootDir;
        mMaxNumEntries = maxNumEntries;
        mMaxDataSize = maxDataSize;
        // This is a ceiling division. For example, 4096 entries give (4096 + 255) / 256 = 16
        // directories, and 0 entries give 0.
        int requiredNumDirs = (mMaxNumEntries + MAX_ESTIMATE_FILES_IN_DIR - 1) / MAX_ESTIMATE_FILES_IN_DIR;
        mDirectoryTreeDepth = calculateDirectoryTreeDepth(requiredNumDirs);
        // listFiles returns null when the root does not exist yet or is not a directory.
        File[] instanceRootDirs = mRootDir.listFiles();
        if (instanceRootDirs != null) {
            doRemoveUnlockedInstances(instanceRootDirs);
        }
        doSelectInstance();
        mPathLockManager = new PathLockManager(mInstanceRootDir);
    }

    /**
     * Deletes instance directories whose .lock can be acquired, because no live owner holds them.
     * Each entry is handled independently, and a failure only skips that entry.
     */
    private static void doRemoveUnlockedInstances(File[] instanceRootDirs) {
        for (File instanceRootDir : instanceRootDirs) {
            try {
                File singletonLockFile = new File(instanceRootDir, ".lock");
                // tryLock returns null when another process holds the lock. It throws
                // OverlappingFileLockException when this JVM holds it, and the catch below then
                // keeps the directory. A plain file in the root makes the open fail and is skipped
                // in the same way.
                try (
                        RandomAccessFile singletonLockRAF = new RandomAccessFile(singletonLockFile, "rw");
                        FileLock singletonLock = singletonLockRAF.getChannel().tryLock();
                ) {
                    if (singletonLock == null) {
                        // Cache instance is locked, do not remove it.
                        continue;
                    }
                    cleanDirectory(instanceRootDir, singletonLockFile);
                }
                // Close RAF and FileLock objects before deleting the files.
                singletonLockFile.delete();
                // This succeeds only because the directory was emptied and its .lock file deleted
                // just before.
                instanceRootDir.delete();
            } catch (Exception e) {
                // Ignore exceptions and continue to remove the next dir.
            }
        }
    }

    /**
     * Picks the lowest-numbered directory 0, 1, 2, ... whose lock can be acquired. Several caches
     * sharing one root each get their own directory. The lock stays held until close.
     */
    private void doSelectInstance() throws IOException {
        int instanceNumber = 0;
        while (true) {
            mInstanceRootDir = new File(mRootDir, Integer.toString(instanceNumber));
            mInstanceRootDir.mkdirs();
            mSingletonLockFile = new File(mInstanceRootDir, ".lock");
            try {
                mSingletonLockRAF = new RandomAccessFile(mSingletonLockFile, "rw");
                mSingletonLock = mSingletonLockRAF.getChannel().tryLock();
                // Null means another process holds the lock. It is turned into the exception
                // tryLock throws for a lock held in this JVM, so both cases move on to the next
                // number.
                if (mSingletonLock == null) {
                    throw new OverlappingFileLockException();
                }
                // Leftover files from a previous owner are removed, keeping the held .lock file.
                // This matches the empty index and the zero data size.
                cleanDirectory(mInstanceRootDir, mSingletonLockFile);
                return;
            } catch (OverlappingFileLockException e) {
                // Entry is locked, use next index.
                if (mSingletonLock != null) {
                    mSingletonLock.close();
                    mSingletonLock = null;
                }
                if (mSingletonLockRAF != null) {
                    mSingletonLockRAF.close();
                    mSingletonLockRAF = null;
                }
            } catch (IOException e) {
                // Any other I/O error aborts construction instead of trying the next number.
                if (mSingletonLockRAF != null) {
                    try {
                        mSingletonLockRAF.close();
                    } catch (IOException closeException) {
                        e.addSuppressed(closeException);
                    }
                    mSingletonLockRAF = null;
                }
                throw new IOException(String.format("Cannot initialize cache directory: %s", mRootDir), e);
            }
            instanceNumber++;
        }
    }
    /**
     * Returns how many directory levels, each named by two characters of the hash, lie between the
     * instance directory and a file. Depth equals the number of bytes needed for numItemsEstimate
     * - 1. Examples: 16 gives 1, 256 gives 1, 257 gives 2, 1 gives 0 (files directly in the
     * instance directory). An estimate of 0 gives the full 4 levels.
     */
    private static int calculateDirectoryTreeDepth(int numItemsEstimate) {
        int numLevels = 4;
        if (numItemsEstimate > 0) {
            // Subtract 1 so that an exact power of 256 does not need an additional level.
            numLevels -= Integer.numberOfLeadingZeros(numItemsEstimate - 1) / 8;
        }
        return numLevels;
    }

    /**
     * Synchronized and guarded by mIsClosed, so a repeated call returns at once. The flag is set
     * first so that get and offer stop touching files. The method then takes a write lock on the
     * instance root, waiting at most SHUTDOWN_TIMEOUT.
     */
    @Override
    public synchronized void close() throws IOException {
        if (mIsClosed) {
            return;
        }
        mIsClosed = true;
        PathLockManager.PathLock pathLock = mPathLockManager.getWriteLock(mInstanceRootDir);
        try {
            // On timeout the cache stays marked closed, and a later close returns without deleting
            // anything.
            if (!pathLock.tryLock(SHUTDOWN_TIMEOUT)) {
                throw new IOException(String.format(
                        "Failed to shutdown the indexed disk cache: %s.",
                        mInstanceRootDir
                ));
            }
            try {
                mFileIndex.clear();
                // The contents are deleted while the lock is still held. The lock is released
                // before .lock itself is deleted.
                cleanDirectory(mInstanceRootDir, mSingletonLockFile);
                // First close all objects related to the locking.
                if (mSingletonLock != null) {
                    mSingletonLock.close();
                    mSingletonLock = null;
                }
                if (mSingletonLockRAF != null) {
                    mSingletonLockRAF.close();
                    mSingletonLockRAF = null;
                }
                // Then delete the files and dirs.
                if (mSingletonLockFile != null) {
                    mSingletonLockFile.delete();
                    mSingletonLockFile = null;
                }
                mInstanceRootDir.delete();
                // This succeeds only when no other instance directory remains under the root.
                mRootDir.delete();
            } finally {
                pathLock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(String.format(
                    "Failed to shutdown the indexed disk cache: %s.",
                    mInstanceRootDir
            ), e);
        }
    }

    /**
     * Recursively deletes everything inside dir except singletonLockFile. That exception applies
     * only at the top level, because recursion passes null. dir itself is kept, and failed
     * deletions are ignored.
     */
    private static void cleanDirectory(File dir, File singletonLockFile) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (Objects.equals(file, singletonLockFile)) {
                continue;
            }
            if (file.isDirectory()) {
                cleanDirectory(file, null);
            }
            // Call file.delete() in both cases in the same call to prevent unnecessary calls to
            // File.isDirectory().
            file.delete();
        }
    }

    @Override
    public boolean containsKey(K key) {
        if (mIsClosed) {
            return false;
        }
        // get on the access-ordered index marks the key as most recently used. The layered cache
        // relies on this to touch disk entries.
        return mFileIndex.get(key) != null;
    }

    @Override
    public V get(K key) {
        if (mIsClosed) {
            return null;
        }
        File file = mFileIndex.get(key);
        if (file == null) {
            return null;
        }
        PathLockManager.PathLock pathLock = mPathLockManager.getReadLock(file);
        // This does not wait. A contended file is reported as a miss instead of blocking the
        // caller.
        if (pathLock.tryLock()) {
            try {
                // Checked again because close may have started between the first check and
                // acquiring the lock.
                if (mIsClosed) {
                    return null;
                }
                return loadValueFromFile(file, key);
            } finally {
                pathLock.unlock();
            }
        } else {
            // Locking failed, return null (this is a cache after all).
            return null;
        }
    }

    private V loadValueFromFile(File file, K expectedKey) {
        try (
                InputStream fileIn = new FileInputStream(file);
                InputStream bufferedIn = new BufferedInputStream(fileIn);
                ObjectInputStream in = new ObjectInputStream(bufferedIn);
        ) {
            return loadValueFromStream(in, expectedKey);
        } catch (FileNotFoundException e) {
            // Possible reasons are:
            // - Deleted by another thread already because the data size or the number of entries should be reduced.
            // - Deleted by another application because the application pretends it has created the files in the
            // directory that points to the cache.
            return null;
        } catch (ClassNotFoundException | IOException e) {
            log.warn("Cache corruption detected, deleting corrupted entry and returning null.", e);
            // Only the reader whose delete succeeds subtracts the size; readers share the read lock.
            long length = file.length();
            if (file.delete()) {
                mCurrentDataSize.addAndGet(-length);
            }
            mFileIndex.remove(expectedKey); // Prevent further attempts to read from out of sync cache entry.
            return null;
        }
    }

    @SuppressFBWarnings("SECOBDES")
    private V loadValueFromStream(ObjectInputStream in, K expectedKey) throws IOException, ClassNotFoundException {
        // The file holds the key followed by the value, as written by writeEntryToStream. The
        // stored key shows whether the file belongs to another key with the same hash.
        Object actualKey = in.readObject();
        if (Objects.equals(expectedKey, actualKey)) {
            return (V)in.readObject();
        } else {
            log.warn(String.format(
                    "Cache hash collision detected (two keys produced the same hash): %s, %s",
                    actualKey,
                    expectedKey
            ));
            // On a collision only null is returned. The file and the index entry are left as they
            // are.
            return null;
        }
    }

    @Override
    public void offer(K key, V value) {
        if (mIsClosed || containsKey(key)) {
            return;
        }
        File file = convertKeyToFile(key);
        // The index entry is added before the file is written, so concurrent offers of the same
        // key already see it and return.
        if (mFileIndex.putIfAbsent(key, file) != null) {
            return;
        }
        PathLockManager.PathLock pathLock = mPathLockManager.getWriteLock(file);
        // If the write lock is busy, nothing is written, the key is dropped again and no eviction
        // runs.
        if (pathLock.tryLock()) {
            try {
                if (mIsClosed) {
                    return;
                }
                File parentFile = file.getParentFile();
                parentFile.mkdirs(); // Always try to make the directory, to prevent synchronization on ensure mkdir.
                saveEntryToFile(file, key, value);
            } finally {
                if (!file.exists()) {
                    mFileIndex.remove(key, file);
                }
                pathLock.unlock();
            }
            // Eviction runs after the path lock is released, because it takes locks on other
            // paths.
            tryEviction();
        } else {
            mFileIndex.remove(key, file);
        }
    }

    @Override
    public void offerAll(Map<K, V> items) {
        // Each item is handled separately.
        for (Map.Entry<K, V> entry : items.entrySet()) {
            offer(entry.getKey(), entry.getValue());
        }
    }

    private void saveEntryToFile(File file, K key, V value) {
        // On success the size of the written file is accounted, otherwise the partially written file is removed.
        boolean success = false;
        try {
            try (
                    OutputStream fileOut = new FileOutputStream(file);
                    OutputStream bufferedOut = new BufferedOutputStream(fileOut);
                    ObjectOutputStream out = new ObjectOutputStream(bufferedOut);
            ) {
                writeEntryToStream(out, key, value);
                success = true;
            } catch (IOException e) {
                log.warn(String.format("Cannot write indexed disk cache entry (key=%s, file=%s)", key, file), e);
            } catch (Exception e) {
                // This is thrown after the finally below has deleted the partial file.
                throw new IllegalStateException(String.format(
                        "Unexpected exception caught when writing indexed disk cache entry (key=%s, file=%s)",
                        key,
                        file
                ), e);
            }
        } finally {
            if (success) {
                // The length is read after try-with-resources has closed and flushed the streams,
                // so it is the full size on disk.
                mCurrentDataSize.addAndGet(file.length());
            } else {
                file.delete();
            }
        }
    }

    /**
     * The order must match loadValueFromStream: key first, then value.
     */
    private void writeEntryToStream(ObjectOutputStream out, K key, V value) throws IOException {
        out.writeObject(key);
        out.writeObject(value);
    }

    /**
     * Runs in two phases. Victims are collected under the index monitor with only short read
     * locks. Each file is then deleted with a write lock outside the monitor, so the monitor is
     * not held during file deletion.
     */
    private void tryEviction() {
        List<K> keysToEvict = enumerateKeysToEvict();
        for (K keyToEvict : keysToEvict) {
            tryEvictFile(keyToEvict);
        }
    }

    private List<K> enumerateKeysToEvict() {
        List<K> keysToEvict = new ArrayList<>();
        synchronized (mFileIndex) {
            // Negative values mean the index is within its limit. For example, 4100 entries with a
            // maximum of 4096 select the 4 least recently used keys. Selection continues while
            // either the count or the size is still over.
            long mDataSizeToEvict = mCurrentDataSize.get() - mMaxDataSize;
            int mNumKeysToEvict = mFileIndex.size() - mMaxNumEntries;
            Iterator<Map.Entry<K, File>> it = mFileIndex.entrySet().iterator();
            // The mFileIndex is ordered from least recently accessed items to most recently used items.
            while (it.hasNext() && (mNumKeysToEvict > 0 || mDataSizeToEvict > 0)) {
                Map.Entry<K, File> entry = it.next();
                K key = entry.getKey();
                File fileToEvict = entry.getValue();
                PathLockManager.PathLock pathLock = mPathLockManager.getReadLock(fileToEvict);
                // Entries whose read lock is busy are skipped and do not count toward the amounts
                // to evict.
                if (pathLock.tryLock()) {
                    try {
                        // Do not do the actual eviction, make this as short as possible, read lock is not exclusive!
                        keysToEvict.add(key);
                        mDataSizeToEvict -= fileToEvict.length();
                        mNumKeysToEvict--;
                    } finally {
                        pathLock.unlock();
                    }
                }
            }
        }
        return keysToEvict;
    }

    private void tryEvictFile(K keyToEvict) {
        File fileToEvict = mFileIndex.get(keyToEvict);
        if (fileToEvict == null) {
            // Another thread has deleted the file already.
            return;
        }
        PathLockManager.PathLock pathLock = mPathLockManager.getWriteLock(fileToEvict);
        // If the lock is busy, the entry stays until a later eviction.
        if (pathLock.tryLock()) {
            // Remove entry as early as possible, so other threads do not try to read from it anymore.
            try {
                mFileIndex.remove(keyToEvict); // Do this first, prevent useless try to get the file.
                // The size is subtracted before the delete, because length() of a deleted file
                // returns 0.
                mCurrentDataSize.addAndGet(-fileToEvict.length());
                fileToEvict.delete();
            } finally {
                pathLock.unlock();
            }
            doCleanupAfterFileEviction(fileToEvict);
        }
    }

    /**
     * Walks up from the file's directory, deleting each empty directory until the instance root or
     * a non-empty directory is reached.
     */
    private void doCleanupAfterFileEviction(File evictedFile) {
        // Delete folders if not used anymore.
        File dir = evictedFile.getParentFile();
        // Remove in order of:
        // - Parent directory
        // - Parent directory of parent directory
        // - etc.
        while (!Objects.equals(dir, mInstanceRootDir) && isEmptyDir(dir)) {
            PathLockManager.PathLock pathLock = mPathLockManager.getWriteLock(dir);
            // When the lock is busy, dir is not advanced, so the same directory is checked again.
            if (pathLock.tryLock()) {
                try {
                    // Deletion fails, for example, when another thread has just created a file in
                    // the directory. Stop there.
                    if (!dir.delete()) {
                        return;
                    }
                } finally {
                    pathLock.unlock();
                }
                dir = dir.getParentFile();
            }
        }
    }

    private boolean isEmptyDir(File dir) {
        // May return null on I/O error, in this case false has to be returned to prevent recursive deletion.
        String[] list = dir.list();
        return list != null && list.length == 0;
    }

    /**
     * Each of the mDirectoryTreeDepth levels uses the next two characters of the hash. With depth
     * 2 and a hash beginning c0c1c2c3, the path is instance/c0c1/c2c3/hash. The hash therefore
     * needs at least 2 × depth characters.
     */
    @SuppressFBWarnings("SECPTI")
    private File convertKeyToFile(K key) {
        // Collisions are not handled!
        String hash = SHA1Util.calculateHashString(key);
        File accum = mInstanceRootDir;
        for (int i = 0; i < mDirectoryTreeDepth; i++) {
            // Construct imaginary folders
            String dir = hash.substring(i * 2, i * 2 + 2);
            accum = new File(accum, dir);
        }
        return new File(accum, hash);
    }

}
