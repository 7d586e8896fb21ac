/*
 * Presents a filtered view over a QueryResultTableModel, keeping only rows where some column's
 * text contains the lower-cased mask. Matching rows are found lazily: each scan collects up to
 * PREFETCH_SIZE more original row positions into mRowIndices, continuing after the last one found.
 * getValueAt triggers the next scan when a caller reads near the end of what is loaded, and then
 * fires insert events through the original model. setMask clears the list and scans again without
 * firing events, so the caller must notify the table afterwards. Listeners are registered on the
 * original model, so all events arrive through it.
 */
package de.dorrevia.mtext.editor.dbbrowser;

import javax.swing.event.TableModelListener;

public class FilteredTableModel implements ExtendedTableModel
{
  /**
   * Upper bound on rows matched per scan; also the initial capacity of the index list.
   */
  private static final int PREFETCH_SIZE = 32;

  /**
   * How close to the last loaded row a read may come before the next scan starts.
   */
  private static final int GUARDED_SPACE = 4;

  private QueryResultTableModel mOriginalModel = null;

  /**
   * Original-model row positions of the matching rows, in ascending order; a filtered row index is
   * a position in this list.
   */
  private DynamicIntArray mRowIndices = null;

  /**
   * True while the original model may still hold unscanned rows; becomes false once a scan runs
   * past its last row, and only reset sets it back to true.
   */
  private boolean mIsOpened = true;

  private String mMask = null;

  public FilteredTableModel(QueryResultTableModel originalModel)
  {
    super();
    mOriginalModel = originalModel;
    mRowIndices = new DynamicIntArray(PREFETCH_SIZE);
    mIsOpened = true;
    mMask = null;
  }

  /**
   * Listeners go onto the original model because loadFurtherData fires its events there.
   */
  public void addTableModelListener(TableModelListener listener)
  {
    mOriginalModel.addTableModelListener(listener);
  }

  public void removeTableModelListener(TableModelListener listener)
  {
    mOriginalModel.removeTableModelListener(listener);
  }

  /**
   * Starts over from original row 0 and loads the first batch without events; setMask relies on
   * its caller to refresh the table.
   */
  private void reset()
  {
    mRowIndices.clear();
    mIsOpened = true;
    loadFurtherDataSilently();
  }

  public int getColumnCount()
  {
    return mOriginalModel.getColumnCount();
  }

  public String getColumnName(int columnIndex)
  {
    return mOriginalModel.getColumnName(columnIndex);
  }

  public Class getColumnClass(int columnIndex)
  {
    return mOriginalModel.getColumnClass(columnIndex);
  }

  public int getRowCount()
  {
    return mRowIndices.length();
  }

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    // Example: with 40 rows loaded, reading row 36 (36 >= 40 - 4) scans for up to 32 more before
    // the value is looked up.
    if (mIsOpened && rowIndex >= mRowIndices.length() - GUARDED_SPACE)
    {
      loadFurtherData();
    }
    return mOriginalModel.getValueAt(mRowIndices.get(rowIndex), columnIndex);
  }

  public Object getValueAt(int rowIndex, Object fieldID)
  {
    return getValueAt(rowIndex, getColumnIndex(fieldID));
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
    // do nothing because the table should be read-only
  }

  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    return false;
  }

  public int getColumnIndex(Object fieldID)
  {
    return mOriginalModel.getColumnIndex(fieldID);
  }

  public void setMask(String mask)
  {
    mMask = mask == null ? null : mask.toLowerCase();
    reset();
  }

  /**
   * Reports newly found rows as an insert event covering the old length to the new length minus
   * one. For example, growing from 32 to 64 fires rows 32..63.
   */
  private void loadFurtherData()
  {
    int before = mRowIndices.length();
    loadFurtherDataSilently();
    int after = mRowIndices.length();
    if (before != after)
    {
      if (before < after)
      {
        mOriginalModel.fireTableRowsInserted(before, after - 1);
      }
      else
      {
        mOriginalModel.fireTableRowsDeleted(after, before - 1);
      }
    }
  }

  private void loadFurtherDataSilently()
  {
    if (mIsOpened)
    {
      int index = 0;
      int rowIndex = 0;
      while (index < PREFETCH_SIZE)
      {
        // getLast returns -1 on an empty list, so the first scan starts at original row 0.
        rowIndex = findNextRow(mRowIndices.getLast() + 1);
        if (rowIndex < 0)
        {
          mIsOpened = false;
          break;
        }
        mRowIndices.add(rowIndex);
        index++;
      }
    }
  }

  /**
   * Returns the first original row at or after startFrom that passes the mask, or -1 when none is
   * left; -1 closes the model.
   */
  private int findNextRow(int startFrom)
  {
    for (int index = startFrom; index < mOriginalModel.getRowCount(); index++)
    {
      if (isRowImportant(index))
      {
        return index;
      }
    }
    return -1;
  }

  private boolean isRowImportant(int originalRowIndex)
  {
    if (isMaskEmpty())
    {
      // just execute the model to see if the row is valid
      mOriginalModel.getValueAt(originalRowIndex, 0);
      // always is important when mask is empty
      return true;
    }
    int count = mOriginalModel.getColumnCount();
    for (int index = 0; index < count; index++)
    {
      Object value = mOriginalModel.getValueAt(originalRowIndex, index);
      if (value == null)
      {
        continue;
      }
      // mMask is already lower-cased in setMask, so the match ignores case; null cells are
      // skipped.
      if (value.toString().toLowerCase().indexOf(mMask) >= 0)
      {
        return true;
      }
    }
    return false;
  }

  private boolean isMaskEmpty()
  {
    if (mMask == null)
    {
      return true;
    }
    if (mMask.length() <= 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Growable int list that backs mRowIndices; it supports only appending, reading and clearing.
   */
  private static class DynamicIntArray
  {
    private static final int RESERVED_SPACE = PREFETCH_SIZE * 2;

    private int[] mValues = null;

    private int mLength = 0;

    protected DynamicIntArray(int initCapacity)
    {
      super();
      mValues = new int[initCapacity];
      mLength = 0;
    }

    protected void add(int value)
    {
      if (mLength >= mValues.length)
      {
        int[] original = mValues;
        // When full, the array grows to the current length plus 64; for example, adding a 33rd
        // value to 32 slots gives 96 slots.
        mValues = new int[mLength + RESERVED_SPACE];
        System.arraycopy(original, 0, mValues, 0, original.length);
      }
      mValues[mLength] = value;
      mLength++;
    }

    protected int get(int index)
    {
      return mValues[index];
    }

    protected int getLast()
    {
      if (mLength > 0)
      {
        return mValues[mLength - 1];
      }
      return -1;
    }

    protected int length()
    {
      return mLength;
    }

    protected void clear()
    {
      // Only the length is reset; the array keeps its capacity for the next scan.
      mLength = 0;
    }
  }
}
