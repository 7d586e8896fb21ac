/*
 * Renames a responsive region: redo stores the region's current NAME and writes the new one, and
 * undo writes the stored name back. The region is looked up again through its target path each
 * time.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

public class ChangeResponsiveRegionNameCommand extends AbstractModelCommand<ResponsiveRegionModel>
{
    private String mNewName;
    private String mPreviousName;
    
    public ChangeResponsiveRegionNameCommand( ResponsiveRegionModel model, String newName, RootModelProvider rootModelProvider )
    {
        super( model, rootModelProvider );
        mNewName = newName;
    }

    public void execute( )
    {
        redo( );
    }

    public void redo( )
    {
        BasicModel model = resolve( mTarget );
        // The name is captured on each redo, so after redo, undo and redo again the stored name is
        // still the one the region had before the rename.
        mPreviousName = model.get( ResponsiveRegionProperties.NAME );
        model.set( ResponsiveRegionProperties.NAME, mNewName );
    }

    public void undo( )
    {
        BasicModel model = resolve( mTarget );
        model.set( ResponsiveRegionProperties.NAME, mPreviousName );
    }

}
