/*
 * Builds a copy command from the GEF selection and runs it as soon as the user copies. Enablement
 * and run both go through createCopyCommand, which drops the children of selected groups and keeps
 * only simple objects, so the menu state and the copy follow the same rules. CutAction reuses
 * createCopyCommand with the cut copy type.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.CopyCommand;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;
import de.dorrevia.mtext.workbench.forms.selection.AbstractSelectionUtil;
import de.dorrevia.mtext.workbench.forms.selection.EditorPartSelectionUtil;

import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Copies the selected objects (without the children of selected groups) to the clipboard. The
 * copy changes no model, so it is run directly and not put on the command stack.
 */
public class CopyAction extends SelectionAction {

	public CopyAction(IWorkbenchPart part) {
		super(part);
		// With lazy enablement, the selection is not evaluated on every change; calculateEnabled
		// runs when the enabled state is asked for.
		setLazyEnablementCalculation(true);
	}

	@Override
	protected void init() {
		super.init();
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setText(Messages.getString("CopyAction.CAPTION")); //$NON-NLS-1$
		// The workbench copy id is the id the forms designer's context menu looks up to place this
		// action.
		setId(ActionFactory.COPY.getId());
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		// The action starts disabled until a selection has been evaluated.
		setEnabled(false);
	}

	/**
	 * Null for an empty selection or one without designer objects.
	 */
	@SuppressWarnings("unchecked")
	static CopyCommand createCopyCommand(List<Object> selectedObjects, CopyCommand.CopyRelatedActions copyType) {
		// A null or empty selection yields null, which both callers treat as not enabled.
		if (selectedObjects == null || selectedObjects.isEmpty()) {
			return null;
		}
		AbstractSelectionUtil groupMultiselection = new EditorPartSelectionUtil();
		CopyCommand copy = null;
		// Group children are excluded so that a selected group and its selected members are not
		// copied twice. Edit parts that are not simple object parts are skipped.
		for (Object ep : (List<Object>) groupMultiselection.excludeGroupChildren(selectedObjects)) {
			if (ep instanceof SimpleObjectEditorPart) {
				// The command is created only on the first simple object, so a selection without
				// one returns null rather than an empty command.
				if (copy == null) {
					copy = new CopyCommand(copyType);
				}
				copy.addElement((SimpleObject) ((SimpleObjectEditorPart) ep).getModel());
			}
		}
		return copy;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean calculateEnabled() {
		CopyCommand cmd = createCopyCommand(getSelectedObjects(), CopyCommand.CopyRelatedActions.DEFAULT_BARE_COPY);
		return cmd != null && cmd.canExecute();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// The command is built again from the current selection rather than reused from the
		// enablement check, since the selection may have changed in between.
		CopyCommand cmd = createCopyCommand(getSelectedObjects(), CopyCommand.CopyRelatedActions.DEFAULT_BARE_COPY);
		if (cmd != null && cmd.canExecute()) {
			cmd.execute();
		}
	}
}
