/*
 * Creates AWT fonts from input streams, either by passing the stream straight to AWT or, once
 * enabled, by first writing its bytes to a temp file named after the SHA hash of the content, so
 * identical font data shares one file. createFontFile hashes and copies through copy(), then moves
 * the file into place under the TRACKER lock. When usage tracking is on globally and for the call,
 * LRUTracker keeps weak references to each Font per file and, once it holds more than its maximum
 * number of files, deletes files whose fonts have all been garbage collected. The static flags are
 * volatile and changed only by configure.
 */
package de.dorrevia.fontbox.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWTFontLoader {

	/**
	 * Default maximum number of tracked files before a cleanup scan runs.
	 */
	private static final int MAX_CACHE_SIZE = 512;
	
	/**
	 * Default limit on deletions per scan; a scan stops once more than this many files are
	 * deleted.
	 */
	private static final int REMOVAL_SIZE = 64;
	
	private static final LRUTracker TRACKER;
	
	private static final Log LOG;
	
	private static volatile boolean DELETE_FILES_ON_EXIT;
	
	private static volatile boolean TRACK_USAGE;
	
	private static volatile boolean DISABLED;
	
	static {
		TRACKER = new LRUTracker(MAX_CACHE_SIZE, REMOVAL_SIZE);
		
		LOG = LogFactory.getLog(AWTFontLoader.class);
		
		DELETE_FILES_ON_EXIT = true;
		TRACK_USAGE = false;
		// File caching starts off, so createFont hands the stream directly to AWT until configure
		// enables it.
		DISABLED = true;
	}
	
	private AWTFontLoader() {
		
	}
	
	/**
	 * Sizes of zero or less leave the tracker's current values unchanged.
	 */
	public static void configure(boolean disable, boolean trackUsage, int maxCacheSize, int removalCount, boolean deleteOnExit) {
		
		DISABLED = disable;
		TRACK_USAGE = trackUsage;
		TRACKER.configure(maxCacheSize, removalCount);
		DELETE_FILES_ON_EXIT = deleteOnExit;
	}
	
	public static Font createFont(int format, InputStream in, boolean trackUsage)
	throws FontFormatException, IOException {
		
		if (DISABLED) {
			return Font.createFont(format, in);
		}
		else {
			File fontFile = createFontFile(in);
			Font result = Font.createFont(format, fontFile);
			// Both flags must be set; an untracked file is removed only by deleteOnExit, if that
			// is enabled.
			if (TRACK_USAGE && trackUsage) {
				TRACKER.use(fontFile, result);
			}
			return result;
		}
	}
	
	private static File createFontFile(InputStream in)
	throws IOException {
		
		File target = null;
		if (in instanceof ByteArrayInputStream) {
			/**
			 * In this case we use several optimizations:
			 * 1.) we calculate the hash code of the stream content
			 * 2.) we check if a file with this name already exists and then simply return it
			 * 3.) if it does not exist we will directly copy the stream content to the file without additional copy operations (e.g. for calculating the hash)
			 */
			in.mark(in.available());
			// The whole content is hashed in a dry read (mark limit is available()), and reset
			// rewinds the stream so the copy below starts from the beginning.
			MessageDigest digest = createDigest();
			copy(in, null, digest);
			in.reset();
			File tmpDir = new File(System.getProperty("java.io.tmpdir"));
			target = getTargetFileName(digest, tmpDir);
			// The existence check and the rename further down lock the same object, so they cannot
			// interleave.
			synchronized (TRACKER) {
				if (target.exists()) {
					return target;
				}
			}
		}
		
		// Content goes to a random temp name first and is only renamed to the hash name after it
		// is fully written.
		File tmp = File.createTempFile("kwf", ".kwf");
		OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
		MessageDigest digest = null;
		// For byte array input the hash is already known, so digest stays null and copy only
		// writes.
		if (target == null) {
			// not calculated yet
			digest = createDigest();
		}
		try (out) {
			copy(in, out, digest);
		}
		catch (IOException e) {
			// The partly written temp file is removed before the error propagates.
			tmp.delete();
			throw e;
		}
		if (target == null) {
			// For other streams the hash-named file goes in the directory that createTempFile
			// used.
			File tmpDir = tmp.getParentFile();
			target = getTargetFileName(digest, tmpDir);
		}
		synchronized (TRACKER) {
			if (!target.exists()) {
				if (!tmp.renameTo(target)) {
					tmp.delete();
				}
			}
			else {
				// Another call already stored this content, so this copy is discarded.
				tmp.delete();
			}
		}
		if (DELETE_FILES_ON_EXIT) {
			target.deleteOnExit();
		}
		
		return target;
	}
	
	@SuppressFBWarnings("SECPTI") // false positive
	protected static File getTargetFileName(MessageDigest digest, File tmpDir) {
		
		// digest() finishes the hash; SHA-1 gives 20 bytes, so the name is 40 hex characters plus
		// ".kwf".
		byte[] bytes = digest.digest();
		String hexName = byte2Hex(bytes);
		File target = new File(tmpDir, hexName + ".kwf");
		
		return target;
	}
	
	@SuppressFBWarnings("SECSHA1") // just here for hash calculation
	protected static MessageDigest createDigest()
	throws IOException {
		
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA");
			return digest;
		}
		catch (NoSuchAlgorithmException e) {
			throw new IOException("Failed to instantiate SHA digest.", e);
		}
	}
	
	/**
	 * Lowercase hex, high nibble first: 0x3A gives 3 then 10, written as "3a".
	 */
	private static String byte2Hex(byte[] data) {
		
		StringBuffer buf = new StringBuffer(data.length * 2);
		
		for (int i=0; i<data.length; ++i) {
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9)) {
					buf.append((char) ('0' + halfbyte));
				}
				else {
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				// The second pass emits the low nibble; two_halfs limits the loop to two passes
				// per byte.
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		}
		
		return buf.toString();
	}
	
	/**
	 * Reads in 4096-byte chunks until end of stream, feeding the digest and output when they are
	 * non-null, and returns the byte count.
	 */
	private static long copy(InputStream input, OutputStream output, MessageDigest digest)
	throws IOException {
		
		byte[] buffer = new byte[4096];
		long count = 0L;
		int n = 0;
		
		while (-1 != (n = input.read(buffer))) {
			if (digest != null) {
				digest.update(buffer, 0, n);
			}
			if (output != null) {
				output.write(buffer, 0, n);
			}
			count += n;
		}
		
		return count;
	}
	
	/**
	 * Holds every Font created from one file; the file may go only when all of them are collected.
	 */
	private static class WeakRefs {
		
		private final ArrayList<WeakReference> mRefs;
		
		WeakRefs() {
			mRefs = new ArrayList<WeakReference>();
		}
		
		void add(Font font) {
			mRefs.add(new WeakReference(font));
		}
		boolean canRemove() {
			for (int i=mRefs.size()-1; i>=0; --i) {
				WeakReference<Font> r = mRefs.get(i);
				if (null != r.get()) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * The access-ordered LinkedHashMap makes iteration start at the least recently used file.
	 */
	private static class LRUTracker {
		
		private int mMaxSize;
		private int mRemovalCount;
		/**
		 * New files left to add before the next scan; set to the number of entries a scan kept.
		 */
		private int mNextRemovalAttempt;
		private final LinkedHashMap<File, WeakRefs> mMap;
		
		LRUTracker(int maxSize, int removalCount) {
			mMap = new LinkedHashMap<File, WeakRefs>(256, 0.75F, true);
			mMaxSize = maxSize;
			mRemovalCount = removalCount;
		}
		
		void configure(int maxSize, int removalCount) {
			synchronized (mMap) {
				if (maxSize > 0) {
					mMaxSize = maxSize;
				}
				if (removalCount > 0) {
					mRemovalCount = removalCount;
				}
			}
		}
		
		void use(File file, Font font) {
			
			synchronized (mMap) {
				boolean added = false;
				WeakRefs weakRefs = mMap.get(file);
				if (weakRefs == null) {
					added = true;
					weakRefs = new WeakRefs();
				}
				weakRefs.add(font);
				// put also moves an existing file to the most recently used end.
				mMap.put(file, weakRefs);
				// Only new files count down; reusing a file does not.
				if (mNextRemovalAttempt > 0) {
					if (added) {
						--mNextRemovalAttempt;
					}
				}
				else {
					/**
					 * TODO we have the following issue here:
					 * If the application creates fonts regularly the garbage collector probably will have no chance to delete unused fonts.
					 * In this case we will have always a map with max size and each add will trigger an iteration through the list.
					 * This can be possibly avoided by providing a special map implementation that removes weak references automatically
					 * if results are requested.
					 */
					if (mMap.size() > mMaxSize) {
						LOG.info("Performing font cache cleanup");
						long start = System.currentTimeMillis();
						Iterator<Map.Entry<File, WeakRefs>> it = mMap.entrySet().iterator();
						int deleted = 0;
						int notDeleted = 0;
						while (it.hasNext()) {
							Map.Entry<File, WeakRefs> next = it.next();
							if (next.getValue().canRemove()) {
								// The entry is dropped even if the file cannot be deleted.
								if (next.getKey().delete()) {
									++deleted;
								}
								else {
									++notDeleted;
								}
								it.remove();
							}
							else {
								++notDeleted;
							}
							// With the default of 64, a scan stops after 65 deletions.
							if (deleted > mRemovalCount) {
								break;
							}
						}
						// If a scan keeps 500 entries, the next 500 new files skip scanning.
						mNextRemovalAttempt = notDeleted;
						long time = System.currentTimeMillis() - start;
						LOG.info(deleted + " fonts removed from the cache in " + time + "ms, " + mMap.size() + " remaining");
					}
				}
			}
			
		}
	}
}
