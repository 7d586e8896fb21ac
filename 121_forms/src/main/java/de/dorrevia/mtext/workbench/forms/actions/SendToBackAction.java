/*
 * Builds an undoable command that moves the selected designer objects to the back of the z-order.
 * Only SimpleObjectEditorPart entries of the selection contribute their models, and other entries
 * are ignored. The root model comes from the first matching part and is passed to the command
 * together with the collected objects.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.command.ChangeZOrderCommand;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IWorkbenchPart;

public class SendToBackAction extends SelectionManipulationAction {

	public SendToBackAction(IWorkbenchPart part) {
		super(part);
	}

	public SendToBackAction(IWorkbenchPart part, int style, String actionId, String resourceId) {
		super(part, style);
	}

	@Override
	String getActionId() {
		return FormsActionsFactory.SEND_TO_BACK.getId();
	}

	@Override
	String getResourceId() {
		return "SEND_TO_BACK";
	}

	@Override
	Command createCommand(List<Object> selectedObjects) {
		ArrayList<DesignerObject> selection = new ArrayList<DesignerObject>();
		DesignerObjectRoot root = null;
		// If no entry is a SimpleObjectEditorPart, root stays null and the array is empty, but a
		// command is still created.
		for (Iterator<Object> it = selectedObjects.iterator(); it.hasNext();) {
			Object object = it.next();
			if (object instanceof SimpleObjectEditorPart) {
				SimpleObjectEditorPart sel = (SimpleObjectEditorPart)object;
				// The root is looked up once, and the root of the first matching part serves the
				// whole selection.
				if (root == null) {
					root = findRootModel(sel);
				}
				selection.add(sel.getModel());
			}
		}
		return new ChangeZOrderCommand(Messages.getString("SendToBackAction.CAPTION"), root,
				ChangeZOrderCommand.ChangeType.SEND_TO_BACK,
				selection.toArray(new DesignerObject[selection.size()]));
	}
}
