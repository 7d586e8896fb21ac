package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;

/**
 * The actions which steps up to the next page in the paged
 * layout.
 * 
 *
 */
public class PageUpAction extends PageUpDownAction {

	/**
	 * Constructor
	 * 
	 * @param editor
	 */
	public PageUpAction(FormsDesignerGraphicalEditor editor) {
		super(editor);
	}

	@Override
	String getActionId() {
		// Must match the PAGE_UP retarget id so the menu entry and key binding reach this handler.
		return FormsActionsFactory.PAGE_UP.getId();
	}

	@Override
	String getResourceId() {
		return "PAGE_UP"; //$NON-NLS-1$
	}
	
	@Override
	protected FormsDesignerGraphicalEditor.IModelRequestListener.ChangePageDirection getDirection() {
		// Used both to compute enablement and to perform the page change.
		return FormsDesignerGraphicalEditor.IModelRequestListener.ChangePageDirection.UP;
	}
}
