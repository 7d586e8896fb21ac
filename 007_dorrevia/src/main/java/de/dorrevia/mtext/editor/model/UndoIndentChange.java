/*
 * Holds a range with its indents from before and after a change. Redo applies the new indents to
 * the range and undo the original ones, both through setIndentAt with its last argument false; the
 * operation reports undo group 6.
 */
package de.dorrevia.mtext.editor.model;

public class UndoIndentChange
extends AbstractUndoOperation implements UndoRedoOperation
{
  final int mFrom;
  final int mTo;
  final ParagraphIndents mOriginalIndents;
  final ParagraphIndents mNewIndents;

  public UndoIndentChange(boolean inverse, int from, int to, ParagraphIndents originalIndents, ParagraphIndents newIndents)
  {
    super(inverse);
    mFrom = from;
    mTo = to;
    mOriginalIndents = originalIndents;
    mNewIndents = newIndents;
  }

  public void executeRedo(Document document)
  {
    document.setIndentAt(mFrom, mTo, mNewIndents, false);
  }

  public void executeUndo(Document document)
  {
    document.setIndentAt(mFrom, mTo, mOriginalIndents, false);
  }

  public int internalGetUndoGroup()
  {
    return 6;
  }
}
