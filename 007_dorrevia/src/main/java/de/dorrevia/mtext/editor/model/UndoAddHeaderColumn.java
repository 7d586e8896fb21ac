/*
 * Adds or removes one column of a table header. The table is stored as a tree path and looked up
 * in the given document on each run. Redo adds the column at the stored index with the stored
 * width, and undo removes that index.
 */
package de.dorrevia.mtext.editor.model;

public class UndoAddHeaderColumn
extends AbstractUndoOperation implements UndoRedoOperation
{
  private final IntArray mTarget;
  private final int mColumn;
  private final int mColumnWidth;

  public UndoAddHeaderColumn(boolean inverse, Table target, int column, int columnWidth)
  {
    super(inverse);
    mTarget = IntArray.buildTreePath(target);
    mColumn = column;
    mColumnWidth = columnWidth;
  }

  public void executeRedo(Document document)
  {
    Table table = (Table)document.getElementAt(mTarget);
    table.getHeader().addColumn(mColumn, mColumnWidth);
  }

  public void executeUndo(Document document)
  {
    Table table = (Table)document.getElementAt(mTarget);
    table.getHeader().removeColumn(mColumn);
  }

  public int internalGetUndoGroup()
  {
    return 5;
  }
}
