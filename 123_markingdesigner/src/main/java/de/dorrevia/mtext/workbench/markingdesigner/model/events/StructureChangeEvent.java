/*
 * Structure event that records how many children its source had before and after a change. A
 * listener compares the two counts, e.g. old 3 and new 4 means one more child.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.events;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;

public class StructureChangeEvent extends ModelEvent
{
	private final int mOldChildCount;
	private final int mNewChildCount;
	
    public final int getOldChildCount()
    {
    	return this.mOldChildCount;
    }
    
    public final int getNewChildCount()
    {
    	return this.mNewChildCount;
    }
	
	/**
	 * Both counts are fixed at construction, so any computing of them happens before the event is
	 * created.
	 */
	public StructureChangeEvent(AbstractDesignerObject source, int oldChildCount, int newChildCount)
	{
		super(STRUCTURE_CHANGE_EVENT_ID, StructureChangeEvent.class.getName(), source);
		this.mOldChildCount = oldChildCount;
		this.mNewChildCount = newChildCount;
	}
}
