/*
 * Adds a child model to a parent model as an undoable command, and accepts the add only when the
 * child's corners are non-negative, the parent is a responsive layout, and the child overlaps none
 * of that layout's regions. Execute and redo share one path. Undo removes the same child instance
 * through the child property the parent reports for it. Each method calls resolve on the stored
 * target again, so no parent reference is kept between calls.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;

public class CreateRegionChildCommand extends AbstractModelCommand<BasicModel>
{
   /**
    * The one child instance that redo adds, undo removes and getCreatedChild returns.
    */
   private final BasicModel mChild;

   public CreateRegionChildCommand(BasicModel parentModel, BasicModel child, RootModelProvider rootModelProvider)
   {
      super(parentModel, rootModelProvider);
      mChild = child;
   }

   @Override
   public void execute()
   {
      redo();
   }

   @Override
   public void redo()
   {
      BasicModel parent = resolve(mTarget);
      Property childProperty = parent.getChildProperty(mChild);
      parent.add(childProperty, mChild);
   }

   @Override
   public void undo()
   {
      BasicModel parent = resolve(mTarget);
      Property childProperty = parent.getChildProperty(mChild);
      parent.remove(childProperty, mChild);
   }

   @Override
   public boolean canExecute()
   {
      Point startingCoordinate = mChild.get(ResponsiveRegionProperties.STARTING_COORDINATE);
      Point endingCoordinate = mChild.get(ResponsiveRegionProperties.ENDING_COORDINATE);

      // Both corners need non-negative coordinates. A corner such as (-1, 4) rejects the command
      // before the parent is looked up.
      if (startingCoordinate.x >= 0 && startingCoordinate.y >= 0)
      {
         if (endingCoordinate.x >= 0 && endingCoordinate.y >= 0)
         {
            BasicModel parent = resolve(mTarget);
            // A parent of any other type rejects the command outright. With a responsive layout
            // that has no regions, the loop finds no clash and the command is accepted.
            if (parent instanceof ResponsiveLayoutModel)
            {
               List<ResponsiveRegionModel> regions = ((ResponsiveLayoutModel) parent).getRegions();
               // Edges count as inclusive, so touching counts as overlap. An existing region from
               // (0,0) to (3,3) blocks a new one from (3,1) to (5,5), because 0 <= 5 and 3 >= 3 on
               // x, and 0 <= 5 and 3 >= 1 on y.
               for (ResponsiveRegionModel childRegion : regions)
               {
                  Point childStartingCoordinate = childRegion.get(ResponsiveRegionProperties.STARTING_COORDINATE);
                  Point childEndingCoordinate = childRegion.get(ResponsiveRegionProperties.ENDING_COORDINATE);

                  // the new region must not overlap an existing one
                  if (childStartingCoordinate.y <= endingCoordinate.y && childEndingCoordinate.y >= startingCoordinate.y
                     && childStartingCoordinate.x <= endingCoordinate.x && childEndingCoordinate.x >= startingCoordinate.x)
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

   public BasicModel getCreatedChild()
   {
      return mChild;
   }
}
