/*
 * Replaces the font size of one numbering level. createLevel copies the level chosen by number
 * from the stored definition and swaps in the new size, keeping all other properties.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

public class NumberingLevelFontSizeChange extends NumberingStyleChange
{
	private final FontSize mFontSize;

	public NumberingLevelFontSizeChange(final Levels definition, final int levelNumber, final FontSize fontSize)
	{
		super(definition, levelNumber);
		mFontSize = fontSize;
	}

	@Override
	protected Level createLevel()
	{
		// Only the font size differs from the original; separator, tab, indents, family, style and
		// colour are carried over.
		Level original = getDefinition().getLevel(getLevelNumber());
		return new Level(getLevelNumber(), original.getDefinition(), original.getSeparator(), original.getTab(), original.getFirstLineIndent(),
				original.getIndent(), original.getFontFamily(), mFontSize, original.getFontStyle(), original.getTextColor());
	}
}
