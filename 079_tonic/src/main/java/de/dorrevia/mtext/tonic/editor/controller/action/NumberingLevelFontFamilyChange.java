/*
 * Replaces the font family of one numbering level. createLevel copies the level chosen by number
 * from the stored definition and swaps in the new family, keeping all other properties.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

public class NumberingLevelFontFamilyChange extends NumberingStyleChange
{
	private final FontFamily mFontFamily;

	public NumberingLevelFontFamilyChange(final Levels definition, final int levelNumber, final FontFamily fontFamily)
	{
		super(definition, levelNumber);
		mFontFamily = fontFamily;
	}

	@Override
	protected Level createLevel()
	{
		// The level is looked up by its number in the definition given at construction, and the
		// copy keeps that number.
		Level original = getDefinition().getLevel(getLevelNumber());
		return new Level(getLevelNumber(), original.getDefinition(), original.getSeparator(), original.getTab(), original.getFirstLineIndent(),
				original.getIndent(), mFontFamily, original.getFontSize(), original.getFontStyle(), original.getTextColor());
	}
}
