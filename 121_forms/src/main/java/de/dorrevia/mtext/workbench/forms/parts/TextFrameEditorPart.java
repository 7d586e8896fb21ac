/*
 * Shows a text frame in a GEF forms designer by painting its formatted content through a private
 * device instead of a bitmap. activate creates that device and registers a paint listener, the
 * figure's paintFigure fires the device's paint event, and the listener renders the model's
 * content view at its view position; deactivate removes the listener and disposes the device, so
 * painting relies on activate having run first. Property reads and writes map the model's anchors,
 * sizes, borders, alignment, overflow, style, role and ID to editor values, and several writes
 * request a recreation of the model element. Resizing builds a compound command that sets explicit
 * frame width or height before the inherited bounds command.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.PaintListener;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.OverflowType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.view.DocumentSectionView;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.device.SWTDevice;
import de.dorrevia.mtext.workbench.common.device.ScaledGraphics;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;
import de.dorrevia.mtext.workbench.common.property.ParagraphStylePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelContextProvider;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.VGUtils;
import de.dorrevia.mtext.workbench.forms.actions.FormsActionsFactory;
import de.dorrevia.mtext.workbench.forms.api.IFormsEditorPart;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.TextFrameObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetFrameHeightCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetFrameWidthCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;

import java.awt.image.BufferedImage;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * An editor part displaying a {@link de.dorrevia.mtext.workbench.forms.model.TextFrameObject}.
 */
public class TextFrameEditorPart extends AbstractImageEditorPart
{
    /**
     * Localized message that createFigure sets as the figure's tooltip, whatever the frame
     * currently contains.
     */
    private static final String EMPTY_CONTENTS_TEXT =
            Messages.getString("TextFrameEditorPart.EMPTY_TEXT_FRAME_MESSAGE");

    /**
     * Created anew in activate and disposed in deactivate; the figure's paintFigure and the paint
     * listener both depend on it, so it is null outside an active period.
     */
    private SWTDevice mDevice;
    /**
     * Kept in a field so that deactivate can remove exactly the listener instance that activate
     * registered.
     */
    private PaintListener mPaintListener;

    /**
     * Initializes a new editor part with the specified model.
     *
     * @param model the editor part model.
     */
    public TextFrameEditorPart( SimpleObject model )
    {
        super( model);
    }

    /**
     * Returns false, so this part asks for no frame to be drawn; the visible content comes from
     * the device paint listener.
     */
    protected boolean drawFrame()
    {
        return false;
    }

    protected BufferedImage getBufferedImage()
    {
        // No bitmap is supplied; the frame content is painted through the device listener instead.
        return null;
    }

    /**
     * Creates a new instance of the {@link PaintListener} which draws the
     * frame content.
     *
     * @return the {@link PaintListener}.
     */
    private PaintListener createPaintListener()
    {
        // Stores the listener in mPaintListener as well as returning it, which lets deactivate
        // unregister it later.
        mPaintListener = new PaintListener()
        {
            public void paint( Device device, Rectangle clipRect )
            {
                // Each paint re-reads the model, so position and content changes show on the next
                // repaint without re-registering the listener.
                TextFrameObject model = (TextFrameObject) getModel();
                Point pos = model.getViewPosition();
                FormattedView content = model.getContentView();
                // the content view may be missing
                int x = pos.getX();
                int y = pos.getY();
                if ( content != null )
                {
                    // The content origin is shifted by the view's relative offsets and the
                    // vertical alignment shift; e.g. view position (500,300), relLeft 20, relTop
                    // 40, alignShift 100 gives x 480 and y 300-(40-100)=360. The cast assumes the
                    // content view is a DocumentSectionView.
                    x -= content.getRelLeft();
                    y -= content.getRelTop() - ((DocumentSectionView)content).getAlignShift();
                }
                // A frame whose content has no text renders nothing, even when a content view
                // exists.
                if ( content != null
                        && content.containsText( true ) )
                {
                    content.render( device, clipRect, x, y, false );
                }
            }
        };
        return mPaintListener;
    }

