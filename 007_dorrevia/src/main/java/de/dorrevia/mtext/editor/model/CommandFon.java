/*
 * Represents a font-switch command: it parses a font number and an optional INLINE flag from its
 * parameter text, adds no evaluated text, and rebuilds its source through the stored font data.
 */
package de.dorrevia.mtext.editor.model;

public class CommandFon extends Command
{
	private final FontData mFont;
	private final int mFontNr;
	private final boolean mInline;

	public CommandFon(AbstractDocumentPart parent, FontData font, String parameters)
	{
		super(parent, font, MTextCommand.FON);
		mFont = font;
		// For "F3,INLINE" the text before the comma, "F3", drops its leading F and gives 3, and
		// the part after the comma must be exactly INLINE to set the flag; null or empty
		// parameters give font 0 without the flag.
		if (parameters != null && parameters.length() > 0)
		{
			int idx = parameters.indexOf(',');
			String fontNr;
			if (idx > -1)
			{
				fontNr = parameters.substring(0, idx);
				mInline = "INLINE".equals(parameters.substring(idx+1));
			}
			else
			{
				fontNr = parameters;
				mInline = false;
			}
			if (fontNr.charAt(0) == 'F')
			{
				mFontNr = Integer.parseInt(fontNr.substring(1));
			}
			else
			{
				mFontNr = Integer.parseInt(fontNr);
			}
		}
		else
		{
			mInline = false;
			mFontNr = 0;
		}
	}

	@Override
	protected void afterInsert()
	{
		// do nothing
	}

	@Override
	protected void beforeRemoval()
	{
		// do nothing
	}

	@Override
	public String toMTextString(String crlf)
	{
		return mFont.toMTextString(mFontNr, mInline);
	}

	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position)
	{
		// Parameters are rebuilt without the F prefix, so font 3 inline gives "3,INLINE", which
		// the constructor parses back to the same values.
		return new UndoInsertArithmeticCommand(true, position, mFont,
			MTextCommand.FON, null, Integer.toString(mFontNr) + (mInline ? ",INLINE" : ""), null, isTemporary());
	}

	@Override
	public String evaluate(VariableValues variables, String fullName)
	{
		return "";
	}

	/**
	 * Returns the font number of this command.
	 * @return the font number
	 */
	public int getFontNr()
	{
		return mFontNr;
	}

	@Override
	public boolean isNotifyOnPageChange()
	{
		return false;
	}

}
