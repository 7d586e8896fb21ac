/*
 * Adds a grid column to the layout model by binding the generic add logic to the GRID_COLUMNS
 * property of the model that the target path resolves to against the current root.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.ResponsiveValue;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import java.util.List;

public class AddColumnCommand extends AbstractAddGridItemCommand<GridColumn>
{

    public AddColumnCommand( ResponsiveLayoutModel model, RootModelProvider rootModelProvider )
    {
        super( model, rootModelProvider );
    }
    
    protected List<GridColumn> getItems()
    {
        // The model is looked up from the root on each call rather than held, so reads and writes
        // go to whichever instance the path resolves to now.
        BasicModel model = resolve( mTarget );
        return model.get( ResponsiveLayoutProperties.GRID_COLUMNS );
    }

    protected void setItems( List<GridColumn> items )
    {
        BasicModel model = resolve( mTarget );
        model.set( ResponsiveLayoutProperties.GRID_COLUMNS, items );
    }

    @Override
    protected GridColumn initItem( )
    {
        return GridColumn.builder().setResponsiveValue( new ResponsiveValue(1.0, ResponsiveValue.ResponsiveUnit.FRAGMENT) ).build();
    }
    
}
