/*
 * Describes a memo field dialog, adding a line count to the label, length, height, item list and
 * database name it inherits.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.editor.model.DialogFieldType;

public class MemoFieldDialog extends HeightDialog
{
	private Integer mLineCount;

	/**
	 * The line count comes before length and height here, unlike the parameter order of the other
	 * height dialogs.
	 */
	public MemoFieldDialog(String label,Integer lineCount, Integer length, Integer height)
	{
		super(label, length, height);
		
		mLineCount = lineCount;
	}

	public MemoFieldDialog()
	{
		this("", Integer.valueOf(0), VariableFactory.DEFAULT_EDIT_FIELD_LENGTH,
				VariableFactory.DEFAULT_MEMO_HEIGHT);
	}

	public void setLineCount(Integer lineCount)
	{
		mLineCount = lineCount;
	}
	
	public Integer getLineCount()
	{
		return mLineCount;
	}
	
	public DialogFieldType getType()
	{
		return DialogFieldType.MEMOFIELD;
	}
}
