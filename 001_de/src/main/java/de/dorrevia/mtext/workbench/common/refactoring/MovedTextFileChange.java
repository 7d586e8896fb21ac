/*
 * A TextFileChange that is bound to the file at its new location but reads its current content
 * from the file's original path. getCurrentDocument connects a text file buffer for the original
 * path, takes its document and then releases the buffer.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ltk.core.refactoring.TextFileChange;

/**
 * A special {@link TextFileChange} for moving text files.
 * 
 *
 */
public class MovedTextFileChange extends TextFileChange
{
    /**
     * Location the current document is read from, while the change itself is bound to the new
     * file.
     */
    private final IFile mOriginalFile;

    public MovedTextFileChange(String name, IFile newFile, IFile originalFile)
    {
        super(name, newFile);
        mOriginalFile = originalFile;
    }

    /**
     * Same signature as TextChange's getCurrentDocument, so it replaces the inherited lookup with
     * one that goes through the original path.
     */
    public IDocument getCurrentDocument(IProgressMonitor pm) throws CoreException
    {
        // A missing monitor is replaced so the calls below can report to pm without null checks.
        if (pm == null)
            pm = new NullProgressMonitor();
        
        IDocument result= null;
        pm.beginTask("", 2); //$NON-NLS-1$
        ITextFileBufferManager manager= FileBuffers.getTextFileBufferManager();
        try {
            IPath path= mOriginalFile.getFullPath();
            // The buffer for a path is only available while connected, so connect must come before
            // getTextFileBuffer.
            manager.connect(path, LocationKind.NORMALIZE, pm);
            ITextFileBuffer buffer= manager.getTextFileBuffer(path, LocationKind.NORMALIZE);
            result= buffer.getDocument();
        } finally {
            // Disconnect balances the connect once the document has been taken.
            if (result != null) {
                manager.disconnect(mOriginalFile.getFullPath(), LocationKind.NORMALIZE, pm);
            }
        }
        pm.done();
        return result;
    }
}
