/*
 * Applies or reverts a size or checked-state change on a check box field, picking the property by
 * matching the property id against fixed strings.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.CheckBoxObject;

public class CheckBoxCommand extends AbstractFormFieldCommand {

	public CheckBoxCommand(AbstractFormFieldObject model, Object newValue, Object propertyId) {
		super(model, newValue, propertyId);
	}

	@Override
	public void undo() {
		CheckBoxObject model = (CheckBoxObject)mModel;
		if ("SIZE_PROPERTY".equals(mPropertyId)) {
			model.setSize((UnitValue) mOldValue);
		}
		else if ("CHECKED_PROPERTY".equals(mPropertyId)) {
			model.setChecked((String)mOldValue);
		}
	}

	@Override
	public void redo() {
		CheckBoxObject model = (CheckBoxObject)mModel;
		if ("SIZE_PROPERTY".equals(mPropertyId)) {
			mOldValue = model.getSize();
			model.setSize((UnitValue) mNewValue);
		}
		else if ("CHECKED_PROPERTY".equals(mPropertyId)) {
			mOldValue = model.getChecked();
			model.setChecked((String)mNewValue);
		}
	}
}
