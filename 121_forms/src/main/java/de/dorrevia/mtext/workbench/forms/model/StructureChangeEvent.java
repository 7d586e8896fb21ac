/*
 * Model event recording how many children a designer object had before and after a structural
 * change, named by its class name.
 */
package de.dorrevia.mtext.workbench.forms.model;

public class StructureChangeEvent extends ModelEvent
{
  private final int mOldChildCount;
  private final int mNewChildCount;
  
  public final int getOldChildCount()
  {
    return mOldChildCount;
  }
  
  public final int getNewChildCount()
  {
    return mNewChildCount;
  }

  public StructureChangeEvent(DesignerObject source, int oldChildCount, int newChildCount)
  {
    super(3, StructureChangeEvent.class.getName(), source);
    mOldChildCount = oldChildCount;
    mNewChildCount = newChildCount;
  }
}
