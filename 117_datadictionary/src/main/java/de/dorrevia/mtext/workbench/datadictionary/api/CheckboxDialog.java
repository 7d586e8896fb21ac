/*
 * Describes a checkbox dialog field for a dictionary variable, holding the strings that stand for
 * the checked and unchecked states next to the label and length kept by DialogField.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.editor.model.DialogFieldType;

public class CheckboxDialog extends DialogField
{
	private String mValueTrue;
	private String mValueFalse;

	public CheckboxDialog(String label, String vTrue, String vFalse, Integer length)
	{
		super(label, length);
		
		mValueTrue = vTrue;
		mValueFalse = vFalse;
	}
	
	public CheckboxDialog()
	{
		// The no-argument form uses empty strings for the label and both states, with the
		// factory's default edit field length.
		this("", "", "", VariableFactory.DEFAULT_EDIT_FIELD_LENGTH);
	}
	
	public String getTrueValue()
	{
		return mValueTrue;
	}
	
	public String getFalseValue()
	{
		return mValueFalse;
	}
	
	public void setTrueValue(String trueVal)
	{
		mValueTrue = trueVal;
	}
	
	public void setFalseValue(String falseVal)
	{
		mValueFalse = falseVal;
	}
	
	public DialogFieldType getType()
	{
		return DialogFieldType.CHECKBOX;
	}
}
