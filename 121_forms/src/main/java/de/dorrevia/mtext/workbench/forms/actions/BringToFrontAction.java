/*
 * Moves the selected forms elements on top of the others. It collects the models of the selected
 * simple-object parts and wraps them in a ChangeZOrderCommand of type BRING_TO_FRONT, with the
 * root model found from those parts. Unlike the guideline actions, it returns a command even when
 * no part matches; the root then stays null and the element array is empty.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.command.ChangeZOrderCommand;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The action to move selected forms elements to the front, to be on top of other elements.
 */
public class BringToFrontAction extends SelectionManipulationAction {
	
    // instance creation
    public BringToFrontAction(IWorkbenchPart part) {
        super(part);
    }

    public BringToFrontAction(IWorkbenchPart part, int style) {
        super(part, style);
    }

    /*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getActionId()
	 */
	@Override
	String getActionId() {
		return FormsActionsFactory.BRING_TO_FRONT.getId();
	}

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getResourceId()
	 */
	@Override
	String getResourceId() {
		return "BRING_TO_FRONT";
	}

	@Override
	Command createCommand(List<Object> selectedObjects) {
		ArrayList<DesignerObject> selection = new ArrayList<DesignerObject>();
	    DesignerObjectRoot root = null;
		
		// Selection order is kept in the array handed to the command.
		for (Object object : selectedObjects) {
			SimpleObjectEditorPart sel;

			if (object instanceof SimpleObjectEditorPart &&
					(sel = (SimpleObjectEditorPart) object) != null) {
				// The root is looked up from the first matching part only; later parts are not
				// checked against it.
				if (root == null)
					root = findRootModel(sel);
				selection.add((DesignerObject) sel.getModel());
			}
		}			
		
		// The caption comes from Messages rather than the Localizator used by the guideline
		// actions.
		return new ChangeZOrderCommand(Messages.getString("BringToFrontAction.CAPTION"), root,
			ChangeZOrderCommand.ChangeType.BRING_TO_FRONT,
			selection.toArray(new DesignerObject[selection.size()]));
	}

}
