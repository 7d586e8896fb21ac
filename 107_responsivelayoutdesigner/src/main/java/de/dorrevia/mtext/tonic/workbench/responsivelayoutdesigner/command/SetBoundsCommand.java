/*
 * Moves or resizes a region by replacing its starting and ending coordinates as an undoable
 * command. Execute and redo share one path: it saves each current corner before writing the new
 * one, and undo writes the saved corners back. canExecute accepts the new bounds only when both
 * corners are non-negative, the region's parent is a responsive layout, and no other region of
 * that layout overlaps them.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;

public class SetBoundsCommand extends AbstractModelCommand<ResponsiveRegionModel>
{
   /**
    * The requested corners, set once in the constructor and written by every redo.
    */
   private Point mNewStartingCoordinate;
   private Point mNewEndingCoordinate;
   /**
    * The corners saved by the most recent redo, which undo restores.
    */
   private Point mPreviousStartingCoordinate;
   private Point mPreviousEndingCoordinate;

   public SetBoundsCommand(ResponsiveRegionModel model, Point startCoordinate, Point endCoordinate,
      RootModelProvider rootModelProvider)
   {
      super(model, rootModelProvider);
      mNewStartingCoordinate = startCoordinate;
      mNewEndingCoordinate = endCoordinate;
   }

   @Override
   public void execute()
   {
      redo();
   }

   @Override
   public void redo()
   {
      BasicModel model = resolve(mTarget);
      // Each corner is read just before it is overwritten, so undo returns the region to the
      // bounds it had right before this redo.
      mPreviousStartingCoordinate = model.get(ResponsiveRegionProperties.STARTING_COORDINATE);
      model.set(ResponsiveRegionProperties.STARTING_COORDINATE, mNewStartingCoordinate);
      mPreviousEndingCoordinate = model.get(ResponsiveRegionProperties.ENDING_COORDINATE);
      model.set(ResponsiveRegionProperties.ENDING_COORDINATE, mNewEndingCoordinate);
   }

   @Override
   public void undo()
   {
      BasicModel model = resolve(mTarget);
      model.set(ResponsiveRegionProperties.STARTING_COORDINATE, mPreviousStartingCoordinate);
      model.set(ResponsiveRegionProperties.ENDING_COORDINATE, mPreviousEndingCoordinate);
   }

   @Override
   public boolean canExecute()
   {
      if (mNewStartingCoordinate.x >= 0 && mNewStartingCoordinate.y >= 0)
      {
         if (mNewEndingCoordinate.x >= 0 && mNewEndingCoordinate.y >= 0)
         {
            BasicModel model = resolve(mTarget);
            // resolveParent supplies the container whose region list is checked. A parent of any
            // other type rejects the new bounds.
            BasicModel parent = resolveParent(mTarget);

            if (parent instanceof ResponsiveLayoutModel)
            {
               List<ResponsiveRegionModel> regions = ((ResponsiveLayoutModel) parent).getRegions();
               // Overlap is inclusive. Take another region from (5,0) to (8,2) and new bounds from
               // (2,0) to (5,1): they are rejected, because 5 <= 5 and 8 >= 2 on x, and 0 <= 1 and
               // 2 >= 0 on y.
               for (ResponsiveRegionModel childRegion : regions)
               {
                  // The region being changed is skipped. Otherwise its own old bounds would block
                  // any change that keeps part of its area, such as widening (0,0)-(3,3) to
                  // (0,0)-(4,3).
                  if (childRegion.equals(model))
                  {
                     continue;
                  }

                  Point childStartingCoordinate = childRegion.get(ResponsiveRegionProperties.STARTING_COORDINATE);
                  Point childEndingCoordinate = childRegion.get(ResponsiveRegionProperties.ENDING_COORDINATE);

                  // the new bounds must not overlap any other region
                  if (childStartingCoordinate.y <= mNewEndingCoordinate.y && childEndingCoordinate.y >= mNewStartingCoordinate.y
                     && childStartingCoordinate.x <= mNewEndingCoordinate.x && childEndingCoordinate.x >= mNewStartingCoordinate.x)
                  {
                     return false;
                  }
               }
            }
            else
            {
               return false;
            }
         }
         else
         {
            return false;
         }
      }
      else
      {
         return false;
      }
      return true;
   }
}
