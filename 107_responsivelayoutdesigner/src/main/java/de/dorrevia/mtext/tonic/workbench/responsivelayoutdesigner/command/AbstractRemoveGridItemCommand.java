/*
 * Removes a grid row or column from a list that subclasses expose through getItems and setItems,
 * and adjusts the layout's regions to the smaller grid. The constructor plans the region changes
 * from the coordinates as they are at that moment: regions lying only in the removed line are
 * deleted, regions crossing it lose one line, and regions after it move back by one. redo applies
 * those changes and then removes the item. undo reinserts the item and then reverts the changes,
 * mirroring that order.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.responsive.AbstractGridItem;
import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelTreePath;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.CompoundCommand;

public abstract class AbstractRemoveGridItemCommand<T extends AbstractGridItem> extends AbstractModelCommand<ResponsiveLayoutModel>
{
    /**
     * Index of the item at the last redo; undo reinserts it there.
     */
    private int mItemIndex = 0;
    protected T mGridItem = null;
    private RegionsCompoundCommand mSubRegionsCompoundCommand;
    
    public AbstractRemoveGridItemCommand( ResponsiveLayoutModel model, T itemToRemove, RootModelProvider rootModelProvider )
    {
        super( model, rootModelProvider );
        
        mGridItem = itemToRemove;
        mSubRegionsCompoundCommand = new RegionsCompoundCommand();
        
        createSubCommands( model, rootModelProvider );
    }

    private void createSubCommands( ResponsiveLayoutModel model, RootModelProvider rootModelProvider )
    {
        List<ResponsiveRegionModel> regionList = model.get( ResponsiveLayoutProperties.REGIONS );
        if ( Utils.isNotEmpty( regionList ) )
        {
            // Find the index of the grid item to remove
            int itemIndex = getItems().indexOf( mGridItem );
            for ( ResponsiveRegionModel responsiveRegionModel : regionList )
            {
                // Calculate starting and ending indices
                Point startingCoordinate = responsiveRegionModel.get( ResponsiveRegionProperties.STARTING_COORDINATE );
                Point endingCoordinate = responsiveRegionModel.get( ResponsiveRegionProperties.ENDING_COORDINATE );
                // A GridRow is located by the x coordinates of each region and any other item by
                // y; every new Point below changes only that same axis.
                int startIndex = mGridItem instanceof GridRow ? startingCoordinate.x : startingCoordinate.y;
                int endIndex = mGridItem instanceof GridRow ? endingCoordinate.x : endingCoordinate.y;
                
                // Example, removing index 2: a region from 2 to 2 is deleted, 1 to 3 becomes 1 to
                // 2, 4 to 5 becomes 3 to 4, and 0 to 1 matches neither branch and stays as it is.
                if ( startIndex <= itemIndex && endIndex >= itemIndex )
                {
                    // If the region spans only the removed row/column
                    if ( startIndex == endIndex )
                    {
                        // create a delete region SubCommand
                        mSubRegionsCompoundCommand.addDeleteRegionSubcommand( new DeleteRegionChildCommand( model,
                                responsiveRegionModel, rootModelProvider ), new ModelTreePath( responsiveRegionModel )
                                .getLeafIndex() );
                        
                    }
                    else
                    {
                        // create a resetsize command (decrease x or y by 1)
                        Point newEndingCoordinate = mGridItem instanceof GridRow ? new Point( endIndex - 1, endingCoordinate.y ) : new Point( endingCoordinate.x, endIndex - 1 );
                        mSubRegionsCompoundCommand.add( new SetBoundsCommand( responsiveRegionModel, startingCoordinate, newEndingCoordinate, rootModelProvider ) ); 
                    }
                }
                else if ( startIndex > itemIndex )
                {
                    // create a resetsize command (change the x,x2 or y,y2 coordinates respectively by -1).
                    Point newEndingCoordinate = mGridItem instanceof GridRow ? new Point( endIndex - 1, endingCoordinate.y ) : new Point( endingCoordinate.x, endIndex - 1 );
                    // Start and end both move back by one, so the region keeps its span and stays
                    // on the same lines after they shift down an index.
                    Point newStartingCoordinate = mGridItem instanceof GridRow ? new Point( startIndex - 1, startingCoordinate.y ) : new Point( startingCoordinate.x, startIndex - 1 );
                    mSubRegionsCompoundCommand.add( new SetBoundsCommand( responsiveRegionModel, newStartingCoordinate, newEndingCoordinate, rootModelProvider ) );
                }
            }
        }
    }

    public void execute( )
    {
        redo( );
    }

    public void redo( )
    {
        List<T> gridItems = getItems();
        
        List<T> newItems = new ArrayList<T>( gridItems );
        // Recorded for undo. The item must be in the list, since indexOf gives -1 otherwise and
        // remove(-1) throws IndexOutOfBoundsException.
        mItemIndex = newItems.indexOf( mGridItem );
        
        mSubRegionsCompoundCommand.redo();
        newItems.remove( mItemIndex );
        
        setItems( newItems );
    }

    public void undo( )
    {
        List<T> gridItems = getItems();
        
        List<T> newItems = new ArrayList<T>( gridItems );
        // Reinsert the item first so the grid is back to full size before the region changes are
        // reverted.
        newItems.add( mItemIndex, mGridItem );
        
        setItems( newItems );
        
        mSubRegionsCompoundCommand.undo();
    }
    
    protected abstract List<T> getItems();
    protected abstract void setItems( List<T> items );

    /**
     * Keeps bounds changes as ordinary children and region deletions in a separate map ordered by
     * the region's leaf index, so deletions can run in a fixed order.
     */
    private class RegionsCompoundCommand extends CompoundCommand
    {
        private SortedMap<Integer, DeleteRegionChildCommand> mDeleteRegionsCommands;
        
        public RegionsCompoundCommand()
        {
            super();
            mDeleteRegionsCommands = new TreeMap<Integer, DeleteRegionChildCommand>();
        }
        

        public void addDeleteRegionSubcommand( DeleteRegionChildCommand deleteRegionCommand, int leafIndex )
        {
            mDeleteRegionsCommands.put( leafIndex, deleteRegionCommand );
        }
        
        
        @Override
        public void redo( )
        {
            // Bounds changes run before any region is deleted.
            super.redo();
            // Execute the delete commands in descending order
            DeleteRegionChildCommand[] deleteCommands = mDeleteRegionsCommands.values().toArray( new DeleteRegionChildCommand[mDeleteRegionsCommands.values().size()] );
            // Walking the ascending array backwards runs deletions from the highest leaf index
            // down, e.g. keys 1 and 3 run as 3 then 1, and execute is called on each every time.
            for ( int i = deleteCommands.length - 1; i >= 0; i-- )
            {
                DeleteRegionChildCommand deleteCommand = deleteCommands[i];
                deleteCommand.execute();
            }
        }
        
        @Override
        public void undo()
        {
            // Undo the delete commands in ascending order, first
            for ( DeleteRegionChildCommand deleteCommand : mDeleteRegionsCommands.values() )
            {
                // Ascending order reverses the redo order, restoring keys 1 and 3 as 1 then 3,
                // before the inherited undo reverts the bounds changes.
                deleteCommand.undo();
            }
            super.undo();
        }
    }
}
