/*
 * Adds a grid row to the layout model by binding the generic add logic to the GRID_ROWS property
 * of the model that the target path resolves to.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.responsive.ResponsiveValue;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import java.util.List;

public class AddRowCommand extends AbstractAddGridItemCommand<GridRow>
{

    public AddRowCommand( ResponsiveLayoutModel model, RootModelProvider rootModelProvider )
    {
        super( model, rootModelProvider );
    }
    
    protected List<GridRow> getItems()
    {
        // The model is resolved again on each call, so undo and redo both act on the current model
        // for the path.
        BasicModel model = resolve( mTarget );
        return model.get( ResponsiveLayoutProperties.GRID_ROWS );
    }

    protected void setItems( List<GridRow> items )
    {
        BasicModel model = resolve( mTarget );
        model.set( ResponsiveLayoutProperties.GRID_ROWS, items );
    }

    @Override
    protected GridRow initItem( )
    {
        // Each new row starts with a size of 1.0 in the FRAGMENT unit. Because this runs once in
        // the constructor, every redo re-adds the same instance.
        return GridRow.builder().setResponsiveValue( new ResponsiveValue(1.0, ResponsiveValue.ResponsiveUnit.FRAGMENT) ).build();
    }


}
