/*
 * Appends a grid item, built once by initItem, to a list that subclasses expose through getItems
 * and setItems, and takes it out again on undo. redo copies the list, appends the item and records
 * its index. undo removes the entry at that index, so it assumes the list has not changed since
 * the matching redo.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.responsive.AbstractGridItem;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAddGridItemCommand<T extends AbstractGridItem> extends AbstractModelCommand<ResponsiveLayoutModel>
{
    private int mItemIndex = 0;
    protected T mGridItem = null;
    
    public AbstractAddGridItemCommand( ResponsiveLayoutModel model, RootModelProvider rootModelProvider )
    {
        super( model, rootModelProvider );
        
        // This runs while the superclass constructor chain is still going, before any subclass
        // field is set, so initItem must not rely on them.
        mGridItem = initItem();
    }

    public void execute( )
    {
        redo( );
    }

    public void redo( )
    {
        List<T> gridItems = getItems();
        
        List<T> newItems = new ArrayList<T>( gridItems );
        newItems.add( mGridItem );
        
        mItemIndex = newItems.indexOf( mGridItem );
        
        setItems( newItems );
    }

    public void undo( )
    {
        List<T> gridItems = getItems();
        
        List<T> newItems = new ArrayList<T>( gridItems );
        newItems.remove( mItemIndex );
        
        setItems( newItems );
    }
    
    protected abstract List<T> getItems();
    protected abstract void setItems( List<T> items );
    protected abstract T initItem();
}
