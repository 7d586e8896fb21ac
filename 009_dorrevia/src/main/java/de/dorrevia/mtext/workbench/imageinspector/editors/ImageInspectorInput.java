/*
 * Wraps an image input either as a workspace IFile or as an external File reached through an EFS
 * file store, giving the editor one way to get the name, content stream, timestamp, local file,
 * URI and size. The type parameter is what getResource returns. Each getContents call opens a new
 * stream that the caller must close.
 */
package de.dorrevia.mtext.workbench.imageinspector.editors;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Interface for the image inspector input. Files, with or without resources, are supported.
 * 
 * 
 */
public interface ImageInspectorInput<T> {

	String getName();

	T getResource();

	long getModificationTimestamp();

	InputStream getContents() throws CoreException;

	File getFile();

	URI getUri();

	long getSize();

	/**
	 * Reads through the workspace resource; the file, URI and timestamp are taken from its
	 * location in the file system.
	 */
	class WorkspaceFile implements ImageInspectorInput<IFile> {

		private final IFile mWorkspaceFile;

		public WorkspaceFile(IFile workspaceFile) {
			this.mWorkspaceFile = workspaceFile;
		}

		@Override
		public IFile getResource() {
			return mWorkspaceFile;
		}

		@Override
		public long getModificationTimestamp() {
			return getResource().getLocation().toFile().lastModified();
		}

		@Override
		public String getName() {
			return getResource().getName();
		}

		@Override
		public InputStream getContents() throws CoreException {
			return getResource().getContents();
		}

		@Override
		public File getFile() {
			IPath fullPath = getResource().getLocation();
			// Resources with no local location give null.
			if (fullPath == null) {
				return null;
			}
			return fullPath.toFile();
		}

		@Override
		public URI getUri() {
			return getResource().getLocationURI();
		}

		/**
		 * Read errors are logged and reported as size 0.
		 */
		@Override
		public long getSize() {
			try {
				return Files.size(getFile().toPath());
			} catch (IOException e) {
				CommonPlugin.logError(ImageInspectorInput.class, "Error getting file size", e);
				return 0;
			}
		}

	}

	/**
	 * The name, URI, file store and local file are fixed when it is constructed.
	 */
	class ExternalFile implements ImageInspectorInput<File> {

		private File mFile;
		private String mInputName;
		private final IFileStore mFileStore;
		private final URI mURI;

		public ExternalFile(FileStoreEditorInput externalFile) throws CoreException {
			this(externalFile.getURI(), null);
		}

		/**
		 * The store is resolved from the URI and turned into an absolute local file at once; a
		 * CoreException from EFS is passed to the caller.
		 */
		public ExternalFile(URI uri, String inputName) throws CoreException {
			this.mURI = uri;
			this.mFileStore = EFS.getStore(uri);
			this.mFile = mFileStore.toLocalFile(0, new NullProgressMonitor()).getAbsoluteFile();
			// The given name wins; a null name falls back to the file store's name.
			this.mInputName = (inputName == null) ? mFileStore.getName() : inputName;
		}

		@Override
		public File getResource() {
			return mFile;
		}

		@Override
		public long getModificationTimestamp() {
			return getResource().lastModified();
		}

		@Override
		public String getName() {
			return mInputName;
		}

		@Override
		public InputStream getContents() throws CoreException {
			// Reads through the file store, not the local File, and opens a new stream on every
			// call.
			return mFileStore.openInputStream(258, new NullProgressMonitor());
		}

		@Override
		public File getFile() {
			return getResource();
		}

		@Override
		public URI getUri() {
			return mURI;
		}

		/**
		 * Read errors are logged and reported as size 0.
		 */
		@Override
		public long getSize() {
			try {
				return Files.size(getFile().toPath());
			} catch (IOException e) {
				CommonPlugin.logError(ImageInspectorInput.class, "Error getting file size", e);
				return 0;
			}
		}

	}

}
