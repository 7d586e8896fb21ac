/*
 * Supplies the GRID_COLUMNS list of a responsive layout to AbstractRemoveGridItemCommand by
 * overriding its getItems and setItems hooks.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import java.util.List;

public class RemoveColumnCommand extends AbstractRemoveGridItemCommand<GridColumn>
{
   public RemoveColumnCommand(ResponsiveLayoutModel model, GridColumn column, RootModelProvider rootModelProvider)
   {
      super(model, column, rootModelProvider);
   }

   @Override
   protected List<GridColumn> getItems()
   {
      // Resolves the layout from the stored target on every call and returns its current column
      // list.
      BasicModel model = resolve(mTarget);
      return model.get(ResponsiveLayoutProperties.GRID_COLUMNS);
   }

   @Override
   protected void setItems(List<GridColumn> items)
   {
      BasicModel model = resolve(mTarget);
      // Stores the given list as the new value of GRID_COLUMNS, replacing the whole property
      // value.
      model.set(ResponsiveLayoutProperties.GRID_COLUMNS, items);
   }
}
