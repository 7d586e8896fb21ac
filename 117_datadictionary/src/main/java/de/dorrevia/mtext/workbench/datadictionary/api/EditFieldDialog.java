/*
 * Describes a plain edit field dialog that adds nothing to DialogField beyond reporting the
 * EDITFIELD type.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.editor.model.DialogFieldType;

public class EditFieldDialog extends DialogField
{
	public EditFieldDialog(String label, Integer length)
	{
		super(label, length);
	}

	public EditFieldDialog()
	{
		this("", VariableFactory.DEFAULT_EDIT_FIELD_LENGTH);
	}

	public DialogFieldType getType()
	{
		return DialogFieldType.EDITFIELD;
	}
}
