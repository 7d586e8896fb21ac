package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Open dialog.
 *
 */
public interface IOpenDialog extends IDocumentChoserDialog {

    /**
     * True if read-only attribute is set.
     * @return Read only status.
     */
    boolean isReadOnly();
}
