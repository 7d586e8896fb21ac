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
 * Disk-based implementation of a generic cache.
 * <p>
 * Each entry (key and value) is stored in its own file whose path is derived from a SHA-1 hash of the key. An in-memory index maps keys to
 * their files. Every cache instance works in its own locked instance directory below the root directory, which is cleared on startup and on close.
 */
final class MTextCacheIndexedDisk<K extends Serializable, V extends Serializable> implements MTextCache<K, V>, Closeable {

	static Log log = LogFactory.getLog(MTextCacheIndexedDisk.class);
	
	private static final int HASH_MAP_INITIAL_CAPACITY = 16;
	private static final float HASH_MAP_LOAD_FACTOR = 0.75f;
	private static final int MAX_ESTIMATE_FILES_IN_DIR = 256;
	private static final long SHUTDOWN_TIMEOUT = 30000;
	
	private final File mRootDir;
	private final int mMaxNumEntries;
	private final long mMaxDataSize;
	private File mInstanceRootDir;
	private final int mDirectoryTreeDepth;
	/**
	 * Access-ordered, so iteration yields the least recently used keys first, which drives
	 * eviction order.
	 */
	private final Map<K, File> mFileIndex = Collections.synchronizedMap(new LinkedHashMap<K, File>(HASH_MAP_INITIAL_CAPACITY, HASH_MAP_LOAD_FACTOR, true));
	final PathLockManager mPathLockManager;
	/**
	 * Running total of bytes in the entry files written by this instance.
	 */
	private AtomicLong mCurrentDataSize = new AtomicLong(0);

	// Singleton pattern

	private File mSingletonLockFile;
	private RandomAccessFile mSingletonLockRAF;
	private FileLock mSingletonLock;

	/** flag if this instance has been marked as closed */
	private volatile boolean mIsClosed = false;

	/** constructor */
	public MTextCacheIndexedDisk (final File rootDir, final int maxNumEntries, final long maxDataSize) throws IOException {
		super();
		if (rootDir == null) {
			throw new IllegalArgumentException("Cache directory must not be null");
		}
		if (maxNumEntries < 0) {
			throw new IllegalArgumentException("Maximum number of entries in indexed disk cache must not be negative.");
		}
		if (maxDataSize < 0) {
			throw new IllegalArgumentException("Maximum data size in indexed disk cache must not be negative.");
		}

		// Store parameters
		this.mRootDir = rootDir;
		this.mMaxNumEntries = maxNumEntries;
		this.mMaxDataSize = maxDataSize;

		// Determine depth of directory tree from maximum number of entries
		final int requiredNumDirs = (mMaxNumEntries + MAX_ESTIMATE_FILES_IN_DIR - 1) / MAX_ESTIMATE_FILES_IN_DIR;
		// One directory level per significant byte of (requiredNumDirs - 1)
		final int numLeadingZeros = Integer.numberOfLeadingZeros(requiredNumDirs - 1);
		// For example, 1000 entries need 4 dirs, 3 has 30 leading zeros, so depth is 1. For 100000
		// entries it is 391 dirs, 390 has 23 leading zeros, so depth is 2. Up to 256 entries gives
		// depth 0, and 0 entries gives depth 4.
		this.mDirectoryTreeDepth = 4 - (numLeadingZeros / 8);

		// Clean unlocked instances from previous runs
		final File[] instanceRootDirs = this.mRootDir.listFiles();
		// listFiles returns null if the root does not exist or is not a directory, which
		// doSelectInstance handles.
		doRemoveUnlockedInstances(instanceRootDirs);

		// Select instance to work with based on locking of test file(s)
		doSelectInstance();

		// Init path lock manager
		this.mPathLockManager = new PathLockManager(this.mInstanceRootDir);
	}

