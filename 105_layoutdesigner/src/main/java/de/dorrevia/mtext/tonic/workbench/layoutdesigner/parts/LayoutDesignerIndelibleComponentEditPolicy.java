package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

/**
 * LayoutDesigner component edit policy which makes a component indelible. It is similar to
 * the RootComponentEditPolicy but works on the model like the ComponentEditPolicy.
 */
public class LayoutDesignerIndelibleComponentEditPolicy extends ComponentEditPolicy
{
    /**
     * Returns an unexecutable Command.
     * 
     * @param request
     *            The request to delete the host's model element.
     * @return Returns an unexecutable Command.
     */
    @Override
    protected Command createDeleteCommand(GroupRequest request)
    {
        // Unlike null, an unexecutable command makes the whole delete request non-executable, even
        // if other policies add commands.
        return UnexecutableCommand.INSTANCE;
    }
}
