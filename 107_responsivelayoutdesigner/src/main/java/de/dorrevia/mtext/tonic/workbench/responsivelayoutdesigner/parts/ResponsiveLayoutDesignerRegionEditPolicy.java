/*
 * Turns a delete request on a region into the delete command supplied by its enclosing layout
 * part.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Edit policy for responsive regions to handle delete requests.
 */
public class ResponsiveLayoutDesignerRegionEditPolicy extends ComponentEditPolicy {
    @Override
    protected Command createDeleteCommand(GroupRequest deleteRequest) {
        ResponsiveRegionPart part = (ResponsiveRegionPart) getHost();
        // The region's parent must be a ResponsiveLayoutPart, or this cast fails.
        ResponsiveLayoutPart parent = (ResponsiveLayoutPart) part.getParent();

        return parent.getDeleteRegionCommand(part.getTypedModel());
    }
}
