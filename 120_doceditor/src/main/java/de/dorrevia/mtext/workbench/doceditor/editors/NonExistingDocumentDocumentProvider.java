/*
 * Provides an IDocumentProvider that backs no real document. Every notification, listener and
 * lifecycle call is ignored; getDocument and getAnnotationModel return null, and both stamps are
 * zero. The element never counts as deleted and never has to be saved, yet saving is reported as
 * allowed and saveDocument writes nothing.
 */
package de.dorrevia.mtext.workbench.doceditor.editors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;

public class NonExistingDocumentDocumentProvider implements IDocumentProvider
{

    public void aboutToChange(Object element)
    {
        // nothing to do
    }

    public void addElementStateListener(IElementStateListener listener)
    {
        // nothing to do
    }

    /**
     * Saving is allowed for any element, including null, even though saveDocument has no effect.
     */
    public boolean canSaveDocument(Object element)
    {
        return true;
    }

    public void changed(Object element)
    {
        // nothing to do
    }

    public void connect(Object element) throws CoreException
    {
        // nothing to do
    }

    public void disconnect(Object element)
    {
        // nothing to do
    }

    public IAnnotationModel getAnnotationModel(Object element)
    {
        return null;
    }

    public IDocument getDocument(Object element)
    {
        return null;
    }

    /**
     * Modification and synchronization stamps are both zero, so they always compare equal.
     */
    public long getModificationStamp(Object element)
    {
        return 0;
    }

    public long getSynchronizationStamp(Object element)
    {
        return 0;
    }

    public boolean isDeleted(Object element)
    {
        return false;
    }

    public boolean mustSaveDocument(Object element)
    {
        return false;
    }

    public void removeElementStateListener(IElementStateListener listener)
    {
        // nothing to do
    }

    public void resetDocument(Object element) throws CoreException
    {
        // nothing to do
    }

    public void saveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException
    {
        // nothing to do
    }
}
