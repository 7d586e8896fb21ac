/*
 * Turns layout requests on the designer canvas into model commands. For
 * AbstractModelObjectEditPart children, move, resize and align requests are reduced to a move
 * delta and a size delta, and the child edit part then builds the command. Other children get the
 * standard XYLayoutEditPolicy handling. Creation requests become a CreateCommand that adds the new
 * object to the host container at the requested bounds.
 */
package de.dorrevia.mtext.workbench.modeldesigner.policy;

import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.CreateCommand;
import de.dorrevia.mtext.workbench.modeldesigner.parts.AbstractModelObjectEditPart;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.PrecisionDimension;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.AlignmentRequest;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

public class DesignerXYLayoutEditPolicy extends XYLayoutEditPolicy
{

    protected Command createChangeConstraintCommand(final EditPart child, final Object constraint)
    {
        return null;
    }

    @Override
    protected Command createChangeConstraintCommand(final ChangeBoundsRequest request,
        final EditPart child, final Object constraint)
    {
        if (child instanceof AbstractModelObjectEditPart && constraint instanceof Rectangle)
        {
            // Both deltas start from the request. For an alignment, only one axis of the move
            // delta is replaced below; the other axis and the size delta keep the request's
            // values.
            final PrecisionPoint moveDelta = new PrecisionPoint(request.getMoveDelta());
            final PrecisionDimension sizeDelta = new PrecisionDimension(request.getSizeDelta());

            // Alignment is measured against the model's stored bounds, not the figure's.
            final Rectangle bounds = ((AbstractModelObjectEditPart) child).getModel().getBounds();

            if (request instanceof AlignmentRequest)
            {
                final AlignmentRequest alignReq = (AlignmentRequest) request;

                final PrecisionRectangle alignRect = new PrecisionRectangle(alignReq.getAlignmentRectangle());
                // Each case moves the child so that its edge or centre meets the alignment
                // rectangle's. Example for CENTER: a rectangle at x 100 with width 200 and a child
                // at x 40 with width 50 give 100 + 100 - 25 - 40 = 135, which puts the child's
                // centre at 200, the rectangle's centre.
                switch (alignReq.getAlignment())
                {
                case PositionConstants.LEFT:
                    moveDelta.setPreciseX(alignRect.preciseX() - bounds.preciseX());
                    break;
                case PositionConstants.CENTER:
                    moveDelta.setPreciseX(alignRect.preciseX() + alignRect.preciseWidth() / 2.0
                        - bounds.preciseWidth() / 2.0 - bounds.preciseX());
                    break;
                case PositionConstants.RIGHT:
                    moveDelta.setPreciseX(alignRect.preciseX() + alignRect.preciseWidth()
                        - bounds.preciseWidth() - bounds.preciseX());
                    break;

                case PositionConstants.TOP:
                    moveDelta.setPreciseY(alignRect.preciseY() - bounds.preciseY());
                    break;
                case PositionConstants.MIDDLE:
                    moveDelta.setPreciseY(alignRect.preciseY() + alignRect.preciseHeight() / 2.0
                        - bounds.preciseHeight() / 2.0 - bounds.preciseY());
                    break;
                case PositionConstants.BOTTOM:
                    moveDelta.setPreciseY(alignRect.preciseY() + alignRect.preciseHeight()
                        - bounds.preciseHeight() - bounds.preciseY());
                    break;
                }
            }

            final AbstractModelObjectEditPart absEditPart = (AbstractModelObjectEditPart) child;
            return absEditPart.createChangeConstraintCommand(request, moveDelta, sizeDelta);
        }
        return super.createChangeConstraintCommand(request, child, constraint);
    }

    @Override
    protected Command getAlignChildrenCommand(final AlignmentRequest request)
    {
        return super.getAlignChildrenCommand(request);
    }

    @Override
    protected Command getCreateCommand(final CreateRequest request)
    {
        // The host model must be a ModelDialogContainerObject and the new object an
        // AbstractModelObject. The bounds come from getConstraintFor, which applies the requested
        // creation location and size.
        return new CreateCommand((ModelDialogContainerObject) this.getHost().getModel(),
            (AbstractModelObject) request.getNewObject(),
            (Rectangle) getConstraintFor(request), null);
    }

}
