/*
 * Holds an IDocumentFolder together with the SwingDocumentListTreePanel it belongs to; no setters
 * exist, so the getters return the constructor arguments.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.common.IDocumentFolder;

public class FolderActionData {
    private IDocumentFolder mFolder;
    private SwingDocumentListTreePanel mTreePanel;

    public FolderActionData(IDocumentFolder folder, SwingDocumentListTreePanel panel) {
        mFolder = folder;
        mTreePanel = panel;
    }

    public IDocumentFolder getFolder() {
        return mFolder;
    }

    public SwingDocumentListTreePanel getPanel() {
        return mTreePanel;
    }
}
