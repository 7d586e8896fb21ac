/*
 * Applies property-sheet edits to one style variant by building variant operations and handing
 * them to the DefaultStylesManager. Every edit first requires the info provider to know the owning
 * style and is dropped otherwise. executeOperation queues each operation on the SWT display thread
 * and, after running it, asks the manager to open a newly inserted property for editing if needed.
 * Whether the variant may be edited at all is decided by the info provider.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleVariantOperation;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleVariantModificationHandler;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesManager;

import java.util.List;

import org.eclipse.swt.widgets.Display;

public class DefaultStylesDesignerStyleVariantModificationHandler<E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
    extends AbstractStyleVariantModificationHandler
{
    /**
     * Variant being edited; each of its operations also receives mStyle, the style that owns it.
     */
    private V mStyleVariant;
    private DefaultStylesManager mManager;
    private DefaultStylesComposite.DefaultStylesDesignerInfoProvider mInfoProvider;
    /**
     * Owning style: it is the key for the StyleInfo guard, is passed to each variant operation,
     * and is the target when the variant itself is deleted.
     */
    private S mStyle;

    public DefaultStylesDesignerStyleVariantModificationHandler( V styleVariant,
                                                                 S style,
                                                                 DefaultStylesManager manager,
                                                                 DefaultStylesComposite.DefaultStylesDesignerInfoProvider infoProvider )
    {
        this.mStyleVariant = styleVariant;
        this.mStyle = style;
        this.mManager = manager;
        this.mInfoProvider = infoProvider;
    }

    @Override
    public <T, X extends PropertyGroup> void changeProperty( Property<T, X> property,
                                                             final T value,
                                                             List<Integer> sourceObjectPath )
    {
        // The StyleInfo only guards the edit; its parent is not used by any variant edit.
        final StyleInfo styleInfo = this.mInfoProvider.getStyleInfo( this.mStyle );
        if ( styleInfo != null )
        {
            // The variant's current value becomes the old value in the operation, cast without a
            // check to the property's type T.
            final T propertyValue = (T) this.mStyleVariant.getPropertyValue( property );
            final StyleVariantOperation changeVariantPropertyOperation = this.mStyleVariant.changeStyleVariantProperty( null,
                                                                                                                       mStyle,
                                                                                                                       property,
                                                                                                                       propertyValue,
                                                                                                                       value,
                                                                                                                       null,
                                                                                                                       sourceObjectPath );
            executeOperation( (AbstractStyleOperation) changeVariantPropertyOperation );
        }
    }

    @Override
    public <T, X extends PropertyGroup> void insertNewProperty( Property<T, X> property,
                                                                T defaultValue )
    {
        final StyleInfo styleInfo = this.mInfoProvider.getStyleInfo( this.mStyle );
        if ( styleInfo != null )
        {
            // The inserted property starts with defaultValue as its value.
            final StyleVariantOperation insertVariantStylePropertyOperation = this.mStyleVariant.insertStyleVariantProperty( null,
                                                                                                                             mStyle,
                                                                                                                             property,
                                                                                                                             defaultValue,
                                                                                                                             null );
            executeOperation( (AbstractStyleOperation) insertVariantStylePropertyOperation );
        }
    }

    @Override
    public <T, X extends PropertyGroup> void deleteProperty( Property<T, X> property,
                                                             T value )
    {
        final StyleInfo styleInfo = this.mInfoProvider.getStyleInfo( this.mStyle );
        if ( styleInfo != null )
        {
            // Deletion is built on the variant, with the owning style passed along.
            final StyleVariantOperation deleteVariantStylePropertyOperation = this.mStyleVariant.deleteStyleProperty( null,
                                                                                                                      mStyle,
                                                                                                                      property,
                                                                                                                      value,
                                                                                                                      null );
            executeOperation( (AbstractStyleOperation) deleteVariantStylePropertyOperation );
        }
    }

    @Override
    public void changeMinMediaWidthProperty( PixelValue minMediWidth )
    {
        final StyleInfo styleInfo = this.mInfoProvider.getStyleInfo( this.mStyle );
        if ( styleInfo != null )
        {
            // Like the property edits, the width change is built on the variant and receives the
            // owning style.
            final StyleVariantOperation deleteVariantStylePropertyOperation = this.mStyleVariant.changeMinMediaWidth( null,
                                                                                                                      mStyle,
                                                                                                                      minMediWidth,
                                                                                                                      null );
            executeOperation( (AbstractStyleOperation) deleteVariantStylePropertyOperation );
        }
    }

    @Override
    public void deleteStyleVariant()
    {
        final StyleInfo styleInfo = this.mInfoProvider.getStyleInfo( this.mStyle );
        if ( styleInfo != null )
        {
            // Unlike the other edits, removal is an operation on the owning style, which takes
            // mStyleVariant out of it.
            final AbstractStyle.StyleOperation deleteVariantStylePropertyOperation = this.mStyle.removeStyleVariant( null,
                                                                                                                    mStyleVariant,
                                                                                                                    null );
            executeOperation( (AbstractStyleOperation) deleteVariantStylePropertyOperation );
        }
    }

    /**
     * Same precondition as in the style handler: it has to be called on a thread that owns an SWT
     * Display, and the operation is dropped when there is no manager.
     */
    private void executeOperation( final AbstractStyleOperation<Style> changeStylePropertyOperation )
    {
        if ( this.mManager != null )
        {
            Display.getCurrent()
                   .asyncExec( new Runnable()
                   {
                       @Override
                       public void run()
                       {
                           mManager.executeOperation( changeStylePropertyOperation );

                           // Runs only after the operation has executed, so a property the
                           // operation just inserted already exists when the manager checks
                           // whether to edit it.
                           mManager.editNewPropertyIfRequired();
                       }
                   } );
        }
    }

    /**
     * A variant is editable exactly when the info provider says its owning style is.
     */
    @Override
    public boolean canBeEdited()
    {
        return this.mInfoProvider.canBeEdited( this.mStyle );
    }
}
