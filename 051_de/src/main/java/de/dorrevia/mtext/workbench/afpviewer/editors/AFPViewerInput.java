package de.dorrevia.mtext.workbench.afpviewer.editors;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.WriteSFHandler;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.workbench.afpviewer.afp.Page;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Input of the AFP viewer.
 *
 * <p>Internal AFP document representation provided by AFP Box can be modified and saved into a
 * file.
 * </p>
 *
 * @param <T> {@link IFile} or {@link File} depend on Workspace or Filesystem.
 */
public interface AFPViewerInput<T> {

	/**
	 * Add field used to handle AFP Box document change events.
	 *
	 * <p>Each implemented class knows which resource actually changed and a responsible editor
	 * window and can pass this information in a final step of changing process to the {@link
	 * AFPViewerResourceChangeListener}.
	 *
	 * @param afpViewer The viewer which will be used.
	 */
	void addToChangeListener(AFPViewerEditor afpViewer);

	/**
	 * Save changed AFP document under new name (specified in {@code destinationFile}).
	 *
	 * @param destinationFile Target file name.
	 * @throws IOException   Could not stream data into target file.
	 * @throws CoreException Invalid modifications in AFP Document.
	 */
	void saveAs(T destinationFile) throws IOException, CoreException;

	/**
	 * Creates a marker on the file. A marker with the given type will be created.
	 *
	 * @param markerID The marker type to be used
	 * @return the newly created marker
	 * @throws CoreException if this method fails.
	 */
	IMarker createMarker(String markerID) throws CoreException;

	/**
	 * Deletes all of the markers of the given type.
	 *
	 * @param markerID The marker type to be used
	 * @throws CoreException if this method fails.
	 */
	void deleteMarkers(String markerID) throws CoreException;

	/**
	 * Check according to the file system if a file really exists.
	 *
	 * @return {@code true}, if a file exists, {@code false} else.
	 */
	boolean exists();

	/**
	 * Returns the contents of the file as a stream.
	 *
	 * @throws CoreException If this resource could not be read.
	 */
	InputStream getContents() throws CoreException;

	/**
	 * Returns a string representation of the absolute path to the file.
	 *
	 * @return the absolute path to the file.
	 */
	String getAbsolutePath();

	/**
	 * Get the timestamp of the last modification.
	 *
	 * @return Last modified timestamp.
	 */
	long getModificationTimestamp() throws CoreException;

	/**
	 * Returns the name of the input file, including extension.
	 *
	 * @return the name of the input file.
	 */
	String getName();

	/**
	 * Removes this input from {@link AFPViewerResourceChangeListener} and disables document
	 * change events.
	 */
	void removeFromChangeListener();

	/**
	 * Returns reference to opened AFP document.
	 *
	 * @return The resource of the viewer input.
	 */
	T getResource();

	/**
	 * Set the loaded AFP document.
	 *
	 * @param documentRoot Root object of the DOM representation used to display data.
	 * @param pages        List of pages of the document.
	 */
	void setDocumentLoader(AFPObjectNode documentRoot, List<Page> pages);

	/**
	 * Get the root document node.
	 *
	 * @return The root node.
	 */
	AFPObjectNode getAFPRootNode();

	/**
	 * Get the list of pages of a document.
	 *
	 * @return The page list.
	 */
	List<Page> getPages();

	/**
	 * Save changed AFP document.
	 *
	 * @throws IOException   Could not stream data into target file.
	 * @throws CoreException Invalid modifications in AFP document.
	 */
	void save() throws IOException, CoreException;

	/**
	 * Input object representation if AFP file is located inside Eclipse workspace. Implementation
	 * is based on {@link IFile} resources.
	 */
	class WorkspaceFile implements AFPViewerInput<IFile> {

		private final IFile mWorkspaceFile;
		/** Root document node represents the start of of the AFP object tree. */
		private AFPObjectNode mAFPRootNode;
		/** List of all pages in the AFP document. */
		private List<Page> mPages;

