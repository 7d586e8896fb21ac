/*
 * A GEF resize handle whose drag tracker is a PrecisionResizeTracker, built from the owning edit
 * part and the direction stored when the handle was constructed.
 */
package de.dorrevia.mtext.workbench.common.parts;

import org.eclipse.draw2d.Locator;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.ResizeHandle;
import org.eclipse.swt.graphics.Cursor;

public class PrecisionResizeHandle extends ResizeHandle {

	private final int mDirection;
	
	public PrecisionResizeHandle(GraphicalEditPart owner, int direction) {
		super(owner, direction);
		mDirection = direction;
	}

	public PrecisionResizeHandle(GraphicalEditPart owner, Locator locator,
			Cursor cursor) {
		super(owner, locator, cursor);
		// The locator-and-cursor constructor takes no direction, so trackers from this handle
		// receive 0.
		mDirection = 0;
	}
	
	@Override
	protected DragTracker createDragTracker() {
	    return new PrecisionResizeTracker(getOwner(), mDirection);
	}

}
