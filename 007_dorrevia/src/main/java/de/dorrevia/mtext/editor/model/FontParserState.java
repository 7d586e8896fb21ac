package de.dorrevia.mtext.editor.model;

import java.util.SortedSet;

/**
 * Receives the font changes and inline elements found while the inline font and markup tags of
 * a text line are parsed.
 */
public interface FontParserState extends SpecialCharsParserState, InlineStyleParserState
{
	/** Inserts a hyperlink; null ends the current one. */
	public void insertHyperlink(String link);

	/** Adds an inline tab at the given position. */
	public void addInlineTab(int tabPos, StringBuffer text, SortedSet paragraphInlineTabs, SortedSet lineInlineTabs);

	/** Sets the current font to the defined font with the given number. */
	public void setCurrentFont(int fontNr, FontData definedFont);

	/** Returns the current font. */
	public FontData getCurrentFont();

	/** Returns the defined font with the given number. */
	public FontData getDefinedFont(int fontNr);

	/** Sets whether the font is reset at the end of the current word. */
	public void setWordEndResetFont(boolean useFont);

	/** Adds and removes style attributes of the current font. */
	public void modifyCurrentFont(int addStyle, int removeStyle);

	/** Sets the style attributes that are cleared at the end of the current word. */
	public void setWordEndClearAttr(int style);

	/** Sets the style attributes that are cleared after the next letter. */
	public void setLetterEndClearAttr(int style);

	/** Resolves the variables in the given text. */
	public String resolveVariables(String line);

	/** Inserts an inline image. */
	public void insertInlineImage(InlineImageProperties props);

	/** Inserts a named bookmark. */
	public void insertNamedBookmark(String name);

	/** Inserts a reference to the note with the given id. */
	public void insertNoteReference(String noteRefId);

	/** Inserts a mark that turns off case correction. */
	public void insertNoCaseCorrection();

}
