package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a plain text table for log output. Each column is as wide as its longest value, and every
 * cell is prefixed with '|'.
 */
public class LogTable
{
  /** Columns names of the table */
  private String[] columnNames;
  /** Hold all records with values (not including the columns names, see above) */
  private List<String[]> records = new ArrayList<String[]>();
  /** Key: index of a record. Value: index of a column underlined from */
  private Map<Integer, Integer> lineIndexes = new HashMap<Integer, Integer>();
  private boolean addLineAfterHeader;

  public LogTable(String[] columnNames, boolean addLineAfter)
  throws IllegalArgumentException
  {
    // A table needs at least one column, because every record must match the column count.
    if(columnNames == null || columnNames.length == 0)
      throw new IllegalArgumentException("columnsNames is empty.");
    this.columnNames = columnNames;
    this.addLineAfterHeader = addLineAfter;
  }

  /**
   * Returns the number of columns.
   * 
   * @return the number of columns
   */
  public int getColumnCount()
  {
    return columnNames.length;
  }

  /**
   * Adds a new record.
   * 
   * @param columnValues column values
   * @throws IllegalArgumentException if columnValues are null or length is not equal to columnNames
   */
  public void addRecord(String[] columnValues) throws IllegalArgumentException
  {
    // The array is stored as it is, not copied. Null entries inside it are allowed and print as
    // empty cells.
    if(columnValues == null || columnValues.length != columnNames.length)
      throw new IllegalArgumentException("columnValues are null or length is not equal to columnNames");
    records.add(columnValues);
  }

  /**
   * Adds a line underlined from columnIndex.
   * 
   * @param columnIndex column index
   * @throws IllegalArgumentException If columnIndex is less than zero or greater columnNames length - 1
   */
  public void addLine(int columnIndex)
  throws IllegalArgumentException
  {
    if(columnIndex < 0 || columnIndex > columnNames.length - 1)
      throw new IllegalArgumentException("columnIndex is less than zero or greater columnNames length - 1.");
    // The line is tied to the number of records so far, so it is drawn above the next record
    // added. A second call before that record replaces the first. A line added after the last
    // record never appears.
    lineIndexes.put(new Integer(records.size()), new Integer(columnIndex));
  }

  @Override
  public String toString()
  {
    // Width is the longest of the header and the non-null values. In main, the first column gets
    // width 12 from "Beispielmann", the second 7 from "Vorname", and the third 5 from "Alter".
    int[] columnsWidths = new int[columnNames.length];
    // get the max column length and save it as column width
    for(int i = 0; i < columnsWidths.length; i++)
    {
      // handle header length
      int maxColumnLength = columnNames[i].length();
      // loop through rows and compare with last list value
      for(int j = 0; j < records.size(); j++)
      {
        // get list value
        String value = records.get(j)[i];
        // compare current list value length with last column word
        if(value != null && value.length() > maxColumnLength)
        {
          // save current list value, now we have a new winner
          maxColumnLength = value.length();
        }
      }
      // save longest column word length as current column width
      columnsWidths[i] = maxColumnLength;
    }

    StringBuilder stringBuilder = new StringBuilder();
    // append headers
    for(int i = 0; i < columnNames.length; i++)
    {
      stringBuilder.append("|" + trimValueSize(columnNames[i], columnsWidths[i], ' '));
    }
    stringBuilder.append("|\n");
    // The separator under the header is made of dashes across every column.
    if(addLineAfterHeader)
    {
      for(int i = 0; i < columnNames.length; i++)
      {
        stringBuilder.append("|" + trimValueSize(null, columnsWidths[i], '-'));
      }
      stringBuilder.append("|\n");
    }

    // append records
    for(int j = 0; j < records.size(); j++)
    {
      // get line start column index
      Integer lineStartColumnIndex = lineIndexes.get(new Integer(j));
      // Columns before the start index are filled with spaces and the rest with dashes. In main,
      // the line before "Beispielmann" gives 12 spaces, then 7 and 5 dashes.
      if(lineStartColumnIndex != null)
      {
        // Create columns
        for(int i = 0; i < lineStartColumnIndex.intValue(); i++)
        {
          stringBuilder.append("|" + trimValueSize(null, columnsWidths[i], ' '));
        }
        for(int i = lineStartColumnIndex; i < columnNames.length; i++)
        {
          stringBuilder.append("|" + trimValueSize(null, columnsWidths[i], '-'));
        }
        stringBuilder.append("|\n");
      }
      // Create columns
      String[] record = records.get(j);
      for(int i = 0; i < columnNames.length; i++)
      {
        stringBuilder.append("|" + trimValueSize(record[i], columnsWidths[i], ' '));
      }
      stringBuilder.append("|\n");
    }
    return stringBuilder.toString();
  }

  /**
   * Only pads on the right with c and never shortens. A null value counts as empty. For example,
   * "ab" with length 5 and ' ' gives "ab   ".
   */
  private String trimValueSize(String value, int length, char c)
  {
    if(value == null)
      value = "";
    StringBuilder _value = new StringBuilder(value);
    for(int i = _value.length(); i < length; i++)
      _value.append(c);
    return _value.toString();
  }

  public static void main(String[] args)
  {
    LogTable logTable = new LogTable(new String[]
    { "Name", "Vorname", "Alter" }, true);
    logTable.addRecord(new String[]
    { "Muster", "Alex", "38" });
    logTable.addLine(1);
    logTable.addRecord(new String[]
    { "Beispielmann", "x", "386" });
    System.out.println(logTable);
  }
}