    /**
     * Creates the figure which paints the frame contents through the device.
     *
     * @return a figure displaying the frame contents.
     */
    protected IFigure createFigure()
    {
        ImageFigure figureImage = new ImageFigure()
        {

            /**
             * Flag which indicates whether the device "zoom" property has been
             * already initialized (set).
             */
            private boolean mZoomSet;

            protected void paintFigure( Graphics graphics )
            {
                // The zoom is fixed to 1000 once, on the first paint that receives ScaledGraphics;
                // mZoomSet stops it being reset on every later repaint.
                if ( !mZoomSet
                        && (graphics instanceof ScaledGraphics) )
                {
                    mDevice.setZoom( 1000 );
                    mZoomSet = true;
                }

                // The transparency returned here is restored in the finally block, so the
                // graphics' alpha is put back even if a paint listener throws.
                int alpha = setTransparency( graphics );
                try
                {
                    // The clip is set before firing the paint event so that every device listener
                    // draws into the enlarged clip rectangle.
                    graphics.setClip( getClip() );
                    mDevice.firePaintEvent( graphics );
                }
                finally
                {
                    restoreTransparency( graphics, alpha );
                }
            }

            /**
             * Calculates the rectangle of the graphics to be drawn.
             * The rectangle is increased by 1000 points (screen rectangle).
             *
             * @return the screen rectangle to be clipped.
             */
            private org.eclipse.draw2d.geometry.Rectangle getClip()
            {
                // The model bounds are converted to screen coordinates and the rectangle is moved
                // up and left by 1000 and enlarged by 1000; e.g. (200,100,50,30) becomes
                // (-800,-900,1050,1030), which keeps the right edge at 250 and the bottom at 130,
                // so the clip grows toward the left and top only.
                org.eclipse.draw2d.geometry.Rectangle result =
                        getModel().getBounds();

                // transform model bounds to screen
                DesignerXYLayoutPolicy.modelToScreen( result );
                // and increase
                int extend = 1000;
                result.x -= extend;
                result.y -= extend;
                result.height += extend;
                result.width += extend;
                return result;
            }

            public org.eclipse.draw2d.geometry.Rectangle getBounds()
            {
                org.eclipse.draw2d.geometry.Rectangle result;
                // Inside a virtual group figure the inherited bounds would be scaled, so the
                // unscaled screen rectangle is rebuilt from the model bounds; otherwise the stored
                // figure bounds are used.
                if ( VGUtils.isVirtualGroupFigure( getParent() ) )
                {
                    // there is a virtual group (scaled) parent figure
                    // -> return non scaled bounds
                    result = VGUtils.createUpdatedScreenRectangle(
                            getModel().getBounds() );
                }
                else
                {
                    result = super.getBounds();
                }
                return result;
            }

            public void setBounds( org.eclipse.draw2d.geometry.Rectangle rect )
            {
                super.setBounds( rect );
            }
        };

        // The image is refreshed once at creation; refreshBounds refreshes it again after each
        // bounds change.
        figureImage.setToolTip( new Label( EMPTY_CONTENTS_TEXT ) );
        refreshFigureImage( figureImage );
        return figureImage;
    }

    /** Overwritten to open the text frame content editor on an "open" request. */
    public void performRequest( Request req )
    {
        // The inherited request handling runs first; the content editor is opened only for
        // requests of type "open".
        super.performRequest( req );

        if ( "open".equals( req.getType() ) )
        {
            if (req instanceof SelectionRequest)
            {
                // A double click with Ctrl held is handled only by the inherited code and does not
                // open the content editor.
                if (((SelectionRequest) req).isControlKeyPressed())
                {
                    // CTRL pressed: do not open the content editor
                    return;
                }

            }

            EditPartViewer viewer = getViewer();
            // The casts require the viewer's edit domain to be a DefaultEditDomain whose editor
            // part implements IFormsEditorPart; the content-editing action is then looked up by
            // its id from FormsActionsFactory and run.
            DefaultEditDomain domain = (DefaultEditDomain)viewer.getEditDomain();
            IFormsEditorPart editorPart = (IFormsEditorPart)domain.getEditorPart();
            IAction action = editorPart.getAction( FormsActionsFactory.EDIT_TEXT_FRAME_CONTENT.getId() );
            action.run();
        }
    }


