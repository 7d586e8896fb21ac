/*
 * Runs the inherited recursive folder walk over several roots and wraps each accepted file
 * together with the root it was found under. The base getFiles calls setCurrentRoot before walking
 * each root, so mCurrentRoot holds that root while createResultResource builds the containers for
 * its files.
 */
package de.dorrevia.mtext.tonic.utils.search;

import java.io.File;
import java.io.FileFilter;

public class WorkspaceAwareFileSearch<T extends WorkspaceAwareFileSearch.WorkspaceAwareDocumentContainer> extends AbstractFileSearch<T> {
	
	protected File mCurrentRoot;
	
	public WorkspaceAwareFileSearch(FileFilter fileFilter, File... rootFolders) throws ResourceNotAvailableException {
		super(fileFilter, rootFolders);
	}
	
	public WorkspaceAwareFileSearch(File... rootFolders) throws ResourceNotAvailableException {
		super(null, rootFolders);
	}

	@Override
	protected void setCurrentRoot(File root) {
		mCurrentRoot = root;
	}
	
	@Override
	protected T createResultResource(File file) {
		return (T) new WorkspaceAwareDocumentContainer(mCurrentRoot, file);
	}

	public static class WorkspaceAwareDocumentContainer {
		
		private final File mWorkspaceRoot;
		private final File mDocument;
		
		protected WorkspaceAwareDocumentContainer(final File workspaceRoot, final File document) {
			this.mWorkspaceRoot = workspaceRoot;
			this.mDocument = document;
		}

		public File getWorkspaceRoot() {
			return mWorkspaceRoot;
		}

		public File getDocument() {
			return mDocument;
		}
		
		@Override
		public String toString() {
			String path = mDocument.toString();
			String rootPath = mWorkspaceRoot.getPath();
			// Strips the root's path text from the front, so root /ws/a and document /ws/a/x/y.xml
			// give /x/y.xml with its leading separator kept; a document whose path does not start
			// with the root's path keeps its full path.
			if (path.startsWith(rootPath)) {
				path = path.substring(rootPath.length());
			}
			return path;
		}
		
		public String getWorkspaceKey() {
			return mWorkspaceRoot.getAbsolutePath();
		}
		
		public String getWorkspaceName() {
			return mWorkspaceRoot.getName();
		}
		
	}
}
