package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

public class CommandInline extends Command
{
	private boolean mInvalid;

	private final ArrayList<String> mLines = new ArrayList<String>();
	
	public CommandInline(AbstractDocumentPart parent, FontData font,
		String optionalParam)
	{
		super(parent, font, MTextCommand.INLINE);
		// A null parameter starts with no lines. Further lines come only through appendLine.
		if (optionalParam != null)
		{
			mLines.add(optionalParam);
		}
		mInvalid = false;
	}

	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position)
	{
		// Undo receives the current lines as a new array.
		return new UndoInsertCommandInplace(true, position, getFont(),
			mLines.toArray(new String[mLines.size()]));
	}

	@Override
	public String evaluate(VariableValues variables, String fullName)
		throws FieldEvaluationException
	{
		return "";
	}

	@Override
	public boolean isNotifyOnPageChange()
	{
		return false;
	}

	@Override
	public String toMTextString(String crlf)
	{
		// lines are joined with the given line separator
		StringBuffer result = new StringBuffer();
		// For example, lines "A" and "B" with crlf "\r\n" give "A\r\nB". With no lines the result
		// is an empty string.
		for (int i = 0; i < mLines.size(); i++)
		{
			if (i > 0)
			{
				result.append(crlf);
			}
			result.append(mLines.get(i));
		}
		return result.toString();
	}

	void appendLine(String commandLine)
	{
		mLines.add(commandLine);
	}

	/**
	 * Returns whether this command is marked as invalid.
	 * @return <code>true</code> if invalid, <code>false</code> otherwise
	 */
	public boolean isInvalid()
	{
		return mInvalid;
	}

	/**
	 * Marks this command as invalid or valid.
	 * @param invalid <code>true</code> if invalid
	 */
	public void setInvalid(boolean invalid)
	{
		mInvalid = invalid;
	}
}
