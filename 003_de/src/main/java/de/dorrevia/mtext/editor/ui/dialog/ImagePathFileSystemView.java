/*
 * Swing file-system view that narrows browsing to a set of image folders and otherwise forwards
 * every call to the platform's default view. Inside an image folder, getFiles lists everything
 * unchanged. Outside one, it keeps only the directories that lie within an image folder or lead
 * down to one, so the user can still navigate there. setImagePath also derives the roots shown in
 * the chooser, and an empty image path switches all filtering off.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public class ImagePathFileSystemView extends FileSystemView {
	
	private File[] mImagePath;
	private File[] mRoots;

	/**
	 * The platform default view, to which all the forwarding methods below delegate.
	 */
	private final FileSystemView mDelegate = FileSystemView.getFileSystemView();

	public ImagePathFileSystemView(File[] imagePath) {
		setImagePath(imagePath);
	}

	/**
	 * True when the file is an image folder or lies anywhere beneath one, and also when no image
	 * path is set or canonicalising fails. The canonical file is walked upward and compared with
	 * each entry; for example, /img/a/b matches entry /img on its third step (/img/a/b, /img/a,
	 * /img).
	 */
	private boolean isInImagePath(File file) {
		if ((mImagePath == null) || (mImagePath.length == 0)) {
			return true;
		} else {
			for (int i = 0; i < mImagePath.length; i++) {
				File path;
				try {
					path = file.getCanonicalFile();
				} catch (IOException e) {
					Debug.message("getCanonicalFile() on " + file.getAbsolutePath() + " raised " + e.getMessage(),
							3);
					return true;
				}
				File ip = mImagePath[i];
				while (path != null) {
					if (path.equals(ip)) {
						return true;
					} else {
						path = path.getParentFile();
					}
				}
			}
			return false;
		}
	}

	/**
	 * The reverse test: true when the file is an ancestor of, or equal to, some image folder. Each
	 * entry is walked upward and compared with the canonical file, so /data matches entry
	 * /data/img. Empty configuration and canonicalisation failures give true.
	 */
	private boolean hasChildrenInImagePath(File file) {
		if ((mImagePath == null) || (mImagePath.length == 0)) {
			return true;
		} else {
			File path;
			try {
				path = file.getCanonicalFile();
			} catch (IOException e) {
				Debug.message("getCanonicalFile() on " + file.getAbsolutePath() + " raised " + e.getMessage(),
						3);
				return true;
			}
			if (path == null) {
				return false;
			}
			for (int i = 0; i < mImagePath.length; i++) {
				File ip = mImagePath[i];
				while (ip != null) {
					if (path.equals(ip)) {
						return true;
					} else {
						ip = ip.getParentFile();
					}
				}
			}
			return false;
		}
	}

	public File createFileObject(File dir, String filename) {
		return mDelegate.createFileObject(dir, filename);
	}

	public File createFileObject(String path) {
		return mDelegate.createFileObject(path);
	}

	public File createNewFolder(File containingDir) throws IOException {
		return mDelegate.createNewFolder(containingDir);
	}

	public int hashCode() {
		return mDelegate.hashCode();
	}

	public boolean equals(Object obj) {
		return mDelegate.equals(obj);
	}

	public File getDefaultDirectory() {
		return mDelegate.getDefaultDirectory();
	}

	/**
	 * Outside the image path, plain files are dropped and only directories on the way into, or
	 * already inside, an image folder remain. For example, with entry /data/img, listing / keeps
	 * /data and hides /etc.
	 */
	public File[] getFiles(File dir, boolean useFileHiding) {
		File result[] = mDelegate.getFiles(dir, useFileHiding);
		if (isInImagePath(dir)) {
			return result;
		} else {
			ArrayList filtered = new ArrayList();
			for (int i = 0; i < result.length; i++) {
				if (!result[i].isFile()) {
					if (isInImagePath(result[i]) || hasChildrenInImagePath(result[i])) {
						filtered.add(result[i]);
					}
				}
			}
			return (File[]) filtered.toArray(new File[filtered.size()]);
		}
	}

	public File getHomeDirectory() {
		return mDelegate.getHomeDirectory();
	}

	public File getChild(File parent, String fileName) {
		return mDelegate.getChild(parent, fileName);
	}

	public File getParentDirectory(File dir) {
		return mDelegate.getParentDirectory(dir);
	}

	/**
	 * An empty mRoots means the default platform roots are used.
	 */
	public File[] getRoots() {
		return ((mRoots.length == 0) ? mDelegate.getRoots() : mRoots);
	}

	public String getSystemDisplayName(File f) {
		return mDelegate.getSystemDisplayName(f);
	}

	public Icon getSystemIcon(File f) {
		return mDelegate.getSystemIcon(f);
	}

	public String getSystemTypeDescription(File f) {
		return mDelegate.getSystemTypeDescription(f);
	}

	public boolean isComputerNode(File dir) {
		return mDelegate.isComputerNode(dir);
	}

	public boolean isDrive(File dir) {
		return mDelegate.isDrive(dir);
	}

	public boolean isFileSystem(File f) {
		return mDelegate.isFileSystem(f);
	}

	public boolean isFileSystemRoot(File dir) {
		return mDelegate.isFileSystemRoot(dir);
	}

	public boolean isFloppyDrive(File dir) {
		return mDelegate.isFloppyDrive(dir);
	}

	public boolean isHiddenFile(File f) {
		return mDelegate.isHiddenFile(f);
	}

	public boolean isParent(File folder, File file) {
		return mDelegate.isParent(folder, file);
	}

	public boolean isRoot(File f) {
		return mDelegate.isRoot(f);
	}

	public Boolean isTraversable(File f) {
		return mDelegate.isTraversable(f);
	}

	public String toString() {
		return mDelegate.toString();
	}

	File[] getImagePath() {
		return mImagePath;
	}

	/**
	 * Null becomes an empty array, which turns filtering off. Each entry is climbed to its topmost
	 * ancestor, and the distinct tops are collected as chooser roots; for example, C:\pics and
	 * D:\art give roots C:\ and D:\.
	 */
	void setImagePath(File[] value) {
		mImagePath = (value == null) ? new File[0] : value;
		ArrayList roots = new ArrayList();
		for (int i = 0; i < mImagePath.length; i++) {
			File f = mImagePath[i];
			while (f.getParentFile() != null) {
				f = f.getParentFile();
			}
			if (roots.indexOf(f) < 0) {
				// A top whose absolute path begins with the separator, such as "/" on Unix, clears
				// the list and stops, so getRoots falls back to the default roots.
				if (f.getAbsolutePath().startsWith(File.separator)) {
					roots.clear();
					break;
				} else {
					roots.add(f);
				}
			}
		}
		mRoots = (File[]) roots.toArray(new File[roots.size()]);
	}
}
