/*
 * Helpers for workspace resources and java.io files: resolving paths to IFile, splitting file
 * names, checking ancestry, reading contents as text or bytes, and syncing one directory into
 * another. syncDirectory calls itself for subdirectories and uses isFileChanged, which checks
 * existence, then modification time, then length, then CRC32. It copies only files that differ and
 * deletes destination entries with no source counterpart.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * A collection of utilities methods related to files.
 */
public class FileUtils {

	/**
	 * An absolute path is resolved from the workspace root and a relative one from the file's
	 * project. The result is null for a null file, a missing member, or a member that is not a
	 * file, such as a folder, because the ClassCastException is caught.
	 */
	public static IFile findFile(IFile file, String pathString) {
		if (file == null)
			return null;
		IPath path = new Path(pathString);
		try {
			if (path.isAbsolute()) {
				return (IFile) file.getProject().getWorkspace().getRoot().findMember(path);
			} else {
				return (IFile) file.getProject().findMember(path);
			}
		} catch (ClassCastException e) {
			return null;
		}
	}

	/**
	 * Keeps only the last segment and drops only its last extension: "a/b/report.tar.gz" gives
	 * "report.tar".
	 */
	public static String extractFilenameWithoutExt(String filename) {
		IPath fullPath = new Path(filename);
		int segmentCount = fullPath.segmentCount();
		IPath filePath;
		if (segmentCount > 1)
			filePath = new Path(fullPath.lastSegment());
		else
			filePath = fullPath;
		IPath withoutExtension = filePath.removeFileExtension();
		String result = withoutExtension.toString();
		return result;
	}

	public static String getFileExtension(String filename) {
		IPath path = new Path(filename);
		// Null when the name has no extension, as for "README".
		String result = path.getFileExtension();
		return result;
	}

	/**
	 * Check if the <code>checkResourceParentOrSelf</code> is the same resource or one of the parents of the
	 * <code>resource</code>.
	 */
	public static boolean isParentOrSelfResource(IResource resource, IResource checkResourceParentOrSelf) {
		// Starts at the resource itself, then walks the parent chain to the root. A null resource
		// gives false.
		IResource res = resource;
		while (res != null) {
			if (res.equals(checkResourceParentOrSelf))
				return true;
			res = res.getParent();
		}
		return false;
	}

	/**
	 * Returns null on any failure, after adding the exception text to refStatus as a fatal error
	 * and logging it.
	 */
	public static String readFileContent(IFile file, Charset charset, RefactoringStatus refStatus) {
		String result = null;
		try {
			InputStream is = file.getContents();
			InputStreamReader r = new InputStreamReader(is, charset);
			try {
				result = StreamUtilities.readString(r);
			} finally {
				r.close();
				is.close();
			}
		} catch (Exception ex) {
			String msg = ex.toString();
			refStatus.addFatalError(msg);
			CommonPlugin.logError(FileUtils.class, msg);
		}
		return result;
	}

	/**
	 * Read a file as byte array.
	 */
	public static byte[] readFile(File file) {
		// Returns null for a null or missing file, and an empty array when the file cannot be
		// opened. Errors while closing are ignored.
		byte[] result;

		if (file == null || (file != null && !file.exists())) {
			result = null;
		} else {
			ByteArrayOutputStream responseDataStream = new ByteArrayOutputStream((int) file.length());
			FileInputStream fileStream = null;
			try {
				fileStream = new FileInputStream(file);
				StreamUtilities.copy(fileStream, responseDataStream);
				result = responseDataStream.toByteArray();
			} catch (FileNotFoundException e) {
				// File could not be found (or cant be read).
				result = new byte[0];
			} finally {
				try {
					if (fileStream != null)
						fileStream.close();
					responseDataStream.close();
				} catch (IOException ex) {
				}
			}
		}

		return result;
	}

	/**
	 * Stops at the first difference found, so the CRC32 reads of both files happen only when
	 * timestamps and lengths already match.
	 */
	public static boolean isFileChanged(File srcFile, File destFile) throws IOException {
		// Check if the target file does not exist
		boolean fileChanged = !destFile.exists();
		// Compare modification time
		if (!fileChanged) {
			long srcLastModified = srcFile.lastModified();
			long destLastModified = destFile.lastModified();
			fileChanged = (srcLastModified != destLastModified);
		}
		// Compare size
		if (!fileChanged) {
			long srcLength = srcFile.length();
			long destLength = destFile.length();
			fileChanged = (srcLength != destLength);
		}
		// Compare data
		if (!fileChanged) {
			long checksumSource = org.apache.commons.io.FileUtils.checksumCRC32(destFile);
			long checksumTarget = org.apache.commons.io.FileUtils.checksumCRC32(srcFile);
			fileChanged = (checksumSource != checksumTarget);
		}

		return fileChanged;
	}

	/**
	 * Copy directory by ignoring not changed files.
	 */
	public static void syncDirectory(File srcDir, File destDir, boolean caseSensitive) throws IOException {
		// A missing destination is copied in full, with no per-file comparison.
		if (!destDir.exists()) {
			// Does not exist so copy all
			org.apache.commons.io.FileUtils.copyDirectory(srcDir, destDir);
			return;
		}
		File[] srcFiles = srcDir.listFiles();
		File[] destFiles = destDir.listFiles();
		// When the sync is not case-sensitive, names are lowercased as keys, so source "a.txt"
		// pairs with existing "A.txt" and is written into that file under its existing name.
		Map<String, File> destFilesMap = new HashMap<String, File>();
		for (File file : destFiles) {
			String name = file.getName();
			if (!caseSensitive)
				name = name.toLowerCase();
			destFilesMap.put(name, file);
		}
		for (File file : srcFiles) {
			String name = file.getName();
			if (!caseSensitive)
				name = name.toLowerCase();
			// Removing each matched entry leaves in the map only the destination entries with no
			// source counterpart.
			File destFile = destFilesMap.remove(name);
			if (destFile == null) {
				// A source entry with no destination counterpart gets a new path that keeps the
				// source's original-case name.
				IPath path = new Path(destDir.toPath().toString());
				path = path.append(file.getName());
				destFile = path.toFile();
			}
			if (file.isDirectory()) {
				// A file standing where a directory belongs is deleted first, so the recursive
				// call sees no destination and copies the whole directory.
				if (destFile.isFile())
					org.apache.commons.io.FileUtils.deleteQuietly(destFile);
				syncDirectory(file, destFile, caseSensitive);
			} else if (file.isFile()) {
				boolean copyData;
				if (!destFile.exists()) {
					copyData = true;
				} else {
					copyData = isFileChanged(file, destFile);
				}
				if (copyData) {
					// Keeping the source's modification time means a later sync finds equal times
					// and goes on to compare length and content.
					org.apache.commons.io.FileUtils.copyFile(file, destFile, true);
				}
			}
		}
		// Delete remaining destination files
		Collection<File> values = destFilesMap.values();
		// Deletes files and whole directories left unmatched, ignoring any failures.
		for (File file : values) {
			org.apache.commons.io.FileUtils.deleteQuietly(file);
		}
	}
}
