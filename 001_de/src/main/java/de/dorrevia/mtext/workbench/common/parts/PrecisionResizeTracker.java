package de.dorrevia.mtext.workbench.common.parts;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.ResizeTracker;

/**
 * The drag tracker of a PrecisionResizeHandle: resizes its owner in the given direction. GEF's
 * ResizeTracker computes the new bounds in precise (double) coordinates.
 */
public class PrecisionResizeTracker extends ResizeTracker
{
   public PrecisionResizeTracker(GraphicalEditPart owner, int direction)
   {
      super(owner, direction);
   }
}
