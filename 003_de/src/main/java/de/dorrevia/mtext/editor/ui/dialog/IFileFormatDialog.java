package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.ExportFileFormat;

/**
 * Selection dialog for the file format when exporting the current
 * document.
 */
public interface IFileFormatDialog extends IModalDialog {

    /**
     * Get selected target format.
     * @return Target format.
     */
    ExportFileFormat getFileFormat();
}
