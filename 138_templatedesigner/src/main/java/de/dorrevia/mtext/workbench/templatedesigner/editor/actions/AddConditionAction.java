package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.dialogs.ConditionDialog;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionElementObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionObject;

import org.eclipse.jface.dialogs.Dialog;

/**
 * Defines a add condition action.
 *
 */
public class AddConditionAction extends AbstractAction {
	/** The condition to work on. */
	ConditionObject mCondition;

	@Override
	public void run() {
		final ConditionDialog dlg = new ConditionDialog(getShell());
		dlg.setTitle(Messages.getString("TitleConditionAdd")); //$NON-NLS-1$
		// mCondition must be set before run, or this line throws.
		dlg.load(null, mCondition.getElement(), getEditedFile());
		if (dlg.open() == Dialog.OK) {
			// Created only after OK, so a cancelled dialog changes nothing.
			final ConditionElementObject el = new ConditionElementObject(mCondition);
			// Added to the condition before save fills in the element's values.
			mCondition.getConditionElements().add(el); 
			dlg.save(el);
			notifyActionExecuted(el, IContentActionListener.DesignerObjectChangeType.ADD);
		}
	}

	/**
	 * Sets the condition to work on.
	 * @param condition The condition to work on.
	 */
	public void setCondition(ConditionObject condition) {
		this.mCondition = condition;
	}
}
