/*
 * Abstracts where a PCL document comes from, so the viewer can open content streams and show a
 * file name without knowing the source. Three variants wrap a workspace file, a file reached
 * through an EFS URI, and a generic storage object. Each getContents call opens a new stream that
 * the caller must close. The page list is shared state that is set from outside and returned as
 * is.
 */
package de.dorrevia.mtext.workbench.pclviewer.pcl.input;

import de.dorrevia.mtext.workbench.pclviewer.pcl.Page;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public abstract class PCLViewerInput {
    public static final int DPI = 300;
    /**
     * Null until setPages is called.
     */
    protected List<Page> mPages;

    public void setPages(List<Page> pages) {
        mPages = pages;
    }

    public abstract InputStream getContents() throws CoreException;

    public abstract String getFileName();

    public List<Page> getPages() {
        return mPages;
    }

    /**
     * PCLViewerInput for {@linkplain FileEditorInput}.
     */
    public static class WorkspaceFile extends PCLViewerInput {
        private final IFile mWorkspaceFile;

        public WorkspaceFile(FileEditorInput editorInput) {
            // Only the workspace file is kept; the editor input itself is not retained.
            mWorkspaceFile = editorInput.getFile();
        }

        @Override
        public InputStream getContents() throws CoreException {
            return mWorkspaceFile.getContents();
        }

        @Override
        public String getFileName() {
            return mWorkspaceFile.getName();
        }
    }

    /**
     * PCLViewerInput for an external file.
     */
    public static class ExternalFile extends PCLViewerInput {
        private final IFileStore mFileStore;
        private File mFile;

        public ExternalFile(FileStoreEditorInput externalFile) throws CoreException {
            // Delegates to the URI constructor, so both ways in resolve the store the same way.
            this(externalFile.getURI());
        }

        public ExternalFile(URI uri) throws CoreException {
            mFileStore = EFS.getStore(uri);
            // Resolved once at construction and used only by getFileName.
            mFile = mFileStore.toLocalFile(EFS.NONE, new NullProgressMonitor()).getAbsoluteFile();
        }

        @Override
        public InputStream getContents() throws CoreException {
            return mFileStore.openInputStream(258, new NullProgressMonitor());
        }

        @Override
        public String getFileName() {
            return mFile.getName();
        }
    }

    public static class StorageFile extends PCLViewerInput {
        private final IStorage mStorage;

        public StorageFile(IStorage storage) {
            mStorage = storage;
        }

        @Override
        public InputStream getContents() throws CoreException {
            return mStorage.getContents();
        }

        @Override
        public String getFileName() {
            return mStorage.getName();
        }
    }
}
