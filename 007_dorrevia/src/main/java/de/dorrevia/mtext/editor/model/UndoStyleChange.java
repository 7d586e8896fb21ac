/*
 * Undo record for a paragraph style change. Redo applies one style to the range
 * mRedoFrom..mRedoTo. Undo replays the per-range records gathered by addUndoStyle (style, then
 * indents, then paragraph properties for each range) and finally undoes the attached font change.
 * The records live in five parallel arrays that allocUndo grows in steps of four. Only the first
 * mUndoSize slots are valid.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;
import java.util.Objects;

public class UndoStyleChange
extends AbstractUndoOperation
implements UndoRedoOperation
{
  private final int mRedoFrom;
  private final int mRedoTo;
  private final ParagraphStyle mRedoStyle;
  private final StyleDisplayInfo mStyleInfo;
  /**
   * Entry i of every array describes the same range; the arrays always have equal lengths.
   */
  private int[] mUndoFrom;
  private int[] mUndoTo;
  private ParagraphStyle[] mUndoStyle;
  private HashMap[] mUndoProperties;
  private ParagraphIndents[] mUndoIndents;
  private int mUndoSize;
  boolean mCheckModelAligned;
  private final UndoFontChange mUndoFontChange;
  
  public UndoStyleChange(boolean inverse, int from, int to, 
                         ParagraphStyle style, boolean checkModelAligned,
                         StyleDisplayInfo styleInfo)
  {
    super(inverse);
    mStyleInfo = styleInfo;
    mRedoFrom = from;
    mRedoTo = to;
    mRedoStyle = style;
    mUndoSize = 0;
    // Starts with a -1 range and null content and is exposed through getUndoFontChange; its undo
    // runs after all style records.
    mUndoFontChange = new UndoFontChange(inverse, -1, -1, null, 0);
    // Initial capacity of four records; addUndoStyle grows it when full.
    allocUndo(4);
    mCheckModelAligned = checkModelAligned;
  }
  
  public void executeRedo(Document document)
  {
    document.setStyleAt(mRedoFrom, mRedoTo, mRedoStyle, mCheckModelAligned, mStyleInfo, null, false);
  }

  public void executeUndo(Document document)
  {
    for (int i=0; i<mUndoSize; i++)
    {
      // Undo passes null for the display info, whereas redo passes mStyleInfo.
      document.setStyleAt(mUndoFrom[i], mUndoTo[i], mUndoStyle[i], mCheckModelAligned, null, null, false);
      document.setIndentAt(mUndoFrom[i], mUndoTo[i], mUndoIndents[i], false);
      document.setParagraphProperties(mUndoFrom[i], mUndoTo[i], mUndoProperties[i], false);
    }
    mUndoFontChange.executeUndo(document);
  }

  public int internalGetUndoGroup()
  {
    return 1;
  }
  
  /**
   * Copies the first mUndoSize records into fresh arrays of the given size; size must be at least
   * mUndoSize, or arraycopy fails.
   */
  void allocUndo(int size)
  {
    int[] undoFrom = new int[size];
    int[] undoTo = new int[size];
    ParagraphStyle[] undoStyle = new ParagraphStyle[size];
    HashMap[] undoProperties = new HashMap[size];
    ParagraphIndents[] undoIndents = new ParagraphIndents[size];

    if (mUndoSize>0)
    {
      System.arraycopy(mUndoFrom, 0, undoFrom, 0, mUndoSize);
      System.arraycopy(mUndoTo, 0, undoTo, 0, mUndoSize);
      System.arraycopy(mUndoStyle, 0, undoStyle, 0, mUndoSize);
      System.arraycopy(mUndoProperties, 0, undoProperties, 0, mUndoSize);
      System.arraycopy(mUndoIndents, 0, undoIndents, 0, mUndoSize);
    }
    mUndoFrom = undoFrom;
    mUndoTo = undoTo;
    mUndoStyle = undoStyle;
    mUndoProperties = undoProperties;
    mUndoIndents = undoIndents;
  }
  
  void addUndoStyle(int position, ParagraphStyle style, 
                    HashMap paragraphProperties,
                    ParagraphIndents paragraphIndents)
  {
    // Consecutive positions with an equal style, properties and indents are merged. For example, a
    // range 5 to 6 followed by position 6 becomes 5 to 7.
    if (mUndoSize > 0 && mUndoTo[mUndoSize-1] == position &&
        compareStyles(mUndoStyle[mUndoSize-1], style) &&
        Objects.equals(mUndoProperties[mUndoSize-1], paragraphProperties) &&
        Objects.equals(mUndoIndents[mUndoSize-1], paragraphIndents))
    {
      mUndoTo[mUndoSize-1] = position+1;
      return;
    }
    
    // Grows by four when full, e.g. a length of 4 with 4 records becomes 8.
    if (mUndoSize >=mUndoFrom.length)
    {
      allocUndo(mUndoFrom.length + 4);
    }
    // A record that is not merged starts as the single position position..position+1. Merging
    // happens only when positions arrive in ascending, adjacent order.
    mUndoFrom[mUndoSize] = position;
    mUndoTo[mUndoSize] = position+1;
    mUndoStyle[mUndoSize] = style;
    mUndoProperties[mUndoSize] = paragraphProperties;
    mUndoIndents[mUndoSize] = paragraphIndents;
    mUndoSize++;
  }

  /**
   * Null-safe equality: two nulls match, and null never matches a style.
   */
  private boolean compareStyles(ParagraphStyle s1, ParagraphStyle s2)
  {
    if (s1 == null) return s2 == null;
    
    return s1.equals(s2);
  }
  
  int getSize()
  {
    return mUndoSize;
  }

  public UndoFontChange getUndoFontChange()
  {
    return mUndoFontChange;
  }
}
