package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;

/**
 * The action which steps down to the next page in the paged
 * layout.
 * 
 *
 */
public class PageDownAction extends PageUpDownAction {

	/**
	 * @param editor
	 */
	public PageDownAction(FormsDesignerGraphicalEditor editor) {
		super(editor);
	}

	@Override
	String getActionId() {
		// Must match the PAGE_DOWN retarget id so the menu entry and key binding reach this
		// handler.
		return FormsActionsFactory.PAGE_DOWN.getId();
	}

	@Override
	String getResourceId() {
		return "PAGE_DOWN"; //$NON-NLS-1$
	}
	
	@Override
	protected FormsDesignerGraphicalEditor.IModelRequestListener.ChangePageDirection getDirection() {
		// Used both to compute enablement and to perform the page change.
		return FormsDesignerGraphicalEditor.IModelRequestListener.ChangePageDirection.DOWN;
	}
}
