/*
 * Adds the previous level's pattern to the front of a numbering level's pattern, or strips it out.
 * evaluateStyle lets the base class proceed only for levels of type NUMBERING and returns
 * NO_CHANGE for all others. createLevel then combines the two pattern texts and compiles the
 * result into a new text definition.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;

public class NumberingLevelPatternStyleChange extends NumberingStyleChange
{
	private final boolean mIncludePrev;

	public NumberingLevelPatternStyleChange(final Levels definition, final int levelNumber, final boolean includePrev)
	{
		super(definition, levelNumber);
		mIncludePrev = includePrev;
	}

	@Override
	public PropertyValues evaluateStyle()
	{
		Level level = getDefinition().getLevel(getLevelNumber());
		// createLevel casts the definition to TextDefinition, and only NUMBERING levels reach it.
		if (level.getDefinition().getNumberingType() == NumberingType.NUMBERING)
		{
			return super.evaluateStyle();
		}
		else
		{
			// indicate that no change should be performed
			return PropertyValues.NO_CHANGE;
		}
	}

	@Override
	protected Level createLevel()
	{
		int levelNumber = getLevelNumber();
		Levels levels = getDefinition();

		Level level = levels.getLevel(levelNumber);
		TextDefinition levelDef = (TextDefinition)level.getDefinition();

		// The previous level is looked up by number minus one.
		Level prevLevel = levels.getLevel(levelNumber - 1);
		LevelDefinition prevLevelDef = prevLevel.getDefinition();

		String pattern = levelDef.getPattern().toString();
		String newPattern;
		// When the previous level has no text definition or no pattern, the current pattern is
		// kept.
		if (prevLevelDef instanceof TextDefinition)
		{
			NumberingPattern prevPattern = ((TextDefinition)prevLevelDef).getPattern();

			if (prevPattern == null)
			{
				newPattern = pattern;
			}
			else if (mIncludePrev)
			{
				// With pattern texts "%1." and "%2.", including gives "%1.%2.".
				newPattern = prevPattern + pattern;
			}
			else
			{
				// Excluding removes every occurrence of the previous text, so "%1.%2." becomes
				// "%2.". A pattern that lacks the text stays as it is.
				newPattern = pattern.replace(prevPattern.toString(), "");
			}
		}
		else
		{
			newPattern = pattern;
		}
		
		// Only the pattern changes; format, start and restart values are carried over.
		TextDefinition definition = new TextDefinition(NumberingPattern.compile(newPattern), levelDef.getFormat(), levelDef.getStartValue(), levelDef.getRestartValue());
		return new Level(levelNumber, definition, level.getSeparator(), level.getTab(), level.getFirstLineIndent(), level.getIndent(),
				level.getFontFamily(), level.getFontSize(), level.getFontStyle(), level.getTextColor());
	}

}
