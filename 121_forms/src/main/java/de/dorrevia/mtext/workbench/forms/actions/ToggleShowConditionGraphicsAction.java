/*
 * A checkable action that flips the graphical editor's show-all-conditional flag and keeps its
 * check mark equal to the flag the editor reports.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;

import org.eclipse.jface.action.Action;

public class ToggleShowConditionGraphicsAction extends Action {
	
	private final FormsDesignerGraphicalEditor mFormsDesignerGraphicalEditor;

	public static final String ACTION_ID = "ToggleShowAllConditionalAction";

	/**
	 * Instantiates the action
	 * 
	 */
	public ToggleShowConditionGraphicsAction(FormsDesignerGraphicalEditor formsDesignerGraphicalEditor) {
		super(Messages.getString("ToggleShowAllConditionalAction.Caption"));
		setId(ACTION_ID);
		mFormsDesignerGraphicalEditor = formsDesignerGraphicalEditor;
		updateState();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	@Override
	public void run() {
		// Reads the flag and writes its negation. It then reads the flag again through
		// updateState, so the check mark shows what the editor actually holds.
		boolean showAllConditional = mFormsDesignerGraphicalEditor.showAllConditional();
		mFormsDesignerGraphicalEditor.setShowAllConditional(!showAllConditional);
		updateState();
	}

	private void updateState() {
		// With no editor, the checked state keeps the default of Action.
		if (mFormsDesignerGraphicalEditor != null) {
			boolean showAllConditional = mFormsDesignerGraphicalEditor.showAllConditional();
			setChecked(showAllConditional);
		}
	}
}
