package de.dorrevia.mtext.workbench.common.parts;

import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.ResizableHandleKit;

/**
 * Builds the selection handles of a resizable part like GEF's ResizableHandleKit, with
 * PrecisionResizeHandles, whose trackers resize in precise coordinates.
 */
public class PrecisionResizableHandleKit
{
   private PrecisionResizableHandleKit()
   {
   }

   /**
    * Adds the move handle and a resize handle for each of the eight directions.
    */
   @SuppressWarnings("unchecked")
   public static void addHandles(GraphicalEditPart part, List handles)
   {
      addMoveHandle(part, handles);
      addHandle(part, handles, PositionConstants.EAST);
      addHandle(part, handles, PositionConstants.SOUTH_EAST);
      addHandle(part, handles, PositionConstants.SOUTH);
      addHandle(part, handles, PositionConstants.SOUTH_WEST);
      addHandle(part, handles, PositionConstants.WEST);
      addHandle(part, handles, PositionConstants.NORTH_WEST);
      addHandle(part, handles, PositionConstants.NORTH);
      addHandle(part, handles, PositionConstants.NORTH_EAST);
   }

   @SuppressWarnings("unchecked")
   public static void addMoveHandle(GraphicalEditPart part, List handles)
   {
      ResizableHandleKit.addMoveHandle(part, handles);
   }

   @SuppressWarnings("unchecked")
   public static void addHandle(GraphicalEditPart part, List handles, int direction)
   {
      handles.add(new PrecisionResizeHandle(part, direction));
   }
}
