/*
 * Changes the kind of numbering used by one level, according to the parameter's type. A
 * BulletSymbol gives a symbol definition, a NumberingFormat gives a text definition with a pattern
 * built from the level number, and NumberingType.IMAGE gives an image definition with an empty
 * URI. Any other parameter throws. All other level properties are copied from the original.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;

public class NumberingLevelSymbolStyleChange extends NumberingStyleChange
{
	private final Object mParameter;

	public NumberingLevelSymbolStyleChange(final Levels definition, final int levelNumber, final Object parameter)
	{
		super(definition, levelNumber);

		mParameter = parameter;
	}

	@Override
	protected Level createLevel()
	{
		Level original = getDefinition().getLevel(getLevelNumber());

		LevelDefinition newDef;

		// The parameter's runtime type chooses the new definition.
		if (mParameter instanceof BulletSymbol)
		{
			newDef = new SymbolDefinition((BulletSymbol)mParameter);
		}
		else if (mParameter instanceof NumberingFormat)
		{
			NumberingFormat nf = (NumberingFormat)mParameter;
			NumberingPattern pattern;

			switch (nf)
			{
				case ARABIC_NUMERALS:
				case ROMAN_NUMERALS:
				case ROMAN_NUMERALS_LOWER:
					// For level 2 the pattern text is "%2.".
					pattern = NumberingPattern.compile("%" + getLevelNumber() + ".");
					break;
				case LATIN_ALPHABET_LOWER:
				case LATIN_ALPHABET_UPPER:
					// Letter formats use a closing parenthesis, so level 2 gives "%2)".
					pattern = NumberingPattern.compile("%" + getLevelNumber() + ")");
					break;
				default:
					// Other formats get the bare reference, "%2" for level 2.
					pattern = NumberingPattern.compile("%" + getLevelNumber());
					break;
			}
			// Start and restart values are passed as null rather than taken from the old
			// definition.
			newDef = new TextDefinition(pattern, nf, null, null);
		}
		else if (mParameter == NumberingType.IMAGE)
		{
			// The image definition starts with an empty URI.
			newDef = new ImageDefinition("");
		}
		else
		{
			throw new IllegalArgumentException("Unknown parameter: " + mParameter);
		}
		return new Level(getLevelNumber(), newDef, original.getSeparator(), original.getTab(), original.getFirstLineIndent(), original.getIndent(),
				original.getFontFamily(), original.getFontSize(), original.getFontStyle(), original.getTextColor());
	}
}
