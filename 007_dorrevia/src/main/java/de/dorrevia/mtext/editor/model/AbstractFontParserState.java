/*
 * Gives every FontParserState callback an empty body, so a subclass overrides only the parser
 * events it needs and the rest are ignored; only resolveVariables returns a value.
 */
package de.dorrevia.mtext.editor.model;

import java.util.SortedSet;

public abstract class AbstractFontParserState implements FontParserState
{

	@Override
	public void insertHyperlink(String link)
	{
	}

	/**
	 * Leaves the text buffer and both tab sets untouched, so inline tabs are dropped unless a
	 * subclass overrides this.
	 */
	@Override
	public void addInlineTab(int tabPos, StringBuffer text,
	        SortedSet paragraphInlineTabs, SortedSet lineInlineTabs)
	{
	}

	@Override
	public void setCurrentFont(int fontNr, FontData definedFont)
	{
	}

	@Override
	public void setWordEndResetFont(boolean useFont)
	{
	}

	@Override
	public void modifyCurrentFont(int addStyle, int removeStyle)
	{
	}

	@Override
	public void setWordEndClearAttr(int font_style_bold)
	{
	}

	@Override
	public void setLetterEndClearAttr(int font_style_bold)
	{
	}

	@Override
	public void insertSpecialChar(char c)
	{
	}

	/**
	 * Returns the line unchanged, so no variables are substituted unless a subclass overrides
	 * this.
	 */
	@Override
	public String resolveVariables(String line)
	{
		return line;
	}

	@Override
	public void changeStyle(String style)
    {
    }

	@Override
	public void insertInlineImage(InlineImageProperties props)
	{
	}

	@Override
	public void insertNamedBookmark(String name)
	{
	}

	@Override
	public void insertNoteReference(String noteRefId)
	{
	}

	@Override
	public void insertNoCaseCorrection()
	{
	}

}
