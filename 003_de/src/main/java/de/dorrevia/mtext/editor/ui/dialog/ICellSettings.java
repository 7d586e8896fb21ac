package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;

/**
 * Cell background color and settings.
 * 
 *
 */
public interface ICellSettings {

    /**
     * Get cell background color.
     * @return Cell background color.
     */
    Color getBackgroundColor();

    /**
     * Get number of header rows.
     * @return Number of header rows.
     */
    int getHeaderRows();

    /**
     * True if cell is bound to previous cell.
     * @return True if bound to previous cell.
     */
    boolean isBindWithPrev();

    /**
     * True if cell is bound with next cell.
     * @return True if bound with next cell.
     */
    boolean isBindWithNext();
}
