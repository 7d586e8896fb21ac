/*
 * Groups the selected editor parts into one undoable command. getSelectedObjects keeps only
 * SimpleObjectEditorPart entries and orders them by the index of their top-level ancestor within
 * its parent, and the inherited calculateEnabled and run pass that list to createCommand.
 * createCommand reads the guideline handler from the workbench part, so the part must be a
 * FormsDesignerGraphicalEditor.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.command.GroupCommand;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The GroupAction creates the group command with the selected objects.
 * 
 *
 */
public class GroupAction extends SelectionManipulationAction {

	public GroupAction(IWorkbenchPart part) {
		super(part);
	}

	public GroupAction(IWorkbenchPart part, int style) {
		super(part, style);
	}

	@Override
	String getActionId() {
		return FormsActionsFactory.GROUP.getId();
	}

	@Override
	String getResourceId() {
		return "GROUP"; //$NON-NLS-1$
	}

	/**
	 * @see org.eclipse.gef.ui.actions.SelectionAction#getSelectedObjects()
	 */
	@Override
	protected List getSelectedObjects() {
		// The type filter must run before the sort, because SelectedObjectsComparator casts both
		// arguments to SimpleObjectEditorPart.
		List selectedObjects = super.getSelectedObjects();
		// only SimpleObjectEditorParts can be grouped
		ArrayList copy = new ArrayList();
		for (int i = 0, size = selectedObjects.size(); i < size; ++i) {
			Object o = selectedObjects.get(i);
			if (o instanceof SimpleObjectEditorPart) {
				copy.add(o);
			}
		}
		// sort by the position of the top level parts in their parent
		Collections.sort(copy, new SelectedObjectsComparator());
		return copy;
	}

	@Override
	Command createCommand(List<Object> selectedObjects) {
		// A null or empty list yields null, which SelectionManipulationAction.calculateEnabled
		// turns into a disabled action.
		if (selectedObjects == null
			|| selectedObjects.isEmpty()) {
			return null;
		}
		FormsDesignerGraphicalEditor formsGfxEditor =
			(FormsDesignerGraphicalEditor)getWorkbenchPart();
		GuidelineHandler guidelineHandler = formsGfxEditor.getGuidelineHandler();
		// create group command
		GroupCommand cmd = null;
		for (Iterator it = selectedObjects.iterator(); it.hasNext();) {
			Object ep = it.next();
			if (ep instanceof SimpleObjectEditorPart) {
				SimpleObjectEditorPart node = (SimpleObjectEditorPart)ep;
				// The command is created lazily on the first matching part, so a list without any
				// SimpleObjectEditorPart also returns null; its label is read under the ac_GROUP
				// key.
				if (cmd == null) {
					Localizator localizator =
						FormsEditorPlugin.getDefault().getLocalizator();
					cmd =
						new GroupCommand(
							localizator.getLabel("ac_" + getResourceId()), //$NON-NLS-1$
							guidelineHandler);
				}
				cmd.addElement(node);
			}
		}
		if (cmd != null) {
			// When the command reports that only a virtual group is possible, it is replaced by
			// the upgraded command, and that replacement is what gets returned.
			if (cmd.isVirtualGroupOnlyAvailable()) {
				cmd = cmd.upgradeToVirtualGroupCommand();
			}
		}
		return cmd;
	}

}
