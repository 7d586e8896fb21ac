package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Input dialog.
 *
 */
public interface IInputDialog extends IMessageDialog {

    /**
     * Set text into input field.
     * @param s Input text.
     */
    void setText(String s);

    /**
     * Get text from input dialog.
     * @return Input string.
     */
    String getText();
}
