/*
 * Single-range selection with fixed start and end offsets, optionally tied to a Selectable object.
 * Constructors that take an object mark it selected at once, and clearSelection unmarks it. The
 * range is fixed after construction.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.view.Selectable;
import de.dorrevia.mtext.editor.view.Selection;

public class SimpleSelection implements Selection {
  private final int mStart;

  private final int mEnd;

  /**
   * Left out of serialization, so a deserialized copy keeps only the offsets.
   */
  private final transient Selectable mSelectedObject;

  public SimpleSelection(int start, int end) {
    mStart = start;
    mEnd = end;
    mSelectedObject = null;
  }

  /**
   * Takes its offsets from the object's document start and end.
   */
  public SimpleSelection(Selectable object) {
    mStart = object.getDocumentStartOffset();
    mEnd = object.getDocumentEndOffset();
    mSelectedObject = object;
    mSelectedObject.setSelected(true);
  }

  public SimpleSelection(Selectable object, int start, int end) {
    mStart = start;
    mEnd = end;
    mSelectedObject = object;
    mSelectedObject.setSelected(true);
  }

  public int getEnd() {
    return mEnd;
  }

  public int getStart() {
    return mStart;
  }

  public Selectable getSelectedObject() {
    return mSelectedObject;
  }

  public void clearSelection() {
    if (mSelectedObject != null) {
      mSelectedObject.setSelected(false);
    }
  }

  /**
   * Empty when the start is not before the end, e.g. (5,5) or (7,3).
   */
  public boolean isEmpty() {
    if (mStart >= mEnd) {
      return true;
    }
    return false;
  }

  /**
   * Gets a value indicating if more than one selection represents the current selection.
   * 
   * @return <code>true</code> if this selection contains more than one area.
   */
  public boolean isMultiple() {
    return false;
  }

  /**
   * The copy shares the same selected object. If cloning fails, a range-only copy without the
   * object is returned.
   */
  @Override
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      return new SimpleSelection(mStart, mEnd);
    }
  }

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer("SimpleSelection(");
    result.append(this.mStart);
    result.append(",");
    result.append(this.mEnd);
    result.append(")");
    return result.toString();
  }

}
