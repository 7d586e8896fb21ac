/*
 * Builds the selection handles for a host that may be resized only from its corners. A corner gets
 * a precision resize handle when the policy's resize directions include both of its sides, and a
 * non-resizable handle otherwise. The edges get no resize handles in this case.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.parts.PrecisionResizableHandleKit;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.handles.NonResizableHandleKit;

/**
 * A special resizable edit policy which shows only precision corner selection
 * handles to resize the figure preserving its width/height ratio.
 * 
 * 
 */
public class PreserveRatioResizableEditPolicy extends
		FormsResizableEditPolicy {

	protected List createSelectionHandles() {
		List list = new ArrayList();
		// -1 gets the kit's full handle set and NONE gets non-resizable handles only; any other
		// value gets a move handle plus exactly four corner handles.
		int dirs = getResizeDirections();
		if (dirs == -1)
			PrecisionResizableHandleKit.addHandles(getHost(), list);
		else if (dirs == PositionConstants.NONE)
			NonResizableHandleKit.addHandles(getHost(), list);
		else {
			PrecisionResizableHandleKit.addMoveHandle(getHost(), list);
			// Each test needs both bits of the corner (SOUTH_EAST is SOUTH plus EAST). A policy
			// that allows only SOUTH therefore gets non-resizable markers at both bottom corners.
			if ((dirs & PositionConstants.SOUTH_EAST) == PositionConstants.SOUTH_EAST)
				PrecisionResizableHandleKit.addHandle(this.getHost(), list,
						PositionConstants.SOUTH_EAST);
			else
				NonResizableHandleKit.addHandle(getHost(), list,
						PositionConstants.SOUTH_EAST);
			if ((dirs & PositionConstants.SOUTH_WEST) == PositionConstants.SOUTH_WEST)
				PrecisionResizableHandleKit.addHandle(this.getHost(), list,
						PositionConstants.SOUTH_WEST);
			else
				NonResizableHandleKit.addHandle(getHost(), list,
						PositionConstants.SOUTH_WEST);
			if ((dirs & PositionConstants.NORTH_WEST) == PositionConstants.NORTH_WEST)
				PrecisionResizableHandleKit.addHandle(this.getHost(), list,
						PositionConstants.NORTH_WEST);
			else
				NonResizableHandleKit.addHandle(getHost(), list,
						PositionConstants.NORTH_WEST);
			if ((dirs & PositionConstants.NORTH_EAST) == PositionConstants.NORTH_EAST)
				PrecisionResizableHandleKit.addHandle(this.getHost(), list,
						PositionConstants.NORTH_EAST);
			else
				NonResizableHandleKit.addHandle(this.getHost(), list, PositionConstants.NORTH_EAST);
		}
		return list;
	}

}
