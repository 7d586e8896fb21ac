// written from its callers
package de.dorrevia.mtext.workbench.markingdesigner.policy;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.DesignerObjectContainer;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.DeleteCommand;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Component role of a designer object's edit part: deletes the object from its container.
 */
public class DesignerObjectEditPolicy extends ComponentEditPolicy
{
    /**
     * Returns null when the host's model is not a designer object or its parent is not a
     * container, so the request yields no command.
     */
    @Override
    protected Command createDeleteCommand(GroupRequest deleteRequest)
    {
        // The host edit part's model is the object to delete, and its container is taken from it
        // too.
        Object model = getHost().getModel();
        if (model instanceof AbstractDesignerObject
                && ((AbstractDesignerObject) model).getParent() instanceof DesignerObjectContainer)
        {
            // The command gets both the container and the object; removal happens only when the
            // command executes, so nothing changes here.
            return new DeleteCommand((DesignerObjectContainer) ((AbstractDesignerObject) model).getParent(),
                    (AbstractDesignerObject) model);
        }
        return null;
    }
}