		public WorkspaceFile(FileEditorInput workspaceFile) {
			mWorkspaceFile = workspaceFile.getFile();
		}

		@Override
		public void addToChangeListener(AFPViewerEditor afpViewer) {
			AFPViewerResourceChangeListener.addWorkspaceFileEditor(mWorkspaceFile, afpViewer);
		}

		@Override
		public IMarker createMarker(String markerID) throws CoreException {
			return mWorkspaceFile.createMarker(markerID);
		}

		@Override
		public void deleteMarkers(String markerID) throws CoreException {
			// includeSubtypes is true and DEPTH_ZERO limits deletion to markers on this file
			// itself, not on any other resource.
			mWorkspaceFile.deleteMarkers(markerID, true, IResource.DEPTH_ZERO);
		}

		@Override
		public boolean exists() {
			// Existence is checked on the local file system rather than in the workspace resource
			// tree.
			return mWorkspaceFile.getLocation().toFile().exists();
		}

		@Override
		public InputStream getContents() throws CoreException {
			return mWorkspaceFile.getContents();
		}

		@Override
		public String getAbsolutePath() {
			// getFullPath is workspace-relative, such as "/project/dir/doc.afp", not a file system
			// path.
			return mWorkspaceFile.getFullPath().toString();
		}

		@Override
		public long getModificationTimestamp() {
			// This is the file system time, not the workspace modification stamp;
			// File.lastModified returns 0 when the file is missing.
			return mWorkspaceFile.getLocation().toFile().lastModified();
		}

		@Override
		public String getName() {
			return mWorkspaceFile.getName();
		}

		@Override
		public void removeFromChangeListener() {
			AFPViewerResourceChangeListener.removeWorkspaceFileEditor(mWorkspaceFile);
		}

		@Override
		public IFile getResource() {
			return mWorkspaceFile;
		}

		@Override
		public void setDocumentLoader(AFPObjectNode root, List<Page> pages) {
			mAFPRootNode = root;
			mPages = pages;
		}

		@Override
		public List<Page> getPages() {
			return mPages;
		}

		@Override
		public AFPObjectNode getAFPRootNode() {
			return mAFPRootNode;
		}

		@Override
		@SneakyThrows
		public void saveAs(IFile destinationFile) throws IOException, CoreException {
			Objects.requireNonNull(destinationFile);
			// The document is serialized into memory first because IFile.create and setContents
			// take an InputStream, not an OutputStream.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The bytes are taken only after this block has closed the writer, so the buffer holds
			// the complete output.
			try (StructuredFieldWriter writer = new StructuredFieldWriter(out)) {
				AFPProcessor processor = AFPBoxDOMLayer.newProcessor(mAFPRootNode);
				WriteSFHandler writeSFHandler = new WriteSFHandler(writer);
				processor.processAll(writeSFHandler);
			}
			ByteArrayInputStream source = new ByteArrayInputStream(out.toByteArray());
			// setContents is called with force and keepHistory, create with force; no progress
			// monitor is passed to either.
			if (destinationFile.exists()) {
				destinationFile.setContents(source, true, true, null);
			} else {
				destinationFile.create(source, true, null);
			}
		}

		@Override
		public void save() throws IOException, CoreException {
			// This overwrites the open file itself, which produces a POST_CHANGE event that makes
			// the resource change listener reload the registered editor.
			saveAs(mWorkspaceFile);
		}

	}

	/**
	 * Input object which represents the file if it is located in the filesystem.
	 */
	class ExternalFile implements AFPViewerInput<File> {

		private final IFileStore mFileStore;
		private final IWorkspaceRoot mRoot;
		private File mFile;
		/** Root document node represents the start of of the AFP object tree. */
		private AFPObjectNode mDocumentRoot;
		private String mInputName;
		/** List of all pages in the AFP document. */
		private List<Page> mPages;

		public ExternalFile(FileStoreEditorInput externalFile) throws CoreException {
			this(externalFile.getURI(), null);
		}