    /** Overwritten to add the text frame specific property descriptors. */
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        // Starts from the shared text frame descriptor list and adds the ID validator and the
        // paragraph style descriptor to it before converting it to an array.
        List<IPropertyDescriptor> propertyDescriptors =
                PropertySourceDescriptors.TextFrame.INSTANCE.getPropertyDescriptorList();
        DesignerObject model = getModel();
        // set value validator for ID property
        for ( IPropertyDescriptor descriptor : propertyDescriptors )
        {
            // Only the ID descriptor gets a validator, bound to this model's element so IDs can be
            // checked against that element.
            if ( "ID_PROPERTY".equals( descriptor.getId() ) )
            {
                setPropertyDescriptorValidator( descriptor,
                        new IdPropertyValidator( (IIdentifiableSyntax)model.getElement()) );
            }
        }
        // add frame specific property descriptors
        Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
        // Project and test document are found only when the element's root is an
        // MTextDocumentSyntax with a context provider; otherwise both stay null and are passed as
        // null to the style descriptor.
        ISyntaxElement root = getModel().getElement().getRoot();
        IProject project = null;
        MTextDocumentSyntax testDocument = null;
        if ( root instanceof MTextDocumentSyntax )
        {
            ModelContextProvider context = ((MTextDocumentSyntax)root).getModelContextProvider();
            if ( context != null )
            {
                project = context.getProject();
                testDocument = context.getTestDocument();
            }
        }
        // A new paragraph style descriptor is built on every call, using the project, root and
        // test document found above, and placed in the basic category.
        ParagraphStylePropertyDescriptor parStyle =
                new ParagraphStylePropertyDescriptor("FRAME_PARSTYLE_PROPERTY",
                        localizator.getString("FRAME_PARSTYLE_PROPERTY_NAME"),
                        project, root, testDocument, false);
        parStyle.setCategory(PropertySourceDescriptors.CATEGORY_BASIC);
        propertyDescriptors.add(parStyle);