	/**
	 * Clean all unlocked instance dirs from previous program runs.
	 */
	private static void doRemoveUnlockedInstances (final File[] instanceRootDirs) {
		if (instanceRootDirs == null) {
			return;
		}
		for (final File instanceRootDir : instanceRootDirs) {
			try {
				final File singletonLockFile = new File(instanceRootDir, ".lock");
				// Opening "rw" creates the lock file if missing. A root entry that is not a
				// directory fails here and is skipped by the catch.
				try (final RandomAccessFile singletonLockRAF = new RandomAccessFile(singletonLockFile, "rw")) {
					try (final FileLock singletonLock = singletonLockRAF.getChannel().tryLock()) {
						// Null means another process holds the lock. A lock held inside this JVM
						// throws OverlappingFileLockException, which the catch skips as well.
						if (singletonLock == null) {
							// Instance is locked by another process, keep it
							continue;
						}
						// File is unlocked, instance can be removed
						cleanDirectory(instanceRootDir, singletonLockFile);
					}
				}
				// Runs only after try-with-resources has released the lock and closed the file, so
				// the lock file is no longer open.
				singletonLockFile.delete();
				instanceRootDir.delete();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Find instance dir that is not locked. The instances are counted starting from 0. If the lock is acquired, this instance is ready to be used: clear it completely.
	 */
	private void doSelectInstance () throws IOException {
		int instanceNumber = 0;
		while (true) {
			// Instances are named 0, 1, 2, … and the first one whose lock can be taken is used.
			this.mInstanceRootDir = new File(this.mRootDir, Integer.toString(instanceNumber));
			this.mInstanceRootDir.mkdirs();

			this.mSingletonLockFile = new File(this.mInstanceRootDir, ".lock");
			try {
				this.mSingletonLockRAF = new RandomAccessFile(this.mSingletonLockFile, "rw");
				this.mSingletonLock = this.mSingletonLockRAF.getChannel().tryLock();
				// Treats a lock held by another process like one held in this JVM, so both take
				// the next-instance path.
				if (this.mSingletonLock == null) {
					// Directory is already locked, try next one
					throw new OverlappingFileLockException();
				}
				// Lock ok: clean instance root dir
				cleanDirectory(this.mInstanceRootDir, this.mSingletonLockFile);
				return;
			} catch (OverlappingFileLockException e) {
				// Releases whatever this attempt opened, so each retry starts without open
				// handles.
				if (this.mSingletonLock != null) {
					this.mSingletonLock.close();
					this.mSingletonLock = null;
				}
				if (this.mSingletonLockRAF != null) {
					this.mSingletonLockRAF.close();
					this.mSingletonLockRAF = null;
				}
				// Instance is locked, try next
				instanceNumber++;
			} catch (IOException e) {
				// Any other I/O failure aborts construction instead of trying further instances.
				if (this.mSingletonLockRAF != null) {
					try {
						this.mSingletonLockRAF.close();
					} catch (IOException closeException) {
						e.addSuppressed(closeException);
					}
					this.mSingletonLockRAF = null;
				}
				throw new IOException(String.format("Cannot initialize cache directory: %s", this.mRootDir), e);
			}
		}
	}

	/**
	 * Completely shutdown cache instance: release all system resources.
	 */
	@Override
	public synchronized void close () throws IOException {
		if (this.mIsClosed) {
			return;
		}
		// Set first, so concurrent get and offer calls return early. It stays set even if shutdown
		// fails, so a repeated close does nothing.
		this.mIsClosed = true;

		// Take write lock
		final PathLockManager.PathLock pathLock = this.mPathLockManager.getWriteLock(this.mInstanceRootDir);
		try {
			// Waits at most SHUTDOWN_TIMEOUT for the write lock on the instance root.
			if (pathLock.tryLock(SHUTDOWN_TIMEOUT)) {
				try {
					this.mFileIndex.clear();
					cleanDirectory(this.mInstanceRootDir, this.mSingletonLockFile);
					if (this.mSingletonLock != null) {
						this.mSingletonLock.close();
						this.mSingletonLock = null;
					}
					if (this.mSingletonLockRAF != null) {
						this.mSingletonLockRAF.close();
						this.mSingletonLockRAF = null;
					}
					if (this.mSingletonLockFile != null) {
						this.mSingletonLockFile.delete();
						this.mSingletonLockFile = null;
					}
					this.mInstanceRootDir.delete();
					// File.delete fails on a non-empty directory, so the root survives while other
					// instances remain.
					this.mRootDir.delete();
				} finally {
					pathLock.unlock();
				}
			} else {
				// Write lock could not be acquired within the timeout
				throw new IOException(String.format("Failed to shutdown the indexed disk cache: %s.", this.mInstanceRootDir));
			}
		} catch (InterruptedException e) {
			throw new IOException(String.format("Failed to shutdown the indexed disk cache: %s.", this.mInstanceRootDir));
		}
	}

	/** removes all entries from the disk cache */
	private static void cleanDirectory (final File dir, final File singletonLockFile) throws IOException {
		// Returns on null, for example when the directory does not exist.
		final File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (final File file : files) {
			// Only the top-level lock file is kept. Subdirectories are passed null and cleared
			// completely.
			if (Objects.equals(file, singletonLockFile)) {
				continue;
			}
			// Contents must go first, because File.delete fails on a non-empty directory.
			if (file.isDirectory()) {
				cleanDirectory(file, null);
			}
			file.delete();
		}
	}

	// Interface methods

	@Override
	public boolean containsKey (final K key) {
		if (this.mIsClosed) {
			return false;
		}
		// get on the access-ordered index refreshes recency, so a check counts as a use.
		if (this.mFileIndex.get(key) != null) {
			return true;
		}
		return false;
	}

	@Override
	public V get (final K key) {
		if (this.mIsClosed) {
			return null;
		}
		final File file = this.mFileIndex.get(key);
		if (file == null) {
			return null;
		}

		// Take read lock
		final PathLockManager.PathLock pathLock = this.mPathLockManager.getReadLock(file);
		// Non-blocking: a busy lock yields null, which is treated as a miss.
		if (pathLock.tryLock()) {
			try {
				// close may have run while the lock was being taken.
				if (this.mIsClosed) {
					return null;
				}
				return loadValueFromFile(file, key);
			} finally {
				pathLock.unlock();
			}
		}

		return null;
	}

	/**
	 * Loads a value from the given file for the given key.
	 * 
	 * @param file The file
	 * @param expectedKey Expected key of the indexed entry.
	 * @return The loaded value. Null if the entry does not exist, reading fails or the entry does not match the expected key
	 */
	private V loadValueFromFile (final File file, final K expectedKey) {
		try {
			try (InputStream fileIn = new FileInputStream(file)) {
				try (InputStream bufferIn = new BufferedInputStream(fileIn)) {
					try (ObjectInputStream in = new ObjectInputStream(bufferIn)) {
						return loadValueFromStream(in, expectedKey);
					}
				}
			}
		} catch (final FileNotFoundException e) {
			// Entry has been removed concurrently, return null
			return null;
		} catch (final ClassNotFoundException | IOException e) {
			// Delete corrupted cache entry
			log.warn("Cache corruption detected, deleting corrupted entry and returning null.", e);
			// Only the reader whose delete succeeds subtracts the size; readers share the read lock.
			final long length = file.length();
			if (file.delete()) {
				this.mCurrentDataSize.addAndGet(-length);
			}
			this.mFileIndex.remove(expectedKey);
			return null;
		}
	}

	/**
	 * Loads a value from the given input stream for the given key. It is assumed that the key was stored with {@link #writeEntryToStream}.
	 * 
	 * @param in The input stream to read from
	 * @param expectedKey Expected key of the indexed entry.
	 * @return The loaded value. Null if the entry does not match the expected key
	 * @throws java.io.IOException Thrown if reading the file fails.
	 * @throws ClassNotFoundException Thrown if the class of the key or the value cannot be found.
	 */
	@SuppressFBWarnings("SECOBDES")
	private V loadValueFromStream (final ObjectInputStream in, final K expectedKey) throws IOException, ClassNotFoundException {
		final Object actualKey = in.readObject();
		// Two keys with the same hash share one file. Storing the key first lets a collision be
		// detected, and it returns null.
		if (Objects.equals(expectedKey, actualKey)) {
			return (V) in.readObject();
		}
		log.warn(String.format("Cache hash collision detected (two keys produced the same hash): %s, %s", actualKey, expectedKey));
		return null;
	}

	@Override
	public void offer (final K key, final V value) {
		if (this.mIsClosed) {
			return;
		}

		if (containsKey(key)) {
			return;
		}

		// Store value in file
		final File file = convertKeyToFile(key);
		// The key is indexed before its file exists. A get in between hits FileNotFoundException
		// and returns null.
		if (mFileIndex.putIfAbsent(key, file) != null) {
			return;
		}
		final PathLockManager.PathLock pathLock = this.mPathLockManager.getWriteLock(file);

		if (pathLock.tryLock()) {
			try {
				if (this.mIsClosed) {
					return;
				}
				final File parentFile = file.getParentFile();
				// Creates the hash directory levels from convertKeyToFile.
				parentFile.mkdirs();
				saveEntryToFile(file, key, value);
			} finally {
				if (!file.exists()) {
					mFileIndex.remove(key, file);
				}
				pathLock.unlock();
			}
			// Evict entries if necessary
			tryEviction();
		} else {
			mFileIndex.remove(key, file);
		}
	}

	@Override
	public void offerAll (final Map<K, V> items) {
		for (final Map.Entry<K, V> entry : items.entrySet()) {
			offer(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Saves an entry to the given file.
	 * 
	 * @param file The file to save to
	 * @param key The key of the entry
	 * @param value The value of the entry
	 */
	private void saveEntryToFile (final File file, final K key, final V value) {
		boolean success = false;
		try {
			try (OutputStream fileOut = new FileOutputStream(file)) {
				try (OutputStream bufferedOut = new BufferedOutputStream(fileOut)) {
					try (ObjectOutputStream out = new ObjectOutputStream(bufferedOut)) {
						writeEntryToStream(out, key, value);
						success = true;
					}
				}
			} catch (final IOException ioe) {
				log.warn(String.format("Cannot write indexed disk cache entry (key=%s, file=%s)", key, file), ioe);
			} catch (final Exception ex) {
				// Non-I/O exceptions are rethrown after the finally block deletes the file.
				throw new IllegalStateException(String.format("Unexpected exception caught when writing indexed disk cache entry (key=%s, file=%s)", key, file), ex);
			}
		} finally {
			if (success) {
				// Runs after try-with-resources has closed all streams, so the length is the
				// complete file size.
				mCurrentDataSize.addAndGet(file.length());
			} else {
				// File may be half finished, therefore delete immediately
				file.delete();
			}
		}
	}

	/**
	 * Writes an entry (key followed by value) to the given output stream using Java serialization.
	 * 
	 * @param out The output stream to use
	 * @param key The key of the entry
	 * @param value The value of the entry
	 * @throws IOException on any failure to do with writing to the stream
	 */
	private void writeEntryToStream (final ObjectOutputStream out, final K key, final V value) throws IOException {
		// The order must match loadValueFromStream: key first, then value.
		out.writeObject(key);
		out.writeObject(value);
	}

	/**
	 * Evict entries from the cache if necessary. Removes the least recently accessed entries from the cache if the maximum number of entries
	 * or the maximum data size is exceeded.
	 */
	private void tryEviction () {
		final List<K> keysToEvict = enumerateKeysToEvict();
		for (final K keyToEvict : keysToEvict) {
			tryEvictFile(keyToEvict);
		}
	}

	/**
	 * Collects the least recently accessed keys until enough entries and data size would be freed. Entries whose read lock
	 * cannot be taken are skipped.
	 */
	private List<K> enumerateKeysToEvict () {
		final List<K> keysToEvict = new ArrayList<>();
		synchronized (this.mFileIndex) {
			// For example, 5000 bytes stored with max 4000 and 12 entries with max 10 evicts at
			// least 1000 bytes and 2 entries. The loop stops when both limits are met.
			long dataSizeToEvict = mCurrentDataSize.get() - this.mMaxDataSize;
			int numKeysToEvict = this.mFileIndex.size() - this.mMaxNumEntries;
			final Iterator<Map.Entry<K, File>> it = this.mFileIndex.entrySet().iterator();
			while (it.hasNext() && (numKeysToEvict > 0 || dataSizeToEvict > 0)) {
				final Map.Entry<K, File> entry = it.next();
				final K key = entry.getKey();
				final File fileToEvict = entry.getValue();
				
				// Take shared read lock
				final PathLockManager.PathLock pathLock = this.mPathLockManager.getReadLock(fileToEvict);
				// Entries whose read lock cannot be taken are skipped and stay cached.
				if (pathLock.tryLock()) {
					try {
						keysToEvict.add(key);
						dataSizeToEvict -= fileToEvict.length();
						--numKeysToEvict;
					} finally {
						pathLock.unlock();
					}
				}
			}
		}
		return keysToEvict;
	}

	private void tryEvictFile (final K keyToEvict) {
		// A concurrent eviction may already have removed this key.
		final File fileToEvict = this.mFileIndex.get(keyToEvict);
		if (fileToEvict == null) {
			return;
		}
		
		// Take lock
		final PathLockManager.PathLock pathLock = this.mPathLockManager.getWriteLock(fileToEvict);
		if (pathLock.tryLock()) {
			try {
				this.mFileIndex.remove(keyToEvict);
				// Length is read before delete, because a deleted file reports length 0.
				this.mCurrentDataSize.addAndGet(-fileToEvict.length());
				fileToEvict.delete();
			} finally {
				pathLock.unlock();
			}
			doCleanupAfterFileEviction(fileToEvict);
		}
	}

	/**
	 * Cleanup after file eviction: Remove all empty folders.
	 */
	private void doCleanupAfterFileEviction (final File evictedFile) {
		File dir = evictedFile.getParentFile();
		// Walks upwards, deleting empty directories, and stops at the instance root so it and its
		// lock file remain.
		while (!Objects.equals(dir, this.mInstanceRootDir) && isEmptyDir(dir)) {
			// Take lock
			final PathLockManager.PathLock pathLock = this.mPathLockManager.getWriteLock(dir);
			if (pathLock.tryLock()) {
				try {
					if (!dir.delete()) {
						// If a sub-dir is still there for any reason: Return immediately
						return;
					}
				} finally {
					pathLock.unlock();
				}
				dir = dir.getParentFile();
			}
		}
	}

	/**
	 * Returns true if the given directory can be listed and contains no entries.
	 */
	private boolean isEmptyDir (final File dir) {
		// list returns null for a non-directory or on an I/O error, which counts as not empty.
		final String[] list = dir.list();
		if (list != null && list.length == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Converts a key to a file to store cache data.
	 * <p>
	 * The directory path consists of one level per two leading characters of the SHA-1 hash of the key, up to the configured
	 * directory tree depth; the file name is the full hash.
	 */
	@SuppressFBWarnings("SECPTI")
	private File convertKeyToFile (final K key) {
		final String hash = SHA1Util.calculateHashString(key);
		File accum = this.mInstanceRootDir;
		for (int i = 0; i < this.mDirectoryTreeDepth; ++i) {
			// Level i uses hash characters 2i and 2i+1. With depth 2 the path is root/<chars
			// 0-1>/<chars 2-3>/<hash>.
			final String dir = hash.substring(i * 2, i * 2 + 2);
			accum = new File(accum, dir);
		}
		return new File(accum, hash);
	}

}
