package de.dorrevia.mtext.compare.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public final class FilesUtils {

	/**
	 * Saves the data from the input stream to the given local file and closes
	 * both streams.
	 * 
	 * @param is
	 *            the data to save
	 * @param file
	 *            the target file
	 * @return the target file
	 */
	public static File getFileFromStream(InputStream is, File file) throws FileNotFoundException, IOException {
		try (is; OutputStream out = new FileOutputStream(file)) {
			byte buf[] = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}
		return file;
	}

	/**
	 * In compare context, the only problem which may arise is a file with the
	 * same name as the one defined in configuration. If the given directory
	 * already exists, this method instead creates a sibling directory whose
	 * name is the given name followed by a random digit.
	 * 
	 * @param workDir
	 *            the directory to create
	 * @return the directory actually created
	 */
	@SuppressFBWarnings({ "SECPR", "SECPTI" })
	public static File createWorkDirectory(File workDir) {
		if (!workDir.exists()) {
			workDir.mkdirs();
		} else {
			// One random digit is added per collision. If "work" exists, the next try is e.g.
			// "work7", then "work73", and so on.
			int rndNumber = new Random().nextInt(10);
			workDir = new File(workDir.getParent(), workDir.getName() + rndNumber);
			workDir = createWorkDirectory(workDir);
		}

		// File.deleteOnExit removes the directory at JVM exit only if it is empty by then.
		workDir.deleteOnExit();
		return workDir;
	}

	public static String getFileExtesinon(String filename) {
		int lastIndOfDot = filename.lastIndexOf(".");
		// This takes everything after the last dot, in lower case. "scan.TIFF" gives "tif". A name
		// with no dot gives the whole name, because lastIndexOf returns -1.
		String extension = filename.substring(lastIndOfDot + 1).toLowerCase();
		if (extension.equalsIgnoreCase("tiff"))
			extension = "tif";
		return extension;
	}

	/**
	 * Method for recursively deleting dir
	 * 
	 * @param dir
	 *            directory or file to delete
	 */
	public static void deleteDir(File dir) {
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (int i = 0; i < children.length; i++) {
				deleteDir(children[i]);
			}
		}
		// Children go first because File.delete fails on a non-empty directory. If deletion fails,
		// it is deferred to JVM exit.
		if (!dir.delete()) {
			dir.deleteOnExit();
		}
	}

	public static byte[] getByteArrayFromFile(File file) throws IOException {
		try (FileInputStream is = new FileInputStream(file)) {
			byte ar[] = new byte[is.available()];
			is.read(ar);
			return ar;
		}
	}

	/**
	 * Deletes a directory recursively.
	 * 
	 * @param dir
	 *            directory to delete
	 * @param createException
	 *            whether to throw if deletion fails instead of scheduling
	 *            deletion on exit
	 * @throws IOException
	 *             in case deletion is unsuccessful and createException is set
	 */
	public static void deleteDir(File dir, boolean createException) throws IOException {
		// A missing path returns quietly, so deleting the same directory twice is allowed.
		if (!dir.exists()) {
			return;
		}
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (int i = 0; i < children.length; i++) {
				deleteDir(children[i], createException);
			}
		}
		// The directory is now empty so delete it
		if (!dir.delete()) {
			if (createException) {
				// This throws only if the path still exists. A path that vanished in the meantime
				// counts as deleted.
				if (dir.exists()) {
					throw new IOException("Unable to delete " + dir.getPath());
				}
			} else {
				dir.deleteOnExit();
			}
		}
	}
}
