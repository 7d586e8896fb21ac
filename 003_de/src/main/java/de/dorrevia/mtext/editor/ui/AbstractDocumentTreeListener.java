/*
 * Gives every IDocumentTreeListener callback an empty body, so a subclass can override only the
 * tree events it needs.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;

public class AbstractDocumentTreeListener implements IDocumentTreeListener
{
    public void focusGained()
    {
    }

    public void focusLost()
    {
    }

    public void folderChanged(IDocumentFolder currentFolder)
    {
    }

    /**
     * Ignores the drop and never throws, although overriding subclasses may throw
     * OperationFailedException.
     */
    public void documentsDropped(IDocumentInformation[] documents, SwingDocumentListTreePanel.FilteredDocumentFolder dropFolder, int actionType) throws OperationFailedException
    {
    }

    public void refreshNeeded()
    {
    }
}
