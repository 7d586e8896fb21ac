package de.dorrevia.mtext.editor.dbbrowser;

import java.awt.Window;
import java.util.Iterator;

import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

/**
 * Handles a result of a DB request. Handles the filtering of rows and the selection of columns that are shown.
 */
public class QueryResult
{
  /**
   * Lower-case prefixes of field names that address a column by its one-based number, for example
   * "field3" or "Feld3".
   */
  private static final String[] ALTERNATIVE_FIELD_NAMES = { "field", "feld" };
  
  private ResultProvider mProvider = null;
  
  private QueryResultTableModel mOriginalModel = null;
  
  /**
   * Filtered wrapper around mOriginalModel; it is the active model whenever a mask, even an empty
   * one, is set.
   */
  private FilteredTableModel mFilteredModel = null;

  /**
   * Optional column selection layered over the active model; null when the table shows the active
   * model directly.
   */
  private CustomViewTableModel mViewModel = null;
  
  /**
   * Model currently feeding the table and all row queries: either mOriginalModel or
   * mFilteredModel.
   */
  private ExtendedTableModel mTableModel = null;
  
  private JTable mTable = null;
  
  private Column[] mColumns = null;

  protected QueryResult(Window parent, ResultProvider provider) throws Exception
  {
    super();
    mProvider = provider;
    mOriginalModel = new QueryResultTableModel(parent, provider);
    mFilteredModel = new FilteredTableModel(mOriginalModel);
    mViewModel = null;
    mTableModel = mOriginalModel;
  }
  
  protected void release() throws Exception
  {
    mProvider.release();
  }

  /**
   * Row counts come from the active model; on the filtered model they count only rows loaded so
   * far.
   */
  protected boolean isEmpty()
  {
    if (mTableModel.getRowCount() <= 0)
    {
      return true;
    }
    return false;
  }
  
  protected boolean isSingleResultAvailable()
  {
    if (mTableModel.getRowCount() == 1)
    {
      return true;
    }
    return false;
  }
  
  protected boolean areMoreResultsAvailable()
  {
    if (mTableModel.getRowCount() > 1)
    {
      return true;
    }
    return false;
  }
  
  /**
   * A null mask switches back to the unfiltered model and any other mask to the filtered one. On a
   * switch, the table or the custom view is rewired and column widths are reapplied, so
   * attachTable must have run first. The final event on the original model reaches every listener,
   * because all of them are registered there.
   */
  protected void setFilterMask(String mask)
  {
    mFilteredModel.setMask(mask);
    ExtendedTableModel model = mask == null ? mOriginalModel : mFilteredModel;
    if (model != mTableModel)
    {
      mTableModel = model; 
      if (mViewModel == null)
      {
        mTable.setModel(mTableModel);
      }
      else
      {
        mViewModel.setOriginalModel(mTableModel);
      }
      setColumnWidthes(mTable, mColumns);
    }
    mOriginalModel.fireTableDataChanged();
  }

  protected void attachTable(JTable table, Column[] columns) throws Exception
  {
    mColumns = columns;
    mTable = table;

    // A custom view is used only when every column names a field; otherwise the original model
    // just takes the column names.
    if (isCustomViewNeeded(columns))
    {
      mViewModel = new CustomViewTableModel(mTableModel, columns);
      mTable.setModel(mViewModel);
    }
    else
    {
      mViewModel = null;
      mOriginalModel.setColumnNames(columns);
      mTable.setModel(mTableModel);
    }
    setColumnWidthes(table, columns);
    mOriginalModel.fireTableDataChanged();
  }
  
  protected void addTableModelListener(TableModelListener modelHandler)
  {
    mOriginalModel.addTableModelListener(modelHandler);
  }

  protected void removeTableModelListener(TableModelListener modelHandler)
  {
    mOriginalModel.removeTableModelListener(modelHandler);
  }

  private boolean isCustomViewNeeded(Column[] columns)
  {
    if (columns == null)
    {
      return false;
    }
    for (int index = 0; index < columns.length; index++)
    {
      if (columns[index] == null)
      {
        return false;
      }
      if (columns[index].getFieldID() == null)
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Applies widths only to columns present both in the table and in the setup; widths of zero or
   * less keep the table's default.
   */
  private void setColumnWidthes(JTable table, Column[] columns)
  {
    if (columns == null)
    {
      // use default - nothing to do
      return;
    }
    TableColumnModel columnModel = table.getColumnModel();
    int width;
    final int count = Math.min(columnModel.getColumnCount(), columns.length);
    for (int index = 0; index < count; index++)
    {
      width = columns[index].getWidth();
      if (width > 0)
      {
        columnModel.getColumn(index).setPreferredWidth(width);
      }
    }
  }
  
  /**
   * Leaves the variables unchanged when no row is selected; otherwise each gets the cell text of
   * its field, or null for an empty cell.
   */
  protected void evaluateVariables(VariablesList variables)
  {
    int rowIndex = getSelectedRow();
    if (rowIndex < 0)
    {
      return;
    }
    Object value = null;
    // evaluate variables from accessable/ visible columns
    Variable variable = null;
    Iterator iterator = variables.iterator();
    while (iterator.hasNext())
    {
      variable = (Variable) iterator.next();
      value = getValue(rowIndex, variable.getFieldID());
      variable.setValue(value == null ? null : value.toString());
    }
  }
  
  /**
   * If the active model rejects the field ID, a name such as "Field3" is retried as column index
   * 2; other names re-throw the original exception.
   */
  private Object getValue(int rowIndex, Object fieldID)
  {
    try
    {
      return mTableModel.getValueAt(rowIndex, fieldID);
    }
    catch (IllegalArgumentException except)
    {
      int fieldIndex = extractFieldIndex(fieldID.toString());
      if (fieldIndex > -1)
      {
        return mTableModel.getValueAt(rowIndex, fieldIndex);
      }
      throw except;
    }
  }

  /**
   * Returns the zero-based index for names such as "feld12" (giving 11), and -1 for names without
   * a known prefix or with a non-numeric remainder such as "fieldX".
   */
  static int extractFieldIndex(String fieldName)
  {
    String number = checkFieldName(fieldName);
    if (number == null)
    {
      return -1;
    }
    try
    {
      int fieldIndex = Integer.parseInt(number);
      // inside the user interface, the field names start with "1" but
      // for the table model the indexes starts with "0"
      return fieldIndex - 1;
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  private static String checkFieldName(String fieldName)
  {
    fieldName = fieldName.toLowerCase();
    for (int index = 0; index < ALTERNATIVE_FIELD_NAMES.length; index++)
    {
      if (fieldName.startsWith(ALTERNATIVE_FIELD_NAMES[index]))
      {
        return fieldName.substring(ALTERNATIVE_FIELD_NAMES[index].length());
      }
    }
    return null;
  }

  /**
   * Without an attached table, row 0 counts as selected whenever rows exist, so single results can
   * be evaluated before display.
   */
  protected int getSelectedRow()
  {
    int selected;
    if (mTable == null)
    {
      selected = isEmpty() ? -1 : 0;
    }
    else
    {
      selected = mTable.getSelectedRow();
    }
    return selected;
  }

}
