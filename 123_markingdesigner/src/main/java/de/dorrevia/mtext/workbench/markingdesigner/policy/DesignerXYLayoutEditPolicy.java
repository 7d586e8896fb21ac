/*
 * Layout policy for the designer's container, turning GEF drag and create requests into model
 * commands. A move or resize of a designer part becomes a compound command. It holds the part's
 * own constraint change plus, where snapping to a guide occurred, commands that attach the model
 * object to the guide on the matching ruler provider. New objects are created only when the drop
 * point lies inside the container model's bounds and a current owner is set in the configuration
 * handler. Move-area targets get a policy that allows moving but not resizing.
 */
package de.dorrevia.mtext.workbench.markingdesigner.policy;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineRulerProvider;
import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerRulerProvider;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.DesignerObjectContainer;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.CreateCommand;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.parts.AbstractEditPart;
import de.dorrevia.mtext.workbench.markingdesigner.parts.ModelContainerEditPart;
import de.dorrevia.mtext.workbench.markingdesigner.parts.MoveAreaTargetEditPart;

import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.SnapToGuides;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.rulers.RulerProvider;

public class DesignerXYLayoutEditPolicy extends XYLayoutEditPolicy
{
    /**
     * Container part whose model bounds limit where new objects may be created; it is set once by
     * the constructor.
     */
    ModelContainerEditPart mContainer;

    public DesignerXYLayoutEditPolicy( ModelContainerEditPart editPart )
    {
        mContainer = editPart;
    }

    @Override
    protected Command createChangeConstraintCommand( EditPart child, Object constraint )
    {
        // Yields no command; constraint changes are built by the request-based overload below.
        return( null );
    }

    @Override
    protected Command createChangeConstraintCommand( ChangeBoundsRequest request, EditPart child, Object constraint )
    {
        // Only designer parts with a rectangle constraint get the compound command; anything else
        // goes to the superclass handling.
        if( ( child instanceof AbstractEditPart ) && ( constraint instanceof Rectangle ) )
        {
            AbstractEditPart part = (AbstractEditPart)child;
            Rectangle rect = (Rectangle)constraint;

            // The part builds its own change command from the request and the new rectangle; its
            // label names the whole compound.
            Command change = part.createChangeConstraintCommand( request, rect );
            CompoundCommand result = new CompoundCommand( change.getLabel() );
            result.add( change );
            // During a drag, SnapToGuides records the guide that was snapped to in the request's
            // extended data. The vertical-guide attach is added first, then the horizontal one.
            Map extendedData = request.getExtendedData();
            Command attach = getAttachCommand( child, extendedData, false );
            if( attach != null )
            {
                result.add( attach );
            }
            attach = getAttachCommand( child, extendedData, true );
            if( attach != null )
            {
                result.add( attach );
            }
            // unwrap returns the change command itself when no guide was hit, and the compound
            // otherwise.
            return( result.unwrap() );
        }
        return( super.createChangeConstraintCommand( request, child, constraint ) );
    }

    private Command getAttachCommand( EditPart child, Map extendedData, boolean horizontal )
    {
        Command result = null;
        // When no guide of this orientation was snapped to, the map has no entry and no attach
        // command results.
        String keyGuide = ( ( horizontal )
            ? SnapToGuides.PROPERTY_HORIZONTAL_GUIDE : SnapToGuides.PROPERTY_VERTICAL_GUIDE );
        Integer guide = (Integer)extendedData.get( keyGuide );
        if( guide != null )
        {
            // The provider is cast to the designer's own ruler provider type, which supplies
            // getAttachGuideCommand. Without a ruler provider on the viewer, no attach command is
            // built.
            MarkingDesignerRulerProvider rulerProvider = (MarkingDesignerRulerProvider)getRulerProvider( child,
                horizontal );
            if( rulerProvider != null )
            {
                result = rulerProvider.getAttachGuideCommand( guide, (AbstractDesignerObject)child.getModel() );
            }
        }
        return( result );
    }

    private AbstractGuidelineRulerProvider getRulerProvider( EditPart child, boolean horizontal )
    {
        // Horizontal guides are placed on the vertical ruler and vertical guides on the horizontal
        // ruler, hence the crossed keys.
        String key = ( ( horizontal ) ? RulerProvider.PROPERTY_VERTICAL_RULER : RulerProvider.PROPERTY_HORIZONTAL_RULER );
        Object value = child.getViewer().getProperty( key );
        return( ( value instanceof AbstractGuidelineRulerProvider ) ? (AbstractGuidelineRulerProvider)value : null );
    }

    @Override
    protected Command getCreateCommand( CreateRequest request )
    {
        // Creation is refused unless the drop location is inside the container model's bounds.
        if( ( mContainer != null ) && ( mContainer.getModel().getBounds().contains( request.getLocation() ) ) )
        {
            DesignerObjectContainer container = (DesignerObjectContainer)getHost().getModel();
            MomsConfigurationHandler handler = null;
            if( container != null )
            {
                // The configuration handler is taken from the editor owning the container and is
                // passed on to the create command.
                handler = container.getEditor().getMomsConfigurationHandler();
                AbstractDesignerObject newObject = (AbstractDesignerObject)request.getNewObject();

                // Ein Objekt darf nur erzeugt werden, wenn auch ein Owner vorhanden ist
                if( handler.getCurrentOwner() == null )
                {
                    return( null );
                }
                // The new object's bounds come from the request's constraint, computed by the XY
                // layout policy from location and size.
                return( new CreateCommand( container, newObject, (Rectangle)getConstraintFor( request ), handler ) );
            }
        }
        return( null );
    }

    /**
     * Move-Area-Ziele erhalten eine nicht skalierbare Edit-Policy.
     */
    @Override
    protected EditPolicy createChildEditPolicy( EditPart child )
    {
        if( child instanceof MoveAreaTargetEditPart )
        {
            return( new NonResizableEditPolicy() );
        }
        return( super.createChildEditPolicy( child ) );
    }
}
