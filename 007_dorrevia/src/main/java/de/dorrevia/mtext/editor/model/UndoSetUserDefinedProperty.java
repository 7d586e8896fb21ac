/*
 * Records one change of a user-defined document property so that it can be undone and redone. The
 * constructor stores the property name, the values before and after, and an optional index.
 * executeUndo and executeRedo then write the matching stored value back through
 * Document.setUserDefinedProperty. The two grouping flags are complementary, so exactly one of
 * isGroupForward and isGroupAlways is true.
 */
package de.dorrevia.mtext.editor.model;

public class UndoSetUserDefinedProperty
extends AbstractUndoOperation
{
  private final String mPropertyName;
  private final String mOriginalValue;
  private final String mNewValue;
  private final int mIndex;
  private final boolean mGroupForward;
  
  /**
   * Supplies -1 as the index, which makes both directions use the setter form that takes no index.
   */
  public UndoSetUserDefinedProperty(boolean inverse, String propertyName, String originalValue, String newValue, boolean groupForward)
  {
    this(inverse, propertyName, -1, originalValue, newValue, groupForward);
  }
  
  public UndoSetUserDefinedProperty(boolean inverse, String propertyName, int index, String originalValue, String newValue, boolean groupForward)
  {
    super(inverse);
    mPropertyName = propertyName;
    mIndex = index;
    mOriginalValue = originalValue;
    mNewValue = newValue;
    mGroupForward = groupForward;
  }

  public void executeRedo(Document document)
  {
    // Any negative index selects the form without an index. Redo and undo pass the same three
    // trailing flags and differ only in which stored value they write.
    if (mIndex < 0)
      document.setUserDefinedProperty(mPropertyName, mNewValue, false, false, true);
    else
      document.setUserDefinedProperty(mPropertyName, mIndex, mNewValue, false, false, true);
  }

  public void executeUndo(Document document)
  {
    if (mIndex < 0)
      document.setUserDefinedProperty(mPropertyName, mOriginalValue, false, false, true);
    else
      document.setUserDefinedProperty(mPropertyName, mIndex, mOriginalValue, false, false, true);
  }

  public int internalGetUndoGroup()
  {
    return 1;
  }
  
  public boolean isGroupForward()
  {
    return mGroupForward;
  }
  
  public boolean isGroupAlways()
  {
    return !mGroupForward;
  }
}
