/*
 * Base for numbering edits that rebuild the LEVELS property. evaluateStyle copies every level of
 * the stored definition into a new Levels, appends the one level that the subclass's createLevel
 * supplies, and wraps the result with createPropertyValue. The stored definition itself is left as
 * it was.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

public abstract class NumberingStyleChange extends AbstractStyleChange<Levels, NumberingPropertyGroup>
{
	private final Levels mDefinition;
	private final int mLevelNumber;
	
	public NumberingStyleChange(Levels definition, int levelNumber)
	{
		super(NumberingProperties.LEVELS);
		
		mDefinition = definition;
		mLevelNumber = levelNumber;
	}

	@Override
	public PropertyValues evaluateStyle()
	{
		Levels newDefinition = new Levels();
		
		// copy old levels
		for (Level level : mDefinition.getLevels())
			newDefinition.addLevel(level);
		
		newDefinition.addLevel(createLevel());

		return createPropertyValue(newDefinition);
	}

	protected Levels getDefinition()
	{
		return mDefinition;
	}

	protected int getLevelNumber()
	{
		return mLevelNumber;
	}

	
	/**
	 * Called once per evaluateStyle, after all old levels are copied; getDefinition and
	 * getLevelNumber give it its inputs.
	 */
	protected abstract Level createLevel();
}
