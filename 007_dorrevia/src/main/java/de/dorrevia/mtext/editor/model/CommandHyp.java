/*
 * Holds a hyphenation command whose stored value names a language; it adds no evaluated text and
 * writes back as ".HYP" followed by the value.
 */
package de.dorrevia.mtext.editor.model;

import java.util.Locale;

public class CommandHyp extends Command
{
	private final String mValue;

	public CommandHyp(AbstractDocumentPart parent, FontData font, String value)
	{
		super(parent, font, MTextCommand.HYP);
		mValue = value;
	}

	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position)
	{
		return new UndoInsertArithmeticCommand(true, position, getFont(),
			MTextCommand.HYP, null, mValue, null, isTemporary());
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
		return ".HYP " + mValue;
	}
	
	/**
	 * Return the locale for the language of this command.
	 * @return the locale
	 */
	public Locale getLocale()
	{
		// The locale is derived again from the raw value on each call rather than cached.
		return Constants.languageToLocale(mValue);
	}
}
