/*
 * Describes a listbox dialog field, an item source with a height, that reports the LISTBOX type.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.editor.model.DialogFieldType;

public class ListboxDialog extends HeightDialog
{
	public ListboxDialog(String label, Integer length, Integer height)
	{
		super(label, length, height);
	}
	
	public ListboxDialog()
	{
		// Defaults to an empty label with the factory's edit field length and listbox height.
		this("", VariableFactory.DEFAULT_EDIT_FIELD_LENGTH, VariableFactory.DEFAULT_LISTBOX_HEIGHT);
	}
	
	public DialogFieldType getType()
	{
		return DialogFieldType.LISTBOX;
	}

}
