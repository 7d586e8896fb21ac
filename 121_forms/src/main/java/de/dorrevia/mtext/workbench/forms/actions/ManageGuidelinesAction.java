/*
 * A plain JFace action that opens the guideline management of the given forms editor when run,
 * with its label and tooltip taken from the Messages bundle and its id fixed to ACTION_ID.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;

import org.eclipse.jface.action.Action;

/**
 * <code>ManageGuidelinesAction</code>.
 * 
 */
public class ManageGuidelinesAction extends Action {

	// action id
	public static final String ACTION_ID = "ManageGuidelinesAction"; //$NON-NLS-1$

	private FormsDesignerGraphicalEditor mFormsDesignerGraphicalEditor;

	/**
	 * Constructor.
	 * 
	 * @param formsDesignerGraphicalEditor
	 */
	public ManageGuidelinesAction(FormsDesignerGraphicalEditor formsDesignerGraphicalEditor) {
		super(Messages.getString("ManageGuidelines.Label")); //$NON-NLS-1$
		mFormsDesignerGraphicalEditor = formsDesignerGraphicalEditor;
		setToolTipText(Messages.getString("ManageGuidelines.ToolTip")); //$NON-NLS-1$
		setId(ACTION_ID);
	}

	/**
	 * The editor passed to the constructor must not be null, since run calls it without a check.
	 */
	public void run() {
		//call manage dialog
		mFormsDesignerGraphicalEditor.manageGuidelines();
	}
}