		public ExternalFile(URI uri, String inputName) throws CoreException {
			mFileStore = EFS.getStore(uri);
			// The absolute form is what the change listener uses as its key and what deleteMarkers
			// compares against.
			mFile =
				mFileStore.toLocalFile(EFS.NONE, new NullProgressMonitor())
					.getAbsoluteFile();
			// External files are not workspace resources, so their markers are attached to the
			// workspace root.
			mRoot = IDEWorkbenchPlugin.getPluginWorkspace().getRoot();
			// Without an explicit name, the file store's own name is shown.
			mInputName = inputName == null ? mFileStore.getName() : inputName;
		}

		@Override
		public void addToChangeListener(AFPViewerEditor afpViewer) {
			AFPViewerResourceChangeListener.addFileEditor(mFile, afpViewer);
		}

		@Override
		public IMarker createMarker(String markerID) throws CoreException {
			return mRoot.createMarker(markerID);
		}

		@Override
		public void deleteMarkers(String markerID) throws CoreException {
			// DEPTH_ZERO on the root returns every marker of this type attached to the root,
			// including those of other external files, so each one is filtered by path.
			IMarker[] markers = mRoot.findMarkers(markerID, true, IResource.DEPTH_ZERO);
			for (IMarker marker : markers) {
				if (marker.exists()) {
					/*
					 * Marker could store references to other files which are under workspace.
					 * Check path and resource.
					 */
					try {
						Object absoluteFile =
							marker.getAttribute(AFPViewerEditor.getPathField());
						// Markers without a path attribute are left untouched.
						if (absoluteFile != null) {
							Path absolutePath =
								Paths.get((String) absoluteFile)
									.resolve((String) marker.getAttribute(
										AFPViewerEditor.getResourceField()));
							// Separators are unified so that Windows paths match: "C:\docs"
							// resolved with "a.afp" becomes "C:/docs/a.afp" on both sides.
							if (absolutePath
								.toString()
								.replace("\\", "/")
								.equals(mFile.getPath().replace("\\", "/"))) {
								marker.delete();
							}
						}
					} catch (ResourceException ex) {
						/*
						 * Could happen when marker resource has been previously deleted.
						 */
					}
				}
			}
		}

		@Override
		public boolean exists() {
			return mFile.exists();
		}

		@Override
		public InputStream getContents() throws CoreException {
			return mFileStore.openInputStream(258, new NullProgressMonitor());
		}

		@Override
		public String getAbsolutePath() {
			return mFileStore.toString();
		}

		@Override
		public long getModificationTimestamp() throws CoreException {
			// Returns 0 if the file no longer exists.
			return mFile.lastModified();
		}

		@Override
		public String getName() {
			return mInputName;
		}

		@Override
		public void removeFromChangeListener() {
			AFPViewerResourceChangeListener.removeFileEditor(mFile);
		}

		@Override
		public File getResource() {
			return mFile;
		}

		@Override
		public void setDocumentLoader(AFPObjectNode documentRoot, List<Page> pages) {
			mDocumentRoot = documentRoot;
			mPages = pages;
		}

		@Override
		public AFPObjectNode getAFPRootNode() {
			return mDocumentRoot;
		}

		@Override
		public List<Page> getPages() {
			return mPages;
		}

		@Override
		public void save() throws IOException, CoreException {
			saveAs(mFile);
		}

		@Override
		@SneakyThrows
		public void saveAs(File destinationFile) throws IOException, CoreException {
			// Opening FileOutputStream truncates the target before serialization starts. Resources
			// close in reverse order, the writer before the stream.
			try (
				OutputStream stream = new FileOutputStream(destinationFile);
				StructuredFieldWriter writer = new StructuredFieldWriter(stream)) {
				AFPProcessor processor = AFPBoxDOMLayer.newProcessor(mDocumentRoot);
				WriteSFHandler writeSFHandler = new WriteSFHandler(writer);
				processor.processAll(writeSFHandler);
			}
		}

	}

}
