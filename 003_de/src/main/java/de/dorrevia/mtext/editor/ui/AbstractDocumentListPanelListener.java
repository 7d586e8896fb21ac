/*
 * Gives every IDocumentListPanelListener callback an empty body, so a subclass can override only
 * the events it cares about.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.common.IDocumentInformation;

public class AbstractDocumentListPanelListener implements IDocumentListPanelListener
{
    /**
     * Does nothing and never throws, although the signature allows OperationFailedException for
     * subclasses.
     */
    public void documentsDropped(IDocumentInformation[] documents) throws OperationFailedException
    {
    }

    public void doubleClick(IDocumentInformation[] selected)
    {
    }

    public void focusGained()
    {
    }

    public void focusLost()
    {
    }

    public void selectionChanged(IDocumentInformation[] selected)
    {
    }

    public void singleClick(IDocumentInformation[] selected)
    {
    }

    public void tableDataChanged()
    {
    }
}
