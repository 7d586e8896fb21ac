package de.dorrevia.stubs.gef;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Translatable;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.ConstrainedLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * Added to GEF's ConstrainedLayoutEditPolicy: the add command for a child is created with the
 * request that adds it (createAddCommand(ChangeBoundsRequest, EditPart, Object), which by default
 * asks the served createAddCommand(EditPart, Object)), and the add command of the policy asks
 * that method; createChangeConstraintCommand(EditPart, Object) is no longer abstract and gives
 * no command, so a policy that creates its commands from the request need not implement it; and
 * the translation of absolute coordinates into those of the layout (relative to its origin).
 */
public abstract class ConstrainedLayoutEditPolicyAdditions extends ConstrainedLayoutEditPolicy {

    protected Command createAddCommand(ChangeBoundsRequest request, EditPart child, Object constraint) {
        return createAddCommand(child, constraint);
    }

    protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
        return null;
    }

    /** The served add command, with each child's command created with the request. */
    protected Command getAddCommand(Request generic) {
        ChangeBoundsRequest request = (ChangeBoundsRequest) generic;
        List editParts = request.getEditParts();
        CompoundCommand command = new CompoundCommand();
        command.setDebugLabel("Add in ConstrainedLayoutEditPolicy");
        for (int i = 0; i < editParts.size(); i++) {
            GraphicalEditPart child = (GraphicalEditPart) editParts.get(i);
            Rectangle r = child.getFigure().getBounds().getCopy();
            child.getFigure().translateToAbsolute(r);
            r = request.getTransformedRectangle(r);
            translateFromAbsoluteToLayoutRelative(r);
            Object constraint = getConstraintFor(r);
            command.add(createAddCommand(request, child, translateToModelConstraint(constraint)));
        }
        return command.unwrap();
    }

    /** Translates absolute coordinates into the layout's: relative to the layout container and its origin. */
    protected void translateFromAbsoluteToLayoutRelative(Translatable t) {
        IFigure container = getLayoutContainer();
        container.translateToRelative(t);
        container.translateFromParent(t);
        Point origin = getLayoutOrigin();
        t.performTranslate(-origin.x, -origin.y);
    }
}
