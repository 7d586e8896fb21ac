/*
 * Replaces the text colour of one numbering level. createLevel copies the level chosen by number
 * from the stored definition and swaps in the new colour, keeping all other properties.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

public class NumberingLevelTextColorChange extends NumberingStyleChange
{
	private final Color mColor;

	public NumberingLevelTextColorChange(final Levels definition, final int levelNumber, final Color color)
	{
		super(definition, levelNumber);
		mColor = color;
	}

	@Override
	protected Level createLevel()
	{
		// Only the colour differs from the original; definition, tab, indents and font settings
		// are carried over.
		Level original = getDefinition().getLevel(getLevelNumber());
		return new Level(getLevelNumber(), original.getDefinition(), original.getSeparator(), original.getTab(), original.getFirstLineIndent(),
				original.getIndent(), original.getFontFamily(), original.getFontSize(), original.getFontStyle(), mColor);
	}
}
