/*
 * Points an image numbering level at a new image URI. evaluateStyle lets the base class proceed
 * only when the selected level already has the IMAGE numbering type, and reports NO_CHANGE
 * otherwise. createLevel then rebuilds the level with a new image definition.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;

public class NumberingLevelImageStyleChange extends NumberingStyleChange
{
	private final String mUri;

	public NumberingLevelImageStyleChange(final Levels definition, final int levelNumber, final String uri)
	{
		super(definition, levelNumber);
		mUri = uri;
	}

	@Override
	public PropertyValues evaluateStyle()
	{
		Level level = getDefinition().getLevel(getLevelNumber());
		// Levels of other numbering types are left alone rather than turned into images.
		if (level.getDefinition().getNumberingType() == NumberingType.IMAGE)
		{
			return super.evaluateStyle();
		}
		else
		{
			return PropertyValues.NO_CHANGE;
		}
	}

	@Override
	protected Level createLevel()
	{
		Level original = getDefinition().getLevel(getLevelNumber());
		// The definition is replaced with a new ImageDefinition for the stored URI; every other
		// property is copied from the original.
		return new Level(getLevelNumber(), new ImageDefinition(mUri), original.getSeparator(), original.getTab(), original.getFirstLineIndent(),
				original.getIndent(), original.getFontFamily(), original.getFontSize(), original.getFontStyle(), original.getTextColor());
	}
}
