/*
 * Builds a command that detaches the selected simple-object parts from the guidelines they are
 * attached to. Each matching part is offered to a DetachFromGuidelinesCommand built with the
 * editor's guideline handler. The command is returned only when addElement accepted at least one
 * part; otherwise the result is null, for example when no selected part is attached.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.command.DetachFromGuidelinesCommand;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action to detach selected forms elements from attached guidelines. This works using the
 * {@link DetachFromGuidelinesCommand} - find informations there.
 */
public class DetachFromGuidelinesAction extends SelectionManipulationAction {
	
    // instance creation
    public DetachFromGuidelinesAction(IWorkbenchPart part) {
        super(part);
    }

    public DetachFromGuidelinesAction(IWorkbenchPart part, int style) {
        super(part, style);
    }

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#createCommand(java.util.List)
	 */
	@Override
	Command createCommand(List<Object> selectedObjects) {
        // A null or empty selection gives no command.
        if (selectedObjects == null || selectedObjects.isEmpty())
            return null;
		// The cast assumes the workbench part is a FormsDesignerGraphicalEditor; another part type
		// throws ClassCastException.
		FormsDesignerGraphicalEditor formsDesigner = (FormsDesignerGraphicalEditor)getWorkbenchPart();
		GuidelineHandler guidelineHandler = formsDesigner.getGuidelineHandler();		
		DetachFromGuidelinesCommand cmd = null;
		Iterator<Object> it = selectedObjects.iterator();
		// only return a command if at least one element could be added
		boolean result = false;
		while (it.hasNext()) {
			Object ep = it.next();
			SimpleObjectEditorPart node;
			if (ep instanceof SimpleObjectEditorPart &&
				(node = (SimpleObjectEditorPart)ep) != null) {
				// Created lazily on the first simple-object part; objects of other types are
				// ignored.
				if (cmd == null) {
					Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
					cmd = new DetachFromGuidelinesCommand(
						localizator.getLabel("ac_" +  getResourceId()),
						guidelineHandler);					
				}
				// OR keeps result true once any part was accepted; parts offered after that are
				// still passed to the command.
				result |= cmd.addElement(node);
			}
		}
		return result ? cmd : null;
	}

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getActionId()
	 */
	@Override
	String getActionId() {
		// Links this action to its entry in FormsActionsFactory.
		return FormsActionsFactory.DETACH_GUIDELINES.getId();
	}

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getResourceId()
	 */
	@Override
	String getResourceId() {
		// Forms the label key "ac_DETACH_FROM_GUIDELINE" in createCommand.
		return "DETACH_FROM_GUIDELINE";
	}
	
}
