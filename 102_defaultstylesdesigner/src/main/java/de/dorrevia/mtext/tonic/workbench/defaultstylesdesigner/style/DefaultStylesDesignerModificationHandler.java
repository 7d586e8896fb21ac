/*
 * Turns property-sheet edits of one default style into style operations and hands them to the
 * DefaultStylesManager. Each public method asks the held style (or its parent) to build an
 * operation for the change, then passes it to executeOperation, which queues it on the SWT display
 * thread instead of running it at once. Methods that need the style's place in the hierarchy
 * (index, ID, numbering level, field types, deletion, adding variants) first resolve a StyleInfo
 * through the info provider and do nothing when none is found. The style, manager and info
 * provider are set once in the constructor and shared by every method.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleParent;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleModificationHandler;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesManager;

import java.util.List;

import org.eclipse.swt.widgets.Display;

public class DefaultStylesDesignerModificationHandler extends AbstractStyleModificationHandler
{
    /**
     * Style that the operations built here act on; set once in the constructor.
     */
    private AbstractStyle mStyle;
    /**
     * Executes the built operations; when it is null, executeOperation drops every operation, so
     * edits have no effect.
     */
    private DefaultStylesManager mManager;
    /**
     * Resolves where mStyle sits in the style hierarchy; its StyleInfo supplies the parent for
     * position-dependent changes.
     */
    private DefaultStylesComposite.DefaultStylesDesignerInfoProvider mInfoProvider;

    public DefaultStylesDesignerModificationHandler( AbstractStyle style,
                                                     DefaultStylesManager manager,
                                                     DefaultStylesComposite.DefaultStylesDesignerInfoProvider infoProvider )
    {
        this.mStyle = style;
        this.mManager = manager;
        this.mInfoProvider = infoProvider;
    }

    @Override
    public <T, X extends PropertyGroup> void changeProperty( Property<T, X> property,
                                                             final T value,
                                                             List<Integer> sourceObjectPath )
    {
        // The old value passed in is the style's own local value from getLocalPropertyValues, not
        // one taken from a parent style, so the operation records what was set directly on this
        // style.
        final AbstractStyle.StyleOperation changeStylePropertyOperation = this.mStyle.changeStyleProperty( null,
                                                                                                           this.mStyle,
                                                                                                           property,
                                                                                                           this.mStyle.getLocalPropertyValues()
                                                                                                                      .get( property ),
                                                                                                           value,
                                                                                                           null,
                                                                                                           sourceObjectPath );
        executeOperation( (AbstractStyleOperation) changeStylePropertyOperation );
    }

    @Override
    public void changeParentStyle( Style newStyle )
    {
        // The new parent is cast to AbstractStyle, so a Style of any other kind makes this cast
        // throw ClassCastException.
        final AbstractStyle.StyleOperation changeParentStylePropertyOperation = this.mStyle.changeReferencedStyle( null,
                                                                                                                   (AbstractStyle) newStyle,
                                                                                                                   false );
        executeOperation( (AbstractStyleOperation) changeParentStylePropertyOperation );
    }

    @Override
    public void addParentStyleName( String name )
    {
        // Unlike changeParentStyle, only the parent's name is handed over; no Style object is
        // looked up here.
        final AbstractStyle.StyleOperation changeParentStylePropertyOperation = this.mStyle.changeReferencedStyleName( null,
                                                                                                                       name );
        executeOperation( (AbstractStyleOperation) changeParentStylePropertyOperation );
    }

    @Override
    public void changeStyleName( String name )
    {
        final AbstractStyle.StyleOperation changeStyleNamePropertyOperation = this.mStyle.changeStyleName( null,
                                                                                                           name,
                                                                                                           null );
        executeOperation( (AbstractStyleOperation) changeStyleNamePropertyOperation );
    }

    @Override
    public void changeStyleTitle( Localizable title )
    {
        final AbstractStyle.StyleOperation changeStyleTitlePropertyOperation = this.mStyle.changeStyleTitle( null,
                                                                                                             title,
                                                                                                             null );
        executeOperation( (AbstractStyleOperation) changeStyleTitlePropertyOperation );
    }

    @Override
    public void changeIndexProperty( String value )
    {
        // Without a StyleInfo the style's position is unknown, and the index change is skipped
        // without any message.
        final StyleInfo styleInfo = this.mInfoProvider.getStyleInfo( this.mStyle );

        if ( styleInfo != null )
        {
            final StyleParent styleParent = styleInfo.getStyleParent();
            // Any StyleParent that is not an AbstractStyle is passed as null, so the operation
            // then sees no parent style.
            final AbstractStyle parent = styleParent instanceof AbstractStyle ? (AbstractStyle) styleParent : null;
            final AbstractStyle.StyleOperation changeParentStylePropertyOperation = this.mStyle.changeStyleIndexProperty( null,
                                                                                                                         value,
                                                                                                                         parent,
                                                                                                                         null );
            executeOperation( (AbstractStyleOperation) changeParentStylePropertyOperation );
        }
    }

    @Override
    public void changeIdProperty( String value )
    {
        final StyleInfo styleInfo = this.mInfoProvider.getStyleInfo( this.mStyle );

        if ( styleInfo != null )
        {
            final StyleParent styleParent = styleInfo.getStyleParent();
            // Same parent resolution as for the index: a parent that is not an AbstractStyle
            // becomes null.
            final AbstractStyle parent = styleParent instanceof AbstractStyle ? (AbstractStyle) styleParent : null;
            final AbstractStyle.StyleOperation changeParentStylePropertyOperation = this.mStyle.changeStyleIDProperty( null,
                                                                                                                       value,
                                                                                                                       parent,
                                                                                                                       null );

            executeOperation( (AbstractStyleOperation) changeParentStylePropertyOperation );
        }
    }

    @Override
    public void changeHideInEditorProperty( Boolean value )
    {
        // Unlike the index and ID changes, this needs no parent, so it runs even when the info
        // provider has no StyleInfo for the style.
        final AbstractStyle.StyleOperation operation = this.mStyle.changeHideInEditorProperty( null,
                                                                                               value );
        executeOperation( (AbstractStyleOperation) operation );
    }

    @Override
    public void changeNumberingLevelProperty( Integer value )
    {
        final StyleInfo styleInfo = this.mInfoProvider.getStyleInfo( this.mStyle );

        if ( styleInfo != null )
        {
            final StyleParent styleParent = styleInfo.getStyleParent();
            final AbstractStyle parent = styleParent instanceof AbstractStyle ? (AbstractStyle) styleParent : null;
            // Same guarded parent lookup as for index and ID; nothing happens when the style is
            // unknown to the info provider.
            final AbstractStyle.StyleOperation operation = this.mStyle.changeNumberingLevelProperty( null,
                                                                                                     value,
                                                                                                     parent,
                                                                                                     null );
            executeOperation( (AbstractStyleOperation) operation );
        }
    }

    @Override
    public <T, X extends PropertyGroup> void insertNewProperty( Property<T, X> property,
                                                                T defaultValue )
    {
        // The inserted property starts with defaultValue as its value.
        final AbstractStyle.StyleOperation insertStylePropertyOperation = this.mStyle.insertStyleProperty( null,
                                                                                                           property,
                                                                                                           defaultValue,
                                                                                                           null );
        executeOperation( (AbstractStyleOperation) insertStylePropertyOperation );
    }

    @Override
    public <T, X extends PropertyGroup> void deleteProperty( Property<T, X> property,
                                                             T value )
    {
        // The value being removed travels with the property inside the operation.
        final AbstractStyle.StyleOperation deleteStylePropertyOperation = this.mStyle.deleteStyleProperty( null,
                                                                                                           property,
                                                                                                           value,
                                                                                                           null );
        executeOperation( (AbstractStyleOperation) deleteStylePropertyOperation );
    }

    @Override
    public void addChildStyle( Style newChildStyle )
    {
        // The new child is attached to this style, not to its parent.
        AbstractStyle.StyleOperation addChildStyleOperation = this.mStyle.addChildStyle( null,
                                                                                          newChildStyle,
                                                                                          null );

        executeOperation( (AbstractStyleOperation) addChildStyleOperation );
    }

    @Override
    public void deleteStyle()
    {
        final StyleInfo styleInfo = this.mInfoProvider.getStyleInfo( this.mStyle );
        if ( styleInfo != null )
        {
            final StyleParent styleParent = styleInfo.getStyleParent();
            // Removal is built on the parent, which may be any StyleParent, not only an
            // AbstractStyle; the parent's operation already has the type executeOperation takes,
            // so no cast is needed.
            AbstractStyleOperation<Style> removeChildStyleOperation = styleParent.removeChildStyle( null,
                                                                                                    this.mStyle,
                                                                                                    null );
            executeOperation( removeChildStyleOperation );
        }
    }

    @Override
    public <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> void addStyleVariant( V styleVariant )
    {
        final StyleInfo styleInfo = this.mInfoProvider.getStyleInfo( this.mStyle );

        // The StyleInfo acts only as a guard here; none of its content is read.
        if ( styleInfo != null )
        {
            // The raw cast adapts the variant operation to the AbstractStyleOperation<Style>
            // parameter of executeOperation.
            AbstractStyleOperation<Style> addStyleVariantOperation = (AbstractStyleOperation) this.mStyle.addStyleVariant( null,
                                                                                                                          styleVariant,
                                                                                                                          null );
            executeOperation( addStyleVariantOperation );
        }
    }

    /**
     * Must be called on a thread that owns an SWT Display, because Display.getCurrent returns null
     * on any other thread. asyncExec runs the operation later on that thread, after the current
     * event has been handled. Callers therefore return before the model changes, and several edits
     * made in one event run in the order they were queued.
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
                           // The manager field is read when the runnable runs, not when it was
                           // queued.
                           DefaultStylesDesignerModificationHandler.this.mManager.executeOperation( changeStylePropertyOperation );
                       }
                   } );
        }
    }

    /**
     * Default styles handled here are always editable; the variant handler instead asks the info
     * provider.
     */
    @Override
    public boolean canBeEdited()
    {
        return true;
    }

    @Override
    public void changeFieldTypeProperty( InlineFieldType[] value )
    {
        // Field types use the same guarded parent lookup as the index, ID and numbering level.
        final StyleInfo styleInfo = this.mInfoProvider.getStyleInfo( this.mStyle );

        if ( styleInfo != null )
        {
            final StyleParent styleParent = styleInfo.getStyleParent();
            final AbstractStyle parent = styleParent instanceof AbstractStyle ? (AbstractStyle) styleParent : null;
            // The whole array of field types is passed as one new value.
            final AbstractStyle.StyleOperation changeParentStylePropertyOperation = this.mStyle.changeStyleFieldTypeProperty( null,
                                                                                                                             value,
                                                                                                                             parent,
                                                                                                                             null );
            executeOperation( (AbstractStyleOperation) changeParentStylePropertyOperation );
        }
    }
}
