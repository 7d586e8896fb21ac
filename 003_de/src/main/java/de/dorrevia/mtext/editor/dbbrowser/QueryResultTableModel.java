package de.dorrevia.mtext.editor.dbbrowser;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

/**
 * This table model represenst the query result set.
 */
public class QueryResultTableModel extends AbstractTableModel
 implements ExtendedTableModel {
  private static final long serialVersionUID = 1569318801440700680L;

  /**
   * Number of additional rows to fetch, when fetching is required
   */
  protected static final int PREFETCH_SIZE = 32;

  /**
   * Number of rows to remain in the client back
   */
  protected static final int GUARDED_SPACE = 4;
  
  private Window mParent = null;
  private ResultProvider mProvider = null;  
  private ColumnRecord[] mColumns = null;
  /**
   * Keys are lower-cased field names, so lookup by name ignores case; if two columns differ only
   * in case, the later column wins.
   */
  private HashMap mFieldsNames = null;
  private ArrayList mRows = null;
  /**
   * Stays true while the provider may still deliver rows; it becomes false once nextRecord returns
   * false or fails, and nothing here sets it back.
   */
  private boolean mIsOpened = true;
  
  /**
   *
   *@param provider is the provider to get the data out of
   */
  public QueryResultTableModel(Window parent,
                               ResultProvider provider) throws Exception {
    mParent = parent;
    mProvider = provider;
    mFieldsNames = new HashMap();
    mColumns = new ColumnRecord[mProvider.getColumnCount()];
    mRows = new ArrayList();
    mIsOpened = true;
    
    for (int index=0; index < mColumns.length; index++) {
      String fieldName = mProvider.getColumnName(index);
      mColumns[index] = new ColumnRecord(index, fieldName);
      mFieldsNames.put(fieldName.toLowerCase(), mColumns[index]);
    } 
    
    // The first batch is fetched without events because no listener can be registered yet.
    loadFurtherDataSilently();
  }
  
  /**
   * To set explicit column names. The default values are the field names 
   * got from the provider.
   */
  protected void setColumnNames(Column[] columns) {
    if (columns == null)
      return;
    
    int count = Math.min(mColumns.length, columns.length);
    
    for (int index=0; index < count; index++) {
      // Changes the column's name, if the passed column's given name is valid:
      mColumns[index].setName(columns[index]);
    }
  }
    
  /**
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  public int getColumnCount() {
    return mColumns.length;
  }
  
  /**
   * @see javax.swing.table.AbstractTableModel#getColumnName(int)
   */
  public String getColumnName(int columnIndex) {
    return mColumns[columnIndex].getName();
  }

  /**
   * @see javax.swing.table.TableModel#getColumnClass(int)
   */
  public Class getColumnClass(int columnIndex) {
    return mColumns[columnIndex].getClass();
  }
  
  /**
   * @see javax.swing.table.TableModel#getRowCount()
   */
  public int getRowCount() {
    return mRows.size();
  }

  /**
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  public Object getValueAt(int rowIndex, int columnIndex) {
    // A fetch starts when the requested row lies within the last GUARDED_SPACE loaded rows. With
    // 32 rows loaded, reading row 28 (32 - 4) loads up to 32 more.
    if (mIsOpened && rowIndex >= mRows.size() - GUARDED_SPACE)
      loadFurtherData();
    
    return ((Object[])mRows.get(rowIndex))[columnIndex];
  }
  
  /**
   * Gets the value at the specified position specified by the row number and
   * the fieldID object.
   */
  public Object getValueAt(int rowIndex, Object fieldID) {
    return getValueAt(rowIndex, getColumnIndex(fieldID));
  }

  /**
   * @see de.dorrevia.mtext.editor.dbbrowser.ExtendedTableModel#getColumnIndex(Object)
   */
  public int getColumnIndex(Object fieldID) {
    if (fieldID instanceof Integer) {
      int index = ((Integer)fieldID).intValue();
      
      if (index >= mColumns.length)
        throw new IllegalArgumentException("Given index " + index + " points "
          + "to a not existing column.");
      
      return index;
    }
    
    // Otherwise we have to search the field name:
    int fieldIndex = QueryResult.extractFieldIndex(fieldID.toString());

    if (fieldIndex > -1 && fieldIndex < mColumns.length)
      // A incomplete syntax for fields has been used, which has to be valid to
      // be an index:
      return fieldIndex;

    // Lower-cased to match the keys stored in the constructor.
    String fieldName = fieldID.toString().toLowerCase();
    ColumnRecord columnRec = (ColumnRecord)mFieldsNames.get(fieldName);
    
    if (columnRec == null)
      throw new IllegalArgumentException("Specified field '" + fieldID + 
        "' doesn't exist.");
    
    return columnRec.getFieldIndex();    
  }

  // -------------------------------------------------------------------------- 
  //  methods and classes maintaining the loaded rows
  //--------------------------------------------------------------------------
  private void loadFurtherData() {
    int before = mRows.size();
    loadFurtherDataSilently();
    int after = mRows.size();
    
    // Listeners hear only about rows that actually changed, so a fetch that returns nothing fires
    // no event.
    if (before != after) {
      if (before < after)
        fireTableRowsInserted(before, after - 1);
       else
        fireTableRowsDeleted(after, before - 1);
    }    
  }
  
  /**
   * Fetches up to PREFETCH_SIZE further rows without notifying listeners.
   */
  private void loadFurtherDataSilently() {
    try {
      if (mIsOpened) {
        for (int index=0; index < PREFETCH_SIZE; index++) {
          if (!mProvider.nextRecord()) {
            mIsOpened = false;
            return;
          }
       
          Object[] row = readRow(mProvider);
          mRows.add(row);
        }
      }
    } catch(Exception except) {
      mIsOpened = false;
      Log.error("Failed to obtain data.", except);
      ErrorDialog.showErrorDialog(mParent, except);
    }
  }
  
  private Object[] readRow(ResultProvider provider) throws Exception {
    Object[] row = new Object[mColumns.length];
    
    for (int index=0; index < row.length; index++) {
      row[index] = provider.getRecordItem(index);
      
      // An empty string stands in for null, so null and empty values look the same in the table.
      if (row[index] == null)
        // To avoid possible problems with null values within a table model:
        row[index] = "";
    }
    
    return row;
  }

  private static class ColumnRecord {
    private String mName;
    private int mFieldIndex;
    
    protected ColumnRecord(int index, String name) {
      mFieldIndex = index;
      mName = name;
    }
    
    protected int getFieldIndex() {
      return mFieldIndex;
    }
    
    protected String getName() {
      return mName;
    }
    
    /**
     * A null name keeps the field name taken from the provider.
     */
    protected void setName(Column column) {
      String name = column.getName();
      
      if (name != null)
        mName = name;
    }
  }
}
