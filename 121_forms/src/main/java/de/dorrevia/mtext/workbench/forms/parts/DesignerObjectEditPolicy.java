/*
 * Builds the delete command for one designer part when GEF asks it to delete. If the active
 * editor's selected page is the forms graphical editor and both models have the expected types,
 * the result is a DeleteCommand that carries that page's guideline handler. Otherwise the GEF
 * default is used. A child that sits inside a group gets a command only if it is still in the
 * deletion selection after excludeGroupChildren filters it.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.command.DeleteCommand;
import de.dorrevia.mtext.workbench.forms.selection.EditorPartSelectionUtil;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * Describes the behaviour of a DesignerObject considering removal of the object from its parent.
 */
public class DesignerObjectEditPolicy extends ComponentEditPolicy
{
	private EditorPartSelectionUtil selectionUtil = new EditorPartSelectionUtil();
	
	protected Command createDeleteCommand(GroupRequest deleteRequest) {
		Object parent = getHost().getParent().getModel();
		Object child = getHost().getModel();
		
		// The active editor is cast to MultiPageEditorPart, so this policy presumes it is hosted
		// in one.
		MultiPageEditorPart editor = (MultiPageEditorPart)Workbench.getInstance().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		Object selectedPage = editor.getSelectedPage();
		
		GuidelineHandler guidelineHandler = null;
		
		if (selectedPage instanceof FormsDesignerGraphicalEditor) {
			guidelineHandler = ((FormsDesignerGraphicalEditor)selectedPage).getGuidelineHandler();
			
			if (parent instanceof ContainerObject && child instanceof DesignerObject){
				return provideCommandForSingleSelectedItem(deleteRequest, (ContainerObject)parent, (DesignerObject)child, guidelineHandler);
			}
		} 
		// Reached when the selected page is not the forms editor, or when parent or child is not a
		// ContainerObject or DesignerObject.
		return super.createDeleteCommand(deleteRequest);
	}

	private Command provideCommandForSingleSelectedItem(GroupRequest deleteRequest, ContainerObject parent, DesignerObject child, GuidelineHandler guidelineHandler) {
		Command resultCommand = null;

		// For a grouped child, resultCommand stays null unless the filtered selection still holds
		// this child, so this part then adds no delete command.
		if (selectionUtil.isChildIncludedInGroup(parent, child)){
			List editParts = deleteRequest.getEditParts();
			List<DesignerEditorPart> modifiedEditPartsSelection = selectionUtil.excludeGroupChildren(editParts);
			if (isMatchBetweenChildAndModifiedSelection(child, modifiedEditPartsSelection)) {
				resultCommand = createDeleteCommand(parent, child, guidelineHandler);
			}
		} else {
			resultCommand = createDeleteCommand(parent, child, guidelineHandler);
		}
		return resultCommand;
	}

	private Command createDeleteCommand(Object parent, Object child, GuidelineHandler guidelineHandler) {
		return new DeleteCommand((ContainerObject)parent, (DesignerObject)child, guidelineHandler);
	}

	/**
	 * Uses equals on each remaining part's model and stops at the first match; an empty list gives
	 * false.
	 */
	private boolean isMatchBetweenChildAndModifiedSelection(DesignerObject child, List<DesignerEditorPart> modifiedEditPartsSelection) {
		for (DesignerEditorPart selectedEditPart : modifiedEditPartsSelection) {
			DesignerObject model = (DesignerObject) selectedEditPart.getModel();
			if (child.equals(model)){
				return true;	
			}
		}
		return false;
	}
}
