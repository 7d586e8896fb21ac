/*
 * Keeps undo operations in LIFO order. Ordinary operations are held directly, while huge ones are
 * wrapped in a SoftReference so the garbage collector may reclaim them. mLastHuge keeps a strong
 * reference to the most recent huge operation, so that entry stays reachable until it is popped.
 * After an UndoGroup is pushed, mNeedCheckLastHuge is set. The next push of a non-huge operation
 * then checks whether that group now reports isHuge, and if so rewraps it softly. A reference
 * found cleared during pop or peek empties the whole stack.
 */
package de.dorrevia.mtext.editor.model;

import java.lang.ref.SoftReference;
import java.util.Stack;

class UndoStack 
{
  final private Stack mStack = new Stack();
  private Object mLastHuge;
  private boolean mNeedCheckLastHuge = false;
  
  /**
   * Calling this on an empty stack throws java.util.EmptyStackException, as does peek; callers
   * test isEmpty first.
   */
  UndoRedoOperation pop()
  {
    mNeedCheckLastHuge = false;
    final Object poped = mStack.pop();
    if (poped instanceof UndoRedoOperation)
      return (UndoRedoOperation)poped;
    else
    {
      SoftReference ref = (SoftReference)poped;
      final UndoRedoOperation result = (UndoRedoOperation) ref.get();
      if (result == null)
      {
        // The reclaimed operation cannot be replayed, so every remaining entry is dropped too, and
        // a no-op operation is returned in its place.
        mStack.clear();
        return NULL_UNDO_OPERATION;
      }
      else
      {
        // Releases the strong reference once the huge operation leaves the stack, so only entries
        // still stacked are pinned.
        if (result == mLastHuge)
            mLastHuge = null;
        return result;
      }
    }
  }
  
  UndoRedoOperation peek()
  {
    final Object peek = mStack.peek();
    if (peek instanceof UndoRedoOperation)
      return (UndoRedoOperation)peek;
    else
    {
      SoftReference ref = (SoftReference)peek;
      final UndoRedoOperation result = (UndoRedoOperation) ref.get();
      if (result == null)
      {
        mStack.clear();
        return NULL_UNDO_OPERATION;
      }
      else
        return result;
    }
  }

  void push(UndoRedoOperation op)
  {
    if (op.isHuge())
    {
      mLastHuge = op;
      mStack.push(new SoftReference(op));
      mNeedCheckLastHuge = false;
    }
    else
    {
      // Must run before the new push, because the check only inspects the entry on top, which is
      // the group pushed previously.
      checkLastHuge();
      mStack.push(op);
      mNeedCheckLastHuge = false;
      // Groups are marked for a later check rather than tested now, because a group can report
      // isHuge only after it was pushed.
      if (op instanceof UndoGroup)
        mNeedCheckLastHuge = true;
    }
  }

  void checkLastHuge()
  {
    if (mNeedCheckLastHuge && !mStack.isEmpty())
    {
      final Object peek = mStack.peek();
      if (peek instanceof UndoGroup && ((UndoGroup)peek).isHuge())
      {
        mStack.pop();
        mLastHuge = peek;
        mStack.push(new SoftReference(peek));
        mNeedCheckLastHuge = false;
      }
    }
  }

  int getSize()
  {
    return mStack.size();
  }

  boolean isEmpty()
  {
    return mStack.isEmpty();
  }

  void clear()
  {
    mStack.clear();
  }
  
  /**
   * Returned in place of a reclaimed operation; undo and redo do nothing and it never groups.
   */
  private final static UndoRedoOperation NULL_UNDO_OPERATION = new UndoRedoOperation() {
    public boolean isGroupable() {
      return false;}

    public int getUndoGroup() {
      return 0;}

    public void redo(Document document) {
      }

    public void undo(Document document) {
      }

    public CaretPositionData[] getCaretPositions() {
      return new CaretPositionData[0];}

    public void setCaretPositions(CaretPositionData[] newPositions) {
      }

    public boolean isHuge() {
      return false;
    }

    public String getName() {
      return "NullUndo";
    }

    public boolean isGroupAlways() {
      return false;
    }

    public boolean isGroupForward() {
      return false;
    }};
}
