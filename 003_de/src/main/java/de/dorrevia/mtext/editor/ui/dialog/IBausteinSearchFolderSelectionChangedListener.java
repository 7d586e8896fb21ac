package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;

/**
 * Notified both for tree selections and for back/forward history moves; the folder passed is never
 * null.
 */
public interface IBausteinSearchFolderSelectionChangedListener {

    /**
     * Called when the folder selection changed. Either by the normal
     * selection in the folder tree or by going back and forward within
     * the history of folder selections.
     * @param folder {@link AbstractSearchTreeFolderBase} instance. Never <code>null</code>
     */
    void folderSelectionChanged(AbstractSearchTreeFolderBase folder);
}
