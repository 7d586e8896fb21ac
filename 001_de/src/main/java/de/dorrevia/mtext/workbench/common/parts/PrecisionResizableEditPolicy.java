/*
 * Builds the selection handles for an edit part: a move handle plus one handle for each of the
 * eight compass directions. Each handle is resizable or fixed according to the allowed resize
 * directions. A NONE value yields only non-resizable handles, and -1 delegates to
 * PrecisionResizableHandleKit for the full set. Otherwise handles are added clockwise from east to
 * north-east.
 */
package de.dorrevia.mtext.workbench.common.parts;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;
import org.eclipse.gef.handles.NonResizableHandleKit;

public class PrecisionResizableEditPolicy extends ResizableEditPolicy
{
   /**
    * @see org.eclipse.gef.editpolicies.ResizableEditPolicy#createSelectionHandles()
    */
   @SuppressWarnings("unchecked")
   protected List createSelectionHandles()
   {
      List list = new ArrayList();
      int dirs = getResizeDirections();
      // NONE gives only non-resizable handles. The -1 case is handled in the final else, where the
      // kit adds all handles.
      if (dirs == PositionConstants.NONE)
         NonResizableHandleKit.addHandles(getHost(), list);
      else if (dirs != -1)
      { // All is the common case
         PrecisionResizableHandleKit.addMoveHandle(getHost(), list);

         // Side directions are single bits and pass when their bit is set.
         if ((dirs & PositionConstants.EAST) != 0)
            PrecisionResizableHandleKit.addHandle(getHost(), list, PositionConstants.EAST);
         else
            NonResizableHandleKit.addHandle(getHost(), list, PositionConstants.EAST);

         // Corner constants combine two side bits, so a corner resizes only when both are allowed.
         // Example: with EAST|SOUTH, the east, south and south-east handles resize and the other
         // five stay fixed.
         if ((dirs & PositionConstants.SOUTH_EAST) == PositionConstants.SOUTH_EAST)
            PrecisionResizableHandleKit.addHandle(getHost(), list, PositionConstants.SOUTH_EAST);
         else
            NonResizableHandleKit.addHandle(getHost(), list, PositionConstants.SOUTH_EAST);

         if ((dirs & PositionConstants.SOUTH) != 0)
            PrecisionResizableHandleKit.addHandle(getHost(), list, PositionConstants.SOUTH);
         else
            NonResizableHandleKit.addHandle(getHost(), list, PositionConstants.SOUTH);

         if ((dirs & PositionConstants.SOUTH_WEST) == PositionConstants.SOUTH_WEST)
            PrecisionResizableHandleKit.addHandle(getHost(), list, PositionConstants.SOUTH_WEST);
         else
            NonResizableHandleKit.addHandle(getHost(), list, PositionConstants.SOUTH_WEST);

         if ((dirs & PositionConstants.WEST) != 0)
            PrecisionResizableHandleKit.addHandle(getHost(), list, PositionConstants.WEST);
         else
            NonResizableHandleKit.addHandle(getHost(), list, PositionConstants.WEST);

         if ((dirs & PositionConstants.NORTH_WEST) == PositionConstants.NORTH_WEST)
            PrecisionResizableHandleKit.addHandle(getHost(), list, PositionConstants.NORTH_WEST);
         else
            NonResizableHandleKit.addHandle(getHost(), list, PositionConstants.NORTH_WEST);

         if ((dirs & PositionConstants.NORTH) != 0)
            PrecisionResizableHandleKit.addHandle(getHost(), list, PositionConstants.NORTH);
         else
            NonResizableHandleKit.addHandle(getHost(), list, PositionConstants.NORTH);

         if ((dirs & PositionConstants.NORTH_EAST) == PositionConstants.NORTH_EAST)
            PrecisionResizableHandleKit.addHandle(getHost(), list, PositionConstants.NORTH_EAST);
         else
            NonResizableHandleKit.addHandle(getHost(), list, PositionConstants.NORTH_EAST);
      }
      else
         PrecisionResizableHandleKit.addHandles(getHost(), list);
      return list;
   }

}
