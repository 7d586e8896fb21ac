/*
 * Turns a drop request into one GEF command by asking an ordered list of factories about each
 * dropped item. For requests of type DropResourceRequest the policy names its host as the target;
 * other request types go to the superclass. Dropped variables from the request's extended data are
 * handled before the dropped resources, and for each item only the first factory that returns a
 * command contributes.
 */
package de.dorrevia.mtext.workbench.common.dnd;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/**
 * A default implementation for resource drop operations. Process the dropped resources by means of a list of command
 * factories
 */
public class DropResourceEditPolicy extends AbstractEditPolicy {

	/**
	 * Factories are asked in the order they were added and the first non-null command wins, so an
	 * earlier factory shadows later ones for the same item.
	 */
	private final ArrayList<IDropResourceCommandFactory> mFactories = new ArrayList<IDropResourceCommandFactory>();

	/**
	 * @see org.eclipse.gef.editpolicies.AbstractEditPolicy#getTargetEditPart(org.eclipse.gef.Request)
	 */
	public EditPart getTargetEditPart(Request request) {
		if ("DropResourceRequest".equals(request.getType())) {
			return getHost();
		} else {
			return super.getTargetEditPart(request);
		}
	}

	/**
	 * Processes the dropped resources
	 * 
	 * @see org.eclipse.gef.editpolicies.AbstractEditPolicy#getCommand(org.eclipse.gef.Request)
	 */
	public Command getCommand(Request request) {
		if ("DropResourceRequest".equals(request.getType())) {
			// The type string alone decides this cast; a request of this type that is not a
			// DropResourceRequest throws here.
			DropResourceRequest req = (DropResourceRequest) request;
			
			CompoundCommand result = new CompoundCommand();
			
			EditPart target = getTargetEditPart(request);
			Point location = req.getLocation();

			Object data = req.getExtendedData().get(DropResourceRequest.VARIABLE_REQUEST_DATA_KEY);
			if (data != null && data instanceof Object[]) {
				Object[] variables = (Object[])data;
				for (int i = 0; i < variables.length; i++) {
					// process the dropped variable
					int cnt = mFactories.size();
					for (int j = 0; j < cnt; j++) {
						IDropResourceCommandFactory factory = mFactories.get(j);

						Command cmd = factory.processResource(target, variables[i], location);
						if (cmd != null) {
							result.add(cmd);
							break;
						}
					}
				}
			}
			
			// process the dropped resources
			IResource[] resources = req.getResources();
			if (resources != null) {
				for (int i = 0; i < resources.length; i++) {
					IResource resource = resources[i];
	
					// Only files are offered to factories; folders, projects and inaccessible
					// files are skipped.
					if (resource.getType() == IResource.FILE) {
						if (!resource.isAccessible()) {
							continue;
						}
	
						int cnt = mFactories.size();
						for (int j = 0; j < cnt; j++) {
							IDropResourceCommandFactory factory = mFactories.get(j);
	
							Command cmd = factory.processResource(target, resource, location);
							if (cmd != null) {
								result.add(cmd);
								break;
							}
						}
					}
				}
			}
			// unwrap gives an unexecutable command when nothing matched, the single command when
			// one matched, and the compound otherwise; for example, three files of which two match
			// give a compound of two commands.
			return result.unwrap();
		}

		return super.getCommand(request);
	}

	public void addCommandFactory(IDropResourceCommandFactory factory) {
		mFactories.add(factory);
	}
	
	public void removeCommandFactory(IDropResourceCommandFactory factory) {
		mFactories.remove(factory);
	}
}