        return propertyDescriptors.toArray(
                new IPropertyDescriptor[propertyDescriptors.size()] );
    }

    /** Overwritten to return the text frame specific property values. */
    public Object getPropertyValue( Object id )
    {
        TextFrameObject model = (TextFrameObject) getModel();
        // return value depending on anchor type
        if ( "X_POSITION_TYPE_PROPERTY".equals( id ) )
        {
            // Anchor types map to combo indices ABSOLUTE 0 and RELATIVE 1 for X, plus
            // ABSOLUTE_BASELINE 2 for Y; setPropertyValue uses the same indices. An anchor value
            // not listed falls through to the later checks and finally to the superclass.
            switch ( model.getAnchorX() )
            {
                case ABSOLUTE: return 0;
                case RELATIVE: return 1;
            }
        }
        if ( "Y_POSITION_TYPE_PROPERTY".equals( id ) )
        {
            switch ( model.getAnchorY() )
            {
                case ABSOLUTE: return 0;
                case ABSOLUTE_BASELINE: return 2;
                case RELATIVE: return 1;
            }
        }
        // return UnitValues...
        if ( "FRAME_WIDTH_PROPERTY".equals( id ) )
        {
            return model.getFrameWidth();
        }
        if ( "ID_PROPERTY".equals( id ) )
        {
            // A missing element ID is shown as an empty string rather than null.
            String elementId = ((IIdentifiableSyntax) model.getElement()).getId(false);
            return elementId == null ? "" : elementId;
        }
        if ( "FRAME_HEIGHT_PROPERTY".equals( id ) )
        {
            return model.getFrameHeight();
        }

        // return converted vertical alignment
        if ( "FRAME_VERTICAL_ALIGNMENT_PROPERTY".equals( id ) )
        {
            // The enum is turned into its editor value by the descriptor's converter; if the
            // registered descriptor is not a converter, 0 is returned. The two overflow properties
            // below use the same pattern.
            VerticalAlignment verticalAlignment = model.getVerticalAlignment();
            IPropertyDescriptor d = PropertySourceDescriptors.TextFrame.INSTANCE.get("FRAME_VERTICAL_ALIGNMENT_PROPERTY");
            if (d instanceof IPropertyValueConverter) {
                return ((IPropertyValueConverter) d).propertyToEditor(model.getElement(), verticalAlignment);
            }
            return 0;
        }

        // return paragraph style
        if ( "FRAME_PARSTYLE_PROPERTY".equals( id ) )
        {
            // A missing paragraph style is shown as an empty string.
            String style = model.getParStyle();
            return style == null ? "" : style;
        }

        // return text role with correct order
        if ( "ROLE_PROPERTY".equals( id ) )
        {
            // The role is shown as its position in the text frame role display list; no role gives
            // 0, which setPropertyValue turns back into no role.
            return model.getRole() != null
                    ? ElementRoleType.getOrderInDisplayList( MTextCommand.TEXTFRAME,
                            model.getRole().getAsString() )
                    : 0;
        }

        // The four border properties return the model's Border values unchanged.
        if ( "FRAME_BOTTOM_PROPERTY".equals( id ) )
        {
            return model.getFrameBottom();
        }
        if ( "FRAME_LEFT_PROPERTY".equals( id ) )
        {
            return model.getFrameLeft();
        }
        if ( "FRAME_RIGHT_PROPERTY".equals( id ) )
        {
            return model.getFrameRight();
        }
        if ( "FRAME_TOP_PROPERTY".equals( id ) )
        {
            return model.getFrameTop();
        }
        if ( "FRAME_HORIZONTAL_OVERFLOW_PROPERTY".equals( id ) )
        {
            OverflowType hOverflow = model.getHorizontalOverflow();
            IPropertyDescriptor d = PropertySourceDescriptors.TextFrame.INSTANCE.get("FRAME_HORIZONTAL_OVERFLOW_PROPERTY");
            if (d instanceof IPropertyValueConverter) {
                return ((IPropertyValueConverter) d).propertyToEditor(model.getElement(), hOverflow);
            }
            return 0;
        }
        if ( "FRAME_VERTICAL_OVERFLOW_PROPERTY".equals( id ) )
        {
            OverflowType vOverflow = model.getVerticalOverflow();
            IPropertyDescriptor d = PropertySourceDescriptors.TextFrame.INSTANCE.get("FRAME_VERTICAL_OVERFLOW_PROPERTY");
            if (d instanceof IPropertyValueConverter) {
                return ((IPropertyValueConverter) d).propertyToEditor(model.getElement(), vOverflow);
            }
            return 0;
        }
        // Any id not handled above is delegated to the superclass.
        return super.getPropertyValue( id );
    }

    /** Overwritten to set the text frame specific property values. */
    public void setPropertyValue( Object id, Object value )
    {
        TextFrameObject model = (TextFrameObject) getModel();
        // set value depending on anchor type
        if ( "X_POSITION_TYPE_PROPERTY".equals( id ) )
        {
            // The value is parsed from its string form, so an Integer or a numeric String are both
            // accepted; a non-numeric value makes Integer.valueOf throw. An index other than 0 or
            // 1 leaves the anchor unchanged but still requests recreation.
            int idx = Integer.valueOf( value.toString() );
            switch ( idx )
            {
                case 0: model.setAnchorX( Anchor.Horizontal.ABSOLUTE );
                    break;
                case 1: model.setAnchorX( Anchor.Horizontal.RELATIVE );
                    break;
            }
            // recreate the model to refresh the frame
            fireRecreateModelRequest( new ISyntaxElement[] { model.getElement() } );
        }
        else if ( "Y_POSITION_TYPE_PROPERTY".equals( id ) )
        {
            // Y indices are 0 ABSOLUTE, 1 RELATIVE and 2 ABSOLUTE_BASELINE, matching
            // getPropertyValue.
            int idx = Integer.valueOf( value.toString() );
            switch ( idx )
            {
                case 0: model.setAnchorY( Anchor.Vertical.ABSOLUTE );
                    break;
                case 1: model.setAnchorY( Anchor.Vertical.RELATIVE );
                    break;
                case 2: model.setAnchorY( Anchor.Vertical.ABSOLUTE_BASELINE );
                    break;
            }
            // recreate the model to refresh the frame
            fireRecreateModelRequest( new ISyntaxElement[] { model.getElement() } );
        }
        // set values for UnitValues...
        else if ( "FRAME_WIDTH_PROPERTY".equals( id ) )
        {
            // Width and height are set directly on the model, without the recreation request the
            // anchor and border setters issue.
            model.setFrameWidth( (UnitValue) value );
        }
        else if ( "FRAME_HEIGHT_PROPERTY".equals( id ) )
        {
            model.setFrameHeight( (UnitValue) value );
        }

        // set value for enum type
        else if ( "FRAME_VERTICAL_ALIGNMENT_PROPERTY".equals( id ) )
        {
            // A null editor value clears the vertical alignment; it also ends as null when the
            // descriptor is not a converter.
            VerticalAlignment verticalAlignment = null;
            if ( value != null) {
                IPropertyDescriptor d = PropertySourceDescriptors.TextFrame.INSTANCE.get("FRAME_VERTICAL_ALIGNMENT_PROPERTY");
                if (d instanceof IPropertyValueConverter) {
                    verticalAlignment = (VerticalAlignment) ((IPropertyValueConverter) d).editorToProperty(model.getElement(), value);
                }
            }
            model.setVerticalAlignment(verticalAlignment);
        }
        else if ( "ID_PROPERTY".equals( id ) )
        {
            // set value for ID
            SetIdCommand cmd = new SetIdCommand( model, (String) value,
                    getGuidelineHandler() );
            // The ID command is created with the guideline handler and executed immediately here.
            cmd.execute();
        }

        // set value for paragraph style
        else if ( "FRAME_PARSTYLE_PROPERTY".equals( id ) )
        {
            String style = (String) value;
            if ( style != null && style.length() == 0 ) {
                style = "";
            }
            model.setParStyle( style);
        }

        // set value for text role
        else if ( "ROLE_PROPERTY".equals( id ) )
        {
            // A null role or index 0 clears the role; any other index is resolved through the text
            // frame role display order.
            Integer role = (Integer) value;
            if ( role != null && role.intValue() != 0 )
            {
                model.setRole(
                        ElementRoleType.getByOrder(
                                MTextCommand.TEXTFRAME, role ) );
            }
            else
            {
                model.setRole(null);
            }
        }

        else if ( "FRAME_BOTTOM_PROPERTY".equals( id ) )
        {
            // Each border is stored and then the element is recreated so the frame content is laid
            // out again with the new border.
            Border border = (Border) value;
            model.setFrameBottom(border);
            // refresh frame content
            fireRecreateModelRequest( new ISyntaxElement[] { model.getElement() } );
        }
        else if ( "FRAME_LEFT_PROPERTY".equals( id ) )
        {
            Border border = (Border) value;
            model.setFrameLeft(border);
            // refresh frame content
            fireRecreateModelRequest( new ISyntaxElement[] { model.getElement() } );
        }
        else if ( "FRAME_RIGHT_PROPERTY".equals( id ) )
        {
            Border border = (Border) value;
            model.setFrameRight(border);
            // refresh frame content
            fireRecreateModelRequest( new ISyntaxElement[] { model.getElement() } );
        }
        else if ( "FRAME_TOP_PROPERTY".equals( id ) )
        {
            Border border = (Border) value;
            model.setFrameTop(border);
            // refresh frame content
            fireRecreateModelRequest( new ISyntaxElement[] { model.getElement() } );
        }
        else if ( "FRAME_HORIZONTAL_OVERFLOW_PROPERTY".equals( id ) )
        {
            // A null value clears the overflow; otherwise the descriptor's converter turns the
            // editor value into an OverflowType. The frame is recreated afterwards either way.
            OverflowType overflow = null;
            if ( value != null) {
                IPropertyDescriptor d = PropertySourceDescriptors.TextFrame.INSTANCE.get("FRAME_HORIZONTAL_OVERFLOW_PROPERTY");
                if (d instanceof IPropertyValueConverter) {
                    overflow = (OverflowType) ((IPropertyValueConverter) d).editorToProperty(model.getElement(), value);
                }
            }
            model.setHorizontalOverflow(overflow);
            // refresh frame content
            fireRecreateModelRequest( new ISyntaxElement[] { model.getElement() } );
        }
        else if ( "FRAME_VERTICAL_OVERFLOW_PROPERTY".equals( id ) )
        {
            OverflowType overflow = null;
            if ( value != null) {
                IPropertyDescriptor d = PropertySourceDescriptors.TextFrame.INSTANCE.get("FRAME_VERTICAL_OVERFLOW_PROPERTY");
                if (d instanceof IPropertyValueConverter) {
                    overflow = (OverflowType) ((IPropertyValueConverter) d).editorToProperty(model.getElement(), value);
                }
            }
            model.setVerticalOverflow(overflow);
            // refresh frame content
            fireRecreateModelRequest( new ISyntaxElement[] { model.getElement() } );
        }
        else
        {
            // Properties not handled here go to the superclass.
            super.setPropertyValue( id, value );
        }
    }

    protected void refreshVisualProperties()
    {
        // overwritten to do nothing
    }

    /** Overwritten to refresh the figure image for all changes. */
    protected void refreshBounds()
    {
        // The figure is cast to ImageFigure, which createFigure always returns, and its image is
        // refreshed after every bounds update.
        super.refreshBounds();
        refreshFigureImage( (ImageFigure)getFigure() );
    }

    /**
     * Overwritten to add commands which set the frame width and the frame
     * height.
     *
     * @param moveDelta The delta for moving.
     * @param sizeDelta The delta for sizing.
     * @return The calculated command.
     */
    protected Command createChangeConstraintCommand( org.eclipse.draw2d.geometry.Point moveDelta,
            Dimension sizeDelta )
    {
        // Collects the frame width and height commands first and the inherited constraint command
        // last, so all run as one undoable step under the bounds caption.
        CompoundCommand result = new CompoundCommand(
                Messages.getString( "SetBoundsCommand.CAPTION" ) );

        TextFrameObject model = (TextFrameObject)getModel();

        // A pure resize has a zero move delta; moving and resizing together counts as moved.
        boolean moved = moveDelta.x != 0 || moveDelta.y != 0;

        // create width command if necessary
        UnitValue frameWidth = model.getFrameWidth();
        // A width command is built when an explicit positive width exists and the width changes,
        // or when the part is only resized by more than 1000. E.g. no explicit width and a pure
        // resize of 1500 adds a command, a pure resize of 800 adds none, and a move with a 1500
        // resize adds none.
        boolean widthSet = frameWidth != null
                && frameWidth.getValue( UnitValue.INTERNAL ) > 0;
        if ( widthSet && sizeDelta.width != 0
                || !moved && Math.abs( sizeDelta.width ) > 1000 )
        {
            // The new width is the current model width plus the delta in internal units; e.g.
            // 20000 + 1500 gives 21500.
            int w = model.getBounds().width;
            result.add( new SetFrameWidthCommand(
                    new UnitValue( w + sizeDelta.width, UnitValue.INTERNAL ),
                    model ) );
        }

        // create height command if necessary
        UnitValue frameHeight = model.getFrameHeight();
        // Height follows the same rule as width, using the height delta and the model's current
        // height.
        boolean heightSet = frameHeight != null
                && frameHeight.getValue( UnitValue.INTERNAL ) > 0;
        if ( heightSet && sizeDelta.height != 0
                || !moved && Math.abs( sizeDelta.height ) > 1000 )
        {
            int h = model.getBounds().height;
            result.add( new SetFrameHeightCommand(
                    new UnitValue( h + sizeDelta.height, UnitValue.INTERNAL ),
                    model ) );
        }

        // add superclass command at the end
        result.add( super.createChangeConstraintCommand( moveDelta, sizeDelta ) );

        // unwrap returns the single contained command when the compound holds just one, such as
        // when only the inherited command was added.
        return result.unwrap();
    }

    public void deactivate()
    {
        // The listener registered in activate is removed before the device is disposed.
        super.deactivate();
        mDevice.removePaintListener( mPaintListener );
        mDevice.dispose();
    }

    public void activate()
    {
        super.activate();
        // Each activation creates a new device and a new listener, so every activate must be
        // matched by one deactivate to release them.
        mDevice = new SWTDevice();
        mDevice.addPaintListener( createPaintListener() );
    }

}
