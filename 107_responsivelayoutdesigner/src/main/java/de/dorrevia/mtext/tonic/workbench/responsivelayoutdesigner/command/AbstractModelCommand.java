package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelTreePath;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import org.eclipse.gef.commands.Command;

/**
 * Base class for commands within the Responsive Layout Designer for the MVC
 * pattern.
 */
public class AbstractModelCommand<T extends BasicModel> extends Command
{
    /**
     * Keeps a path instead of the model, so each call resolves against whatever root the provider
     * returns at that moment.
     */
    protected final ModelTreePath mTarget;
    private final RootModelProvider mRootModelProvider;

    public AbstractModelCommand( T model, RootModelProvider rootModelProvider )
    {
        super();
        mTarget = new ModelTreePath( model );
        mRootModelProvider = rootModelProvider;
    }

    BasicModel resolve( ModelTreePath path )
    {
        // Every getItems and setItems goes through here, so commands never hold a stale model
        // instance.
        return path.resolve( mRootModelProvider.getRoot() );
    }
    
    /**
     * Using this method guarantees that you always reference the same parent
     * model.
     */
    BasicModel resolveParent( ModelTreePath path )
    {
        return path.resolveParent( mRootModelProvider.getRoot() );
    }
}
