package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.DocumentListOptions;
import de.dorrevia.mtext.editor.ui.EditorOptions;
import de.dorrevia.mtext.editor.ui.PreviewOptions;
import de.dorrevia.mtext.editor.ui.PrinterListConfigurationOptions;
import de.dorrevia.mtext.editor.ui.UIOptions;

/**
 * Dialog to let user edit additional parameters.
 *
 */
public interface IConfigurationDialog extends IModalDialog {

    /**
     * Set options to be edited by dialog.
     * @param ui UI options.
     * @param editor Editor options.
     * @param preview Preview options.
     * @param doclist Document/folder list options.
     * @param printerList Printer list configuration.
     */
    void setOptions(UIOptions ui, EditorOptions editor,
            PreviewOptions preview, DocumentListOptions doclist,
            PrinterListConfigurationOptions printerList);

    /**
     * Get edited UI options.
     * @return Edited UI options.
     */
    UIOptions getUIOptions();

    /**
     * Get edited Editor options.
     * @return Edited editor options.
     */
    EditorOptions getEditorOptions();

    /**
     * Get edited Preview options.
     * @return Edited preview options.
     */
    PreviewOptions getPreviewOptions();

    /**
     * Get printer list configuration.
     * @return Printer list configuration.
     */
    PrinterListConfigurationOptions getPrinterOptions();

    /**
     * Get edited document list options.
     * @return Edited document list options.
     */
    DocumentListOptions getDocumentListOptions();
}
