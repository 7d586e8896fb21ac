package de.dorrevia.mtext.compare.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Support class for creating temporary subdirectories with numeric id
 *
 */
public class UniqueSubdir implements AutoCloseable {

	/**
	 * Implementation of generator of unique numeric IDs
	 *
	 */
	private static class UniqueSubdirManager {
		/**
		 * This holds released numbers below nextAvailable. acquire hands out the smallest of them
		 * first, so subdirectory names stay small.
		 */
		private TreeSet<Integer> available = new TreeSet<Integer>();

		private int nextAvailable = 1;

		/**
		 * Creates a UniqueSubdir manager object for a root (usually the
		 * worker directory of either the server or the diff client). Each
		 * root is associated with one {@link UniqueSubdirManager} which
		 * generates unique numbers used as names of the subdirectories
		 * created under that root.
		 */
		public UniqueSubdirManager(File root) {
		}

		/**
		 * Acquires a unique number which can then be released via
		 * {@link #release(int)}
		 */
		public int acquire() {
			// Example: acquire gives 1, 2, 3; after release(2), the next acquire returns 2 and the
			// one after returns 4.
			if (available.isEmpty())
				return nextAvailable++;
			else
				return available.pollFirst();
		}

		/**
		 * Releases a unique number which has been acquired via
		 * {@link #acquire()}
		 */
		public void release(int number) {
			// Numbers never handed out are ignored, and releasing the same number twice keeps a
			// single entry in the TreeSet.
			if (number < nextAvailable)
				available.add(number);
		}
	}

	// Mapping of the File root with its UniqueSubdirManager object. This
	// mapping
	// allows generating unique id's under different roots, e.g. work dir on the
	// server and client sides.
	private static final HashMap<File, UniqueSubdirManager> mManagers = new HashMap<File, UniqueSubdirManager>();

	private File mDir;

	/**
	 * The subdirectory forming the instance is numbered, through a unique
	 * number, and located under the root that directly allocates the
	 * UniqueSubdir. This field holds this directory {@link File} object as a
	 * reference which will be used to find the correct entry in a manager
	 * object for the purposes of releasing the unique ID when the instance is
	 * closed.
	 */
	private final File mRoot;

	/**
	 * This represents the unique ID which forms part of the name of the
	 * directory related to this instance of UniqueSubdir.
	 */
	private int mIndex;

	/**
	 * Constructor for creating a subdirectory named by the given index under
	 * the given root
	 *
	 * @param root
	 *            the parent directory
	 * @param index
	 *            the unique number used as subdirectory name
	 * @throws IOException
	 *             if the subdirectory cannot be created
	 */
	private UniqueSubdir(File root, int index) throws IOException {
		mRoot = root;
		mIndex = index;
		mDir = new File(root, Integer.toString(index));
		// A directory left over with the same number is removed first, so each instance starts
		// empty. If it cannot be removed, deleteDir throws an IOException.
		deleteSubdir();
		mDir.mkdirs();
		if (!mDir.exists()) {
			throw new IOException("Unable to create " + mDir + " directory");
		}
		// exists alone would accept a regular file at this path, so the type is checked too.
		if (!mDir.isDirectory()) {
			throw new IOException("The " + mDir + " is not directory object");
		}
	}

	/**
	 * returns the subdirectory
	 *
	 * @return the subdirectory
	 */
	public File getDir() {
		return mDir;
	}

	/**
	 * Creates a subdirectory with a unique numeric ID under the specified
	 * root. A UniqueSubdirManager is created for the root on first use and
	 * then keeps generating IDs for it. Returns a UniqueSubdir entity defining
	 * the numeric ID and location of the associated subdirectory under the
	 * specified root.
	 *
	 * @param root
	 *            work directory root of comparator
	 * @return the created subdirectory entity
	 * @throws IOException
	 *             if the subdirectory cannot be created
	 */
	public static synchronized UniqueSubdir getUniqueSubDir(File root) throws IOException {
		UniqueSubdirManager manager = mManagers.get(root);
		if (manager == null) {
			manager = new UniqueSubdirManager(root);
			mManagers.put(root, manager);
		}
		UniqueSubdir subdir = new UniqueSubdir(root, manager.acquire());
		return subdir;
	}

	@Override
	/**
	 * Deletes the subdirectory and releases its numeric id.
	 */
	public void close() throws Exception {
		// Get the manager associated with the root of our location and release
		// the numeric ID.
		UniqueSubdirManager manager;
		synchronized (UniqueSubdir.class) {
			manager = mManagers.get(mRoot);
		}
		// A manager is registered only by getUniqueSubDir, so a missing one means this root was
		// never set up there.
		if (manager == null) {
			throw new IllegalStateException();
		}
		try {
			// A failed delete is ignored so the number is still released. Its next user clears the
			// directory again in the constructor.
			deleteSubdir();
		} catch (IOException e) {
			// ignore
		}

		// manager handles reuse of the integer.
		synchronized (UniqueSubdir.class) {
			manager.release(mIndex);
		}

	}

	private void deleteSubdir() throws IOException {
		FilesUtils.deleteDir(mDir, true);
	}
}
