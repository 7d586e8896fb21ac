package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Cell borders dialog.
 * 
 *
 */
public interface ICellBordersDialog extends IModalDialog {

    /**
     * Set dialog values.
     * @param values Dialog values.
     */
    void setValues(CellBordersDialogValues values);

    /**
     * Get dialog values.
     * @return Dialog values.
     */
    CellBordersDialogValues getValues();

    /**
     * Get choice of whole or single table borders (whole if true).
     * @return True for whole table, false for single border.
     */
    boolean isWholeTableBorders();

    /**
     * Get choice of whole/single-cell (whole table if true).
     * @return True for whole table, false for single cell.
     */
    boolean isWholeTableCell();

    /**
     * Get background and cell properties. The return value
     * may be <code>null</code> if the "cell background" parameters
     * dialog was never opened.
     * @return Cell background and properties or <code>null</code>.
     */
    CellSettings getCellBackgroundSettings();

    /**
     * Set initial background and cell properties.
     * @param settings Initial cell background and properties.
     *   May be <code>null</code>.
     */
    void setCellBackgroundSettings(CellSettings settings);
}
