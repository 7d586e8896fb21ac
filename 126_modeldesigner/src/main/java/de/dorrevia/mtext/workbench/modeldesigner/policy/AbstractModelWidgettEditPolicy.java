package de.dorrevia.mtext.workbench.modeldesigner.policy;

import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.DeleteCommand;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Component policy of the dialog items: deleting an item removes it from its dialog container.
 */
public class AbstractModelWidgettEditPolicy extends ComponentEditPolicy
{
    /**
     * Only items placed in a dialog container can be deleted; any other gives no command.
     */
    protected Command createDeleteCommand(GroupRequest deleteRequest)
    {
        Object parent = getHost().getParent() == null ? null : getHost().getParent().getModel();
        Object child = getHost().getModel();
        if (parent instanceof ModelDialogContainerObject && child instanceof AbstractModelObject)
        {
            return new DeleteCommand((ModelDialogContainerObject) parent, (AbstractModelObject) child);
        }
        return null;
    }
}
