package de.dorrevia.mtext.workbench.forms.parts;

import java.util.List;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.MoveHandle;

/**
 * Resizable policy for groups
 *
 */
public class GroupResizebleEditPolicy
		extends FormsResizableEditPolicy
 {
	/**
	 * Replaces the first selection handle with a borderless move handle.
	 *
	 * @see org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy#createSelectionHandles()
	 */
	@Override
	protected List createSelectionHandles()
	{
		List handleList = super.createSelectionHandles();
		
		// The handle at index 0 is replaced in place, so the order of the other handles stays the
		// same. With a null border, no frame is drawn around the group.
		handleList.remove(0);
		
		MoveHandle moveHandle = new MoveHandle((GraphicalEditPart)getHost());      
		moveHandle.setBorder(null);
		
		handleList.add(0, moveHandle);

		return handleList;
	}
	
}
