/*
 * Builds a command that attaches the selected simple-object parts to the guidelines they touch,
 * using the editor's guideline handler. Every matching part is offered to the command. A command
 * is returned only if addElement accepted at least one part, so a selection where none touches a
 * guideline yields null. getActionId and getResourceId identify the action and form its label key.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.command.AttachTouchingGuidelinesCommand;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action to attach the selected objects to guidelines touched by the objects.
 */
public class AttachTouchingGuidelinesAction extends SelectionManipulationAction {    
    
    public AttachTouchingGuidelinesAction(IWorkbenchPart part) {
        super(part);
    }
    
    public AttachTouchingGuidelinesAction(IWorkbenchPart part, int style) {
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
        // The cast assumes the action is registered on a FormsDesignerGraphicalEditor.
        FormsDesignerGraphicalEditor formsDesigner = (FormsDesignerGraphicalEditor)getWorkbenchPart();
        GuidelineHandler guidelineHandler = formsDesigner.getGuidelineHandler();
        AttachTouchingGuidelinesCommand cmd = null;
        Iterator<Object> it = selectedObjects.iterator();
        // only return a command if at least one element could be added
        boolean result = false;
        while (it.hasNext()) {
            Object ep = it.next();
            SimpleObjectEditorPart node;
            if (ep instanceof SimpleObjectEditorPart &&
        		(node = (SimpleObjectEditorPart)ep) != null) {
                // Created lazily on the first simple-object part; other object types are skipped.
                if (cmd == null) {
                    Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
                    cmd = new AttachTouchingGuidelinesCommand(
                		localizator.getLabel("ac_" +  getResourceId()),
                		guidelineHandler);                    
                }
                // Accumulates with OR. For three parts where addElement returns false, true,
                // false, result ends true and the command is returned.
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
		return FormsActionsFactory.ATTACH_TOUCHING_GUIDELINES.getId();
	}

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getResourceId()
	 */
	@Override
	String getResourceId() {
		// Forms the label key "ac_ATTACH_TOUCHING_GUIDELINES" in createCommand.
		return "ATTACH_TOUCHING_GUIDELINES";
	}
  
}
