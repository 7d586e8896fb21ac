/*
 * Replaces one grid column with another at the same position, binding the generic swap logic to
 * the GRID_COLUMNS property of the model the target path resolves to.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import java.util.List;

public class ChangeGridColumnCommand extends AbstractChangeGridItemCommand<GridColumn>
{

    public ChangeGridColumnCommand( ResponsiveLayoutModel model, GridColumn gridColumn, GridColumn newGridColumn, RootModelProvider rootModelProvider )
    {
        super( model, gridColumn, newGridColumn, rootModelProvider );
    }

    protected List<GridColumn> getItems()
    {
        BasicModel model = resolve( mTarget );
        // Both the old and the new column must be found in this list by indexOf, which compares
        // with equals, for redo and undo to place the swap.
        return model.get( ResponsiveLayoutProperties.GRID_COLUMNS );
    }

    protected void setItems( List<GridColumn> items )
    {
        BasicModel model = resolve( mTarget );
        model.set( ResponsiveLayoutProperties.GRID_COLUMNS, items );
    }
}
