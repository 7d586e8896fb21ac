/*
 * Describes a radio group dialog field, an item source with a height, that reports the RADIOGROUP
 * type.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.editor.model.DialogFieldType;

public class RadioGroupDialog extends HeightDialog
{
	public RadioGroupDialog(String label, Integer length, Integer height)
	{
		super(label, length, height);
	}
	
	public RadioGroupDialog()
	{
		// Defaults to an empty label with the factory's edit field length and radio group height.
		this("", VariableFactory.DEFAULT_EDIT_FIELD_LENGTH, VariableFactory.DEFAULT_RADIO_HEIGHT);
	}
	
	public DialogFieldType getType()
	{
		return DialogFieldType.RADIOGROUP;
	}
}
