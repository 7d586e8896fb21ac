/*
 * Sets one property on the model found through the target path and restores the earlier value on
 * undo.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

/**
 * Command that changes a property value of a layout model.
 */
public class ChangePropertyCommand<T> extends AbstractModelCommand<ResponsiveLayoutModel>
{
    private Property<T> mProperty;
    private T mNewValue;
    private T mOldValue;

    public ChangePropertyCommand( ResponsiveLayoutModel model, Property<T> property, T value, RootModelProvider rootModelProvider )
    {
        super( model, rootModelProvider );
        mProperty = property;
        mNewValue = value;
    }

    public void execute( )
    {
        redo( );
    }

    public void redo( )
    {
        BasicModel model = resolve( mTarget );
        // The old value is taken on every redo, just before the write, so undo restores whatever
        // the property held at the latest redo. undo assumes a redo has already run, since
        // mOldValue is only assigned here.
        mOldValue = model.get( mProperty );
        model.set( mProperty, mNewValue );
    }

    public void undo( )
    {
        BasicModel model = resolve( mTarget );
        model.set( mProperty, mOldValue );
    }
}
