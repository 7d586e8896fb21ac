/*
 * Swaps one grid item for another at the same position in a list that subclasses expose through
 * getItems and setItems. redo finds the old item, removes it and inserts the new one at that
 * index; undo does the reverse. For example, [A, B, C] with B replaced by B2 becomes [A, B2, C]
 * and back again.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.responsive.AbstractGridItem;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractChangeGridItemCommand<T extends AbstractGridItem> extends AbstractModelCommand<ResponsiveLayoutModel>
{
    private T mNewGridItem;
    private T mGridItem;
    
    public AbstractChangeGridItemCommand( ResponsiveLayoutModel model, T gridItem, T newGridItem, RootModelProvider rootModelProvider )
    {
        super( model, rootModelProvider );
        mGridItem = gridItem;
        mNewGridItem = newGridItem;
    }

    public void execute( )
    {
        redo( );
    }

    public void redo( )
    {
        List<T> gridItems = getItems();
        
        // Each call works on a copy, so the list returned by getItems is never edited in place.
        List<T> newItems = new ArrayList<T>( gridItems );
        // The item to replace must be in the list: if indexOf returns -1, the add below throws
        // IndexOutOfBoundsException.
        int itemIndex = newItems.indexOf( mGridItem );
        newItems.remove( mGridItem );
        newItems.add( itemIndex, mNewGridItem );
        
        setItems( newItems );
    }

    public void undo( )
    {
        List<T> gridItems = getItems();
        
        List<T> newItems = new ArrayList<T>( gridItems );
        int itemIndex = newItems.indexOf( mNewGridItem );
        newItems.remove( mNewGridItem );
        newItems.add( itemIndex, mGridItem );
        
        setItems( newItems );
    }
    
    protected abstract List<T> getItems();
    protected abstract void setItems( List<T> items );
}
