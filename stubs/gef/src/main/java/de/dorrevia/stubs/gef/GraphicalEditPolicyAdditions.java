package de.dorrevia.stubs.gef;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

/** Added to GEF's GraphicalEditPolicy: its host as the graphical edit part it is. */
public abstract class GraphicalEditPolicyAdditions extends GraphicalEditPolicy {

    public GraphicalEditPart getHost() {
        return (GraphicalEditPart) super.getHost();
    }
}
