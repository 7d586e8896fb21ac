/*
 * Builds one ungroup command from the current selection, and the same building step decides both
 * enablement and execution. Group parts and virtual-group parts are collected. The kind of the
 * first such part chooses the command class, UngroupCommand or UngroupVirtualGroupCommand, and
 * every later group part of either kind is added to that single command. The label is the
 * localizer text for "ac_" plus the resource id, here "ac_UNGROUP".
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.command.AbstractUngroupCommand;
import de.dorrevia.mtext.workbench.forms.model.command.UngroupCommand;
import de.dorrevia.mtext.workbench.forms.model.command.UngroupVirtualGroupCommand;
import de.dorrevia.mtext.workbench.forms.parts.GroupEditorPart;
import de.dorrevia.mtext.workbench.forms.parts.VirtualGroupEditorPart;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IWorkbenchPart;

public class UngroupAction extends SelectionManipulationAction {

	public UngroupAction(IWorkbenchPart part) {
		super(part);
	}

	public UngroupAction(IWorkbenchPart part, int style) {
		super(part, style);
	}

	@Override
	Command createCommand(List<Object> selectedObjects) {
		// No selection gives no command, which calculateEnabled turns into a disabled action.
		if (selectedObjects == null || selectedObjects.isEmpty()) {
			return null;
		}
		// The workbench part must be a FormsDesignerGraphicalEditor, or this cast throws
		// ClassCastException. Its guideline handler is passed to the command.
		FormsDesignerGraphicalEditor formsDesignerGraphicalEditor = (FormsDesignerGraphicalEditor)getWorkbenchPart();
		GuidelineHandler guidelineHandler = formsDesignerGraphicalEditor.getGuidelineHandler();
		AbstractUngroupCommand cmd = null;
		for (Iterator<Object> it = selectedObjects.iterator(); it.hasNext();) {
			Object ep = it.next();
			if (ep instanceof GroupEditorPart) {
				if (cmd == null) {
					Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
					cmd = new UngroupCommand(localizator.getLabel("ac_"+getResourceId()),guidelineHandler);
				}
				cmd.addElement((GroupEditorPart)ep);
			}
			else if (ep instanceof VirtualGroupEditorPart) {
				if (cmd == null) {
					Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
					cmd = new UngroupVirtualGroupCommand(localizator.getLabel("ac_"+getResourceId()),guidelineHandler);
				}
				cmd.addElement((VirtualGroupEditorPart)ep);
			}
		}
		return cmd;
	}

	@Override
	protected boolean calculateEnabled() {
		// A new command is built for each enablement check and again in run, so nothing is kept
		// between the two calls.
		Command cmd = createCommand(getSelectedObjects());
		if (cmd == null) {
			return false;
		}
		return cmd.canExecute();
	}

	@Override
	public void run() {
		execute(createCommand(getSelectedObjects()));
	}

	@Override
	String getActionId() {
		return FormsActionsFactory.UNGROUP.getId();
	}

	@Override
	String getResourceId() {
		return "UNGROUP";
	}
}
