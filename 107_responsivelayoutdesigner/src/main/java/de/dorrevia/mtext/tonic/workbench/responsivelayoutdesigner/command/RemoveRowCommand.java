/*
 * Supplies the GRID_ROWS list of a responsive layout to AbstractRemoveGridItemCommand by
 * overriding its getItems and setItems hooks.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import java.util.List;

public class RemoveRowCommand extends AbstractRemoveGridItemCommand<GridRow>
{
   public RemoveRowCommand(ResponsiveLayoutModel model, GridRow row, RootModelProvider rootModelProvider)
   {
      super(model, row, rootModelProvider);
   }

   @Override
   protected List<GridRow> getItems()
   {
      // Resolves the layout from the stored target on every call and returns its current row list.
      BasicModel model = resolve(mTarget);
      return model.get(ResponsiveLayoutProperties.GRID_ROWS);
   }

   @Override
   protected void setItems(List<GridRow> items)
   {
      // Stores the given list as the new value of GRID_ROWS, replacing the whole property value.
      BasicModel model = resolve(mTarget);
      model.set(ResponsiveLayoutProperties.GRID_ROWS, items);
   }
}
