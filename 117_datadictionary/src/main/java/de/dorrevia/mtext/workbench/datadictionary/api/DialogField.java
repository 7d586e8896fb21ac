package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.editor.model.DialogFieldType;

/**
 * Abstract base class for all dialog fields of a mText dictionary variable.
 */
public abstract class DialogField
{
	private Integer mLength;
	private String mLabel;

	public abstract DialogFieldType getType();
	
	/**
	 * The constructor and setters are package-private, so only classes in this package create
	 * fields or change label and length; subclasses may react to setLength, as DateFieldDialog
	 * does.
	 */
	DialogField(String label, Integer length)
	{
		mLabel = label;
		mLength = length;
	}
	
	/**
	 * Get the label.
	 *
	 * @return The label.
	 */
	public String getLabel()
	{
		return mLabel;
	}
	
	/**
	 * Set the label.
	 *
	 * @param label The new label.
	 */
	void setLabel(String label)
	{
		mLabel = label;
	}

	/**
	 * Get the length of the dialog field.
	 *
	 * @return The length.
	 */
	public Integer getLength()
	{
		return mLength;
	}

	/**
	 * Set the length.
	 *
	 * @param length The length of the dialog field.
	 */
	void setLength(Integer length)
	{
		mLength = length;
	}
	

}
