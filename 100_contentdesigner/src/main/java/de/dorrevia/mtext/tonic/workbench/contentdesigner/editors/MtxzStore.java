package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implementation class used by the provider for the MtxzFileInput
 */

@SuppressWarnings("restriction")
public class MtxzStore extends FileStore {
    /**
     * A store over one archive's tonic entry. It has no parent or children and always reports
     * itself as existing.
     */
    private IFile mMtxzFile;
    private Content mContent;
    private ByteArrayOutputStream mTargetStream;

    /**
     * Creates a new MtxzStore instance.
     *
     * @param mtxzFile
     *            Workspace File instance for the opened MTXZ
     * @param mtxzContent
     *            Content as {@link Content} instance of the MTXZ
     */
    public MtxzStore(IFile mtxzFile, Content mtxzContent) {
        Assert.isNotNull(mtxzFile);
        mMtxzFile = mtxzFile;
        this.mContent = mtxzContent;
    }

    /**
     * Creates a new MtxzStore instance.
     *
     * @param MtxzFile
     *            Workspace File instance for the opened MTXZ
     */
    public MtxzStore(IFile MtxzFile) {
        // Without content, openInputStream returns null and closing an output stream throws a
        // NullPointerException.
        this(MtxzFile, null);
    }

    @Override
    public String[] childNames(int options, IProgressMonitor monitor) {

        return EMPTY_STRING_ARRAY;
    }

    @Override
    public IFileInfo fetchInfo(int options, IProgressMonitor monitor) throws CoreException {
        // Reported as existing even if the workspace file is gone.
        FileInfo result = new FileInfo(getName());
        result.setExists(true);
        return result;
    }

    @Override
    public IFileStore getChild(String name) {
        return null;
    }

    @Override
    public String getName() {
        return String.valueOf(mMtxzFile.getFullPath().lastSegment());
    }

    @Override
    public IFileStore getParent() {
        return null;
    }

    @Override
    public InputStream openInputStream(int options, IProgressMonitor monitor) throws CoreException {
        return mContent != null ? mContent.getTonicContent() : null;
    }

    @Override
    public OutputStream openOutputStream(int options, IProgressMonitor monitor) throws CoreException {

        try {
            // Writes are buffered in memory. Only close replaces the tonic entry, recompresses the
            // whole archive and writes it to the workspace file, forced and with history kept.
            // Write failures are logged and rethrown from close as an IOException.
            mTargetStream = new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {

                    super.close();
                    mContent.setTonicContent(mTargetStream.toByteArray());
                    try {
                        mMtxzFile.setContents(mContent.getCompressedDataStream(), true, true, null);
                    } catch (Content.ContentCompressionException | CoreException e) {
                        logError("Errror in  writing content ", e);
                        throw new IOException(e);
                    }

                }
            };
        } catch (Exception e) {
            return null;
        }
        return mTargetStream;
    }

    @Override
    public URI toURI() {
        try {
            // Characters illegal in a URI path are escaped, e.g. "/p/my file.mtxz" becomes
            // "/p/my%20file.mtxz".
            return new URI(null, null, mMtxzFile.getFullPath().toString(), null); // encode illegal characters of the path
        } catch (URISyntaxException e) {
            logError("Invalid URI", e);
            return null;
        }
    }

    /**
     * Get the File instance in the MtxzStore instance
     *
     * @return MTXZ as an File instance
     */
    public IFile getMtxzFile() {
        return mMtxzFile;
    }

    @Override
    public int hashCode() {
        // Identity is the workspace full path, matching equals; the content held plays no part.
        return 31 * mMtxzFile.getFullPath().toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MtxzStore) {
            return getMtxzFile().getFullPath().toString().equals(((MtxzStore) obj).getMtxzFile().getFullPath().toString());
        }
        return false;

    }

    private void logError(String message, Exception ex) {
        CommonPlugin.logError(getClass(), message, ex);
    }

}
