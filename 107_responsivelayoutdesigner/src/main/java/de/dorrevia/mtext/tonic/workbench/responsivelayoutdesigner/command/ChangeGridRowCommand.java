/*
 * Replaces one grid row with another at the same position, binding the generic swap logic to the
 * GRID_ROWS property of the model the target path resolves to.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import java.util.List;

public class ChangeGridRowCommand extends AbstractChangeGridItemCommand<GridRow>
{

    public ChangeGridRowCommand( ResponsiveLayoutModel model, GridRow gridRow, GridRow newGridRow, RootModelProvider rootModelProvider )
    {
        super( model, gridRow, newGridRow, rootModelProvider );
    }

    protected List<GridRow> getItems()
    {
        BasicModel model = resolve( mTarget );
        return model.get( ResponsiveLayoutProperties.GRID_ROWS );
    }

    protected void setItems( List<GridRow> items )
    {
        // Writes a whole new list, built by the base class from a copy, rather than editing the
        // stored list in place.
        BasicModel model = resolve( mTarget );
        model.set( ResponsiveLayoutProperties.GRID_ROWS, items );
    }

}
