package de.dorrevia.mtext.editor.ui.dialog;

import javax.swing.table.DefaultTableModel;

/**
 * Tabellenmodel, das nur für die Anzeige verwendet wird (=> nicht-editierbare Spalten)
 */
public class SwingCuaInfoTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 4893206788639415812L;

    /**
     * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int row, int column) {
        // No cell is ever editable, so the table only displays rows.
        return false;
    }

}
