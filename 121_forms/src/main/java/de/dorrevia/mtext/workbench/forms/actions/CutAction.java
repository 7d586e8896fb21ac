/*
 * Combines a copy of the selection with one delete per copied object into a compound command that
 * goes on the editor's command stack, so one undo restores every deleted object. The copy part
 * comes from CopyAction.createCopyCommand with the cut copy type. Each delete needs the container
 * that holds the object, which is found through the parent of the selected edit part. It also
 * needs the editor's guideline handler when the part is the forms designer.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.command.CopyCommand;
import de.dorrevia.mtext.workbench.forms.model.command.DeleteCommand;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Copies the selected objects to the clipboard and deletes them, as one undoable command.
 */
public class CutAction extends SelectionAction {

	public CutAction(IWorkbenchPart part) {
		super(part);
		setLazyEnablementCalculation(true);
	}

	@Override
	protected void init() {
		super.init();
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setText(Messages.getString("CutAction.CAPTION")); //$NON-NLS-1$
		setId(ActionFactory.CUT.getId());
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
		setEnabled(false);
	}

	@SuppressWarnings("unchecked")
	private Command createCommand(List<Object> selectedObjects) {
		// The CUT copy type marks this copy as part of a cut; which objects are taken follows the
		// same rules as a plain copy.
		CopyCommand copy = CopyAction.createCopyCommand(selectedObjects, CopyCommand.CopyRelatedActions.CUT);
		if (copy == null || !copy.canExecute()) {
			return null;
		}
		// For any other part type the deletes receive null as guideline handler.
		GuidelineHandler guidelineHandler = getWorkbenchPart() instanceof FormsDesignerGraphicalEditor
			? ((FormsDesignerGraphicalEditor) getWorkbenchPart()).getGuidelineHandler() : null;
		CompoundCommand cmd = new CompoundCommand(Messages.getString("CutAction.CAPTION")); //$NON-NLS-1$
		// The copy is added first, so it runs while the objects are still in their containers, and
		// undo reverses the deletes before the copy.
		cmd.add(copy);
		for (DesignerObject model : copy.getDesignerObjects()) {
			ContainerObject parent = findParent(selectedObjects, model);
			// If one object has no container parent, the whole cut is unavailable rather than
			// cutting only part of the selection.
			if (parent == null) {
				return null;
			}
			cmd.add(new DeleteCommand(parent, model, guidelineHandler));
		}
		return cmd;
	}

	private static ContainerObject findParent(List<Object> selectedObjects, DesignerObject model) {
		for (Object o : selectedObjects) {
			org.eclipse.gef.EditPart part = (org.eclipse.gef.EditPart) o;
			// Matches by identity: it looks for the selected edit part whose model is this exact
			// object and whose parent's model is a container. It returns null when no selected
			// part fits.
			if (part.getModel() == model && part.getParent() != null
				&& part.getParent().getModel() instanceof ContainerObject) {
				return (ContainerObject) part.getParent().getModel();
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean calculateEnabled() {
		Command cmd = createCommand(getSelectedObjects());
		return cmd != null && cmd.canExecute();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// Builds the command anew from the current selection and hands it to execute, which puts
		// it on the command stack.
		execute(createCommand(getSelectedObjects()));
	}
}
