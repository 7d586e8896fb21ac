package de.dorrevia.mtext.editor.dbbrowser;

import javax.swing.table.TableModel;

/**
 * A table model whose columns can also be addressed by a field ID: an Integer column index or a
 * String field name.
 */
public interface ExtendedTableModel extends TableModel
{
  /**
   * Gets the value of the given row in the column identified by the field ID.
   */
  public Object getValueAt(int rowIndex, Object fieldID);

  /**
   * Gets the column index of a field ID.
   *
   * @throws IllegalArgumentException if there is no such column
   */
  public int getColumnIndex(Object fieldID);
}
