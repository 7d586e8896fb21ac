package de.dorrevia.mtext.util.gui;

import javax.swing.tree.TreeModel;

/**
 * <p>Das TreeTableModel ist eine Erweiterung des TreeModels um
 * Spaltenelemente.</p>
 */
public interface TreeTableModel extends TreeModel {
    /**
     * <p>Returns the number of displayed columns.</p>
     * @return Number of displayed columns.
     */
    int getColumnCount();

    /**
     * <p>Returns the name of a column.</p>
     * @param col Column index.
     * @return A column name.
     */
    String getColumnName(int col);

    /**
     * <p>Returns the class of a column.</p>
     * @param col Column index.
     * @return The class of a column.
     */
    Class getColumnClass(int col);

    /**
     * <p>Returns the value for column <code>col</code> in row
     * <code>row</code>.</p>
     * @param row Object that specifies the row.
     * @param col Index of the column.
     * @return Value for the specified column row.
     */
    Object getValueAt(Object row, int col);

    /**
     * <p>Returns true if the cell at <code>row</code> and
     * <code>column</code> is editable.</p>
     * @param row Object that specifies the row.
     * @param col Index of the column.
     * @return <code>true</code> if the cell is editable;
     *   <code>false</code> if it's read only.
     */
    boolean isCellEditable(Object row, int col);

    /**
     * <p>Sets the value <code>aVal</code> at <code>row</code> and
     * <code>col</code>.</p>
     * @param aVal Value for the specified column row.
     * @param row Object that specifies the row.
     * @param col Index of the column.
     */
    void setValueAt(Object aVal, Object row, int col);

}
