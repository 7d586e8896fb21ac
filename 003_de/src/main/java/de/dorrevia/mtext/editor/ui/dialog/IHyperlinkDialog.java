package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.Hyperlink;

/**
 * Hyperlin dialog interface.
 *
 */
public interface IHyperlinkDialog extends IModalDialog {

    /**
     * Set hyperlink properties (initial display after construction
     * and before modal dialog is opened).
     * @param data Hyperlink properties or <code>null</code>.
     */
    void setHyperlink(Hyperlink data);

    /**
     * Get hyperlink data.
     * @return Hyperlink or <code>null</code>.
     */
    Hyperlink getHyperlink();
}
