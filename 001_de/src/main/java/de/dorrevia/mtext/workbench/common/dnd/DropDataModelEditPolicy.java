/*
 * Lets a host edit part accept data model drops. For a request whose type is REQUEST_TYPE, it
 * names the host as the target and asks the registered factories in order for a command. The first
 * non-null command wins. Any other request falls back to the AbstractEditPolicy defaults.
 */
package de.dorrevia.mtext.workbench.common.dnd;

import java.util.ArrayList;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/**
 * Edit policy turning dropped data model nodes into commands using the registered factories
 */
public class DropDataModelEditPolicy extends AbstractEditPolicy
{
    /**
     * Asked in insertion order; add does no duplicate check, and remove takes out only the first
     * equal entry.
     */
    private final ArrayList<IDropDataModelCommandFactory> mFactories;

    public DropDataModelEditPolicy()
    {
        this.mFactories = new ArrayList<IDropDataModelCommandFactory>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editpolicies.AbstractEditPolicy#getTargetEditPart(org.eclipse.gef.Request)
     */
    @Override
	public EditPart getTargetEditPart(Request request)
    {
        if (DropDataModelRequest.REQUEST_TYPE.equals(request.getType()))
        {
            return getHost();
        }
        return super.getTargetEditPart(request);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editpolicies.AbstractEditPolicy#getCommand(org.eclipse.gef.Request)
     */
    @Override
	public Command getCommand(Request request)
    {
        if (DropDataModelRequest.REQUEST_TYPE.equals(request.getType()))
        {
            DropDataModelRequest req = (DropDataModelRequest) request;
            // The drop listener must have set the transfer object; it is dereferenced below with
            // no null check.
            DataModelDragSourceData data = req.getTransferObject();
            CompoundCommand result = new CompoundCommand();

            EditPart target = getTargetEditPart(request);
            Point location = req.getLocation();

            int cnt = this.mFactories.size();
            for (int j = 0; j < cnt; j++)
            {
                IDropDataModelCommandFactory factory = this.mFactories.get(j);
                Command cmd = factory.processDataModelNode(
                    target, data.getDataModelNode(), data.getDataModelFile(), location);
                if (cmd != null)
                {
                    result.add(cmd);
                    // Stopping here means later factories are never asked, even if they could also
                    // handle the node.
                    break;
                }
            }

            // With one factory command, unwrap returns that command itself. When no factory
            // answered, the compound is empty and the drop cannot execute.
            return result.unwrap();
        }

        return super.getCommand(request);
    }

    /**
     * Add a new factory allowing to process dropped data model elements
     */
    public void addCommandFactory(IDropDataModelCommandFactory factory)
    {
        this.mFactories.add(factory);
    }

    /**
     * Remove a factory
     */
    public void removeCommandFactory(IDropDataModelCommandFactory factory)
    {
        this.mFactories.remove(factory);
    }
}
