/*
 * Bundles undo operations into one step. Undo runs them from last to first and redo from first to
 * last, so each one finds the state the others left in that direction. The group number comes from
 * the last added operation that is not marked as always grouped, and stays 0 if there is none. The
 * group counts as huge beyond 100 operations or if any member is huge. It counts as grouped
 * forward only if every member is, which also holds for an empty group.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

public class UndoGroup extends AbstractUndoOperation implements UndoRedoOperation
{
  private final static int HUGE_OPERATION_LIMIT = 100;

  private ArrayList mOperations;
  private int mUndoGroup;

  UndoGroup()
  {
    super(false);
    mOperations = new ArrayList();
    mUndoGroup = 0;
  }

  void add(UndoRedoOperation op)
  {
    // Operations marked as always grouped join without changing the group number.
    if (op.isGroupAlways() == false)
      mUndoGroup = op.getUndoGroup();

    mOperations.add(op);
  }

  public void executeUndo(Document document)
  {
    int cnt = mOperations.size();
    for (int i = cnt - 1; i >= 0; i--)
    {
      UndoRedoOperation op = (UndoRedoOperation)mOperations.get(i);
      op.undo(document);
    }
  }

  public void executeRedo(Document document)
  {
    int cnt = mOperations.size();
    for (int i = 0; i < cnt; i++)
    {
      UndoRedoOperation op = (UndoRedoOperation)mOperations.get(i);
      op.redo(document);
    }
  }

  public int internalGetUndoGroup()
  {
    return mUndoGroup;
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append('(');
    int cnt = mOperations.size();
    // Consecutive UndoInsertChar entries are printed as one run of characters. Example: inserts of
    // 'a' and 'b' followed by an operation X give "(UndoInsertChar: ab", a newline, X's text, ")"
    // and a newline.
    boolean insertString = false;
    for (int i = 0; i < cnt; i++)
    {
      UndoRedoOperation op = (UndoRedoOperation)mOperations.get(i);
      if (op instanceof UndoInsertChar)
      {
        if (insertString == false)
        {
          result.append("UndoInsertChar: ");
          insertString = true;
        }
        result.append(((UndoInsertChar)op).getChar());
      }
      else
      {
        if (insertString)
          result.append('\n');
        insertString = false;
        result.append(op.toString());
      }
    }
    result.append(')');
    result.append('\n');

    return result.toString();
  }

  public boolean isHuge()
  {
    int count = mOperations.size();

    if (count > HUGE_OPERATION_LIMIT)
      return true;

    for (int i = 0; i < count; i++)
    {
      UndoRedoOperation op = (UndoRedoOperation)mOperations.get(i);
      if (op.isHuge())
        return true;
    }
    return false;
  }

  public int size()
  {
    return mOperations.size();
  }

  public boolean isEmpty()
  {
    return mOperations.size() == 0;
  }

  public boolean isGroupForward()
  {
    boolean result = true;
    int count = mOperations.size();
    for (int i = 0; i < count; i++)
    {
      UndoRedoOperation op = (UndoRedoOperation)mOperations.get(i);
      result = op.isGroupForward();
      if (!result)
        break;
    }
    return result;
  }
}
