/*
 * Base for selection actions whose effect is a single GEF command that the subclass builds from
 * the current selection. calculateEnabled and run both call createCommand on getSelectedObjects,
 * so the command is built afresh each time, and run hands it to the inherited execute. init sets
 * the id and reads icons, label and hint from the Localizator under "ac_" plus getResourceId.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Base class for actions that execute a command created from the selection.
 * 
 *
 */
abstract public class SelectionManipulationAction extends SelectionAction {

	/**
	 * Constructor
	 * 
	 * @param part the part
	 */
	public SelectionManipulationAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Constructor
	 * 
	 * @param part  the part
	 * @param style  the style
	 */
	public SelectionManipulationAction(IWorkbenchPart part, int style) {
		super(part, style);
	}

	/**
	 * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
	 */
	@Override
	protected boolean calculateEnabled() {
		// A null command disables the action; otherwise the command's own canExecute decides.
		Command cmd = createCommand(getSelectedObjects());
		if (cmd == null)
			return false;
		return cmd.canExecute();
	}

	@Override
	public void run() {
		// The command is rebuilt rather than reused from calculateEnabled, so it reflects the
		// selection at the moment of running.
		Command cmd = createCommand(getSelectedObjects());
		execute(cmd);
	}

	abstract Command createCommand(List<Object> selectedObjects);

	abstract String getActionId();

	abstract String getResourceId();

	@Override
	protected void init() {
		super.init();
		Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();

		setId(getActionId());

		String resourceId = "ac_" + getResourceId(); //$NON-NLS-1$
		
		ImageDescriptor imgDesc = localizator.getSmallIcon(resourceId);
		if (imgDesc != null) {
			setImageDescriptor(imgDesc);
		}
		ImageDescriptor disabledImgDesc = localizator.getDisabledIcon(resourceId);
		if (disabledImgDesc != null) {
			setDisabledImageDescriptor(disabledImgDesc);
		}
		
		setText(localizator.getLabel(resourceId));
		setToolTipText(localizator.getHint(resourceId));
		
		// Starts disabled until the selection is first evaluated through calculateEnabled.
		setEnabled(false);
	}

	/**
	 * Finds the root model for the given edit part.
	 * 
	 * @param sel
	 * @return DesignerObjectRoot.
	 */
	DesignerObjectRoot findRootModel(EditPart sel) {
		// Returns the model of the nearest part, starting with the given one, whose model is a
		// DesignerObjectRoot. The check after the loop covers the topmost part, which the loop
		// stops before testing, and null means no part matched.
		while (sel.getParent() != null) {
			if (sel.getModel() instanceof DesignerObjectRoot)
				return (DesignerObjectRoot)sel.getModel();
			sel = (EditPart)sel.getParent();
		}
		if (sel.getModel() instanceof DesignerObjectRoot)
			return (DesignerObjectRoot)sel.getModel();
		return null;
	}

}
