/*
 * Reverts or reapplies a font change over a range. Redo sets the new font with the stored style
 * mask. Undo replays the runs of former fonts gathered through addUndoFont, always with mask 4095.
 * The runs live in three parallel arrays, of which only the first mUndoSize entries are used.
 */
package de.dorrevia.mtext.editor.model;

public class UndoFontChange
extends AbstractUndoOperation implements UndoRedoOperation
{
  final int mRedoFrom;
  final int mRedoTo;
  final FontInformation mRedoFont;
  final int mRedoChangeStyles;

  int[] mUndoFrom;
  int[] mUndoTo;
  FontInformation[] mUndoFont;
  int mUndoSize;

  UndoFontChange(boolean inverse, int from, int to, FontInformation font, int changeStyles)
  {
    super(inverse);
    mRedoFrom = from;
    mRedoTo = to;
    mRedoFont = font;
    mRedoChangeStyles = changeStyles;
    mUndoSize = 0;
    allocUndo(4);
  }

  public void executeRedo(Document document)
  {
    document.setFontAt(mRedoFrom, mRedoTo, mRedoFont, mRedoChangeStyles, false);
  }

  public void executeUndo(Document document)
  {
    for (int i = mUndoSize - 1; i >= 0; i--)
    {
      // Runs are restored from the last recorded back to the first.
      document.setFontAt(mUndoFrom[i], mUndoTo[i], mUndoFont[i], 4095, false);
    }
  }

  void allocUndo(int size)
  {
    int[] undoFrom = new int[size];
    int[] undoTo = new int[size];
    FontInformation[] undoFont = new FontInformation[size];

    if (mUndoSize > 0)
    {
      System.arraycopy(mUndoFrom, 0, undoFrom, 0, mUndoSize);
      System.arraycopy(mUndoTo, 0, undoTo, 0, mUndoSize);
      System.arraycopy(mUndoFont, 0, undoFont, 0, mUndoSize);
    }

    mUndoFrom = undoFrom;
    mUndoTo = undoTo;
    mUndoFont = undoFont;
  }

  void addUndoFont(int position, FontInformation font)
  {
    // A position right after the previous run, with an equal font, extends that run. Example: font
    // f at 10 and 11 and then at 13 gives the runs 10 to 12 and 13 to 14, ends exclusive.
    if ((mUndoSize > 0) && (mUndoTo[mUndoSize - 1] == position) && (mUndoFont[mUndoSize - 1].equals(font)))
    {
      mUndoTo[mUndoSize - 1] = position + 1;
    }
    else
    {
      if (mUndoSize >= mUndoFrom.length)
        allocUndo(mUndoFrom.length + 4);

      mUndoFrom[mUndoSize] = position;
      mUndoTo[mUndoSize] = position + 1;
      mUndoFont[mUndoSize] = font;
      mUndoSize++;
    }
  }

  int getSize()
  {
    return mUndoSize;
  }

  public int internalGetUndoGroup()
  {
    return 1;
  }

  public boolean isGroupable()
  {
    return false;
  }
}
