/*
 * Describes a combobox dialog field whose item list and database name come from ItemSource, adding
 * a drop-down size and an editable flag, both kept as nullable wrapper objects.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.editor.model.DialogFieldType;

public class ComboboxDialog extends ItemSource
{
	private Integer mDropSize;
	private Boolean mEditable;

	public ComboboxDialog(String label, Integer dropSize, Boolean editable, Integer length)
	{
		super(label, length);
		
		mDropSize = dropSize;
		mEditable = editable;
	}
	
	public ComboboxDialog()
	{
		// Defaults are an empty label, drop size 0, not editable and the factory's default edit
		// field length.
		this("", Integer.valueOf(0), Boolean.FALSE, VariableFactory.DEFAULT_EDIT_FIELD_LENGTH);
	}
	
	public Integer getDropSize()
	{
		return mDropSize;
	}
	
	public Boolean getEditable()
	{
		return mEditable;
	}
	
	public void setDropSize(Integer drSize)
	{
		mDropSize = drSize;
	}
	
	public void setEditable(Boolean edit)
	{
		mEditable = edit;
	}
	
	public boolean isEditable()
	{
		// Unlike getEditable, which can return null, a null flag reads here as false.
		return mEditable == null ? false : mEditable.booleanValue();
	}
	
	public DialogFieldType getType()
	{
		return DialogFieldType.COMBOBOX;
	}
}
