package de.dorrevia.mtext.editor.dbbrowser;

/**
 * This interface is defines methods for providing result data organized as 
 * records and columns.
 */
public interface ResultProvider {
  
  /**
   * Gets the column name for the record set, zero-based index specified.
   *
   *@param columnIndex is the column number to get the name for
   */
  public String getColumnName(int columnIndex) throws Exception;
  
  /**
   * Gets the value for current record and the given column index, zero-based.
   *
   *@param index is the column number to get the record item for
   */
  public Object getRecordItem(int index) throws Exception;
  
  /**
   * Loads the next record. Note, if there is no further record to load, false
   * is returned, true if the next record could successfully opened.
   *
   *@throws Exception if the data could not be loaded at all, instead of
   * returning false.
   */
  public boolean nextRecord() throws Exception;
  
  /**
   * Number of columns within one record of this result set.
   */
  public int getColumnCount() throws Exception;
  
  /**
   * Closes all data resources.
   */
  public void release() throws Exception;
}
