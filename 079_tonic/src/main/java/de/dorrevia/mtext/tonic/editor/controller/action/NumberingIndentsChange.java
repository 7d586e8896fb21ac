/*
 * Shifts the indents of every numbering level by one centimetre, either up or down, and returns
 * them as a new LEVELS value. evaluateStyle first checks whether a decrease is allowed, then
 * rebuilds each level through createLevel. createLevel keeps every property except the indent,
 * which getUnitValueChange computes in centimetres and clamps at zero.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

/**
 * Supports incrementing and decrementing the indents of all levels of the PAR-Numbering property.
 */
public class NumberingIndentsChange extends AbstractStyleChange<Levels, NumberingPropertyGroup>
{
	private final Levels mDefinition;
	private final boolean mIncrease;

	/**
	 * The step applied to every level, in centimetres.
	 */
	private static final int INDENT_SHIFT_CM = 1;

	/**
	 * Construct.
	 * @param definition The numbering levels to change
	 * @param increase Whether to increase or decrease the indent.
	 */
	
	public NumberingIndentsChange(final Levels definition, final Boolean increase)
	{
		super(NumberingProperties.LEVELS);
		mDefinition = definition;
		// A null flag counts as an increase.
		mIncrease = increase == null ? true : increase;
	}

	@Override
	public PropertyValues evaluateStyle()
	{
		// No decrease once the indent of the first level is below one shift step
		if (!mIncrease)
		{
			Level first = mDefinition.getLevel(1);
			UnitValue indent = first.getIndent();
			// Only the level numbered 1 is checked. With a first-level indent of 0.5 cm a decrease
			// is refused as a whole, even when deeper levels are indented further.
			if (indent == null || indent.getValue(Unit.CM) < INDENT_SHIFT_CM)
			{
				return PropertyValues.NO_CHANGE;
			}
		}

		// A fresh Levels is built so the original definition is left untouched.
		Levels newDefinition = new Levels();
		for (Level level : mDefinition.getLevels())
		{
			newDefinition.addLevel(createLevel(level));
		}
		return createPropertyValue(newDefinition);
	}

	protected Level createLevel(final Level original)
	{
		UnitValue indent = getUnitValueChange(original.getIndent());

		return new Level(original.getNumber(), original.getDefinition(), original.getSeparator(), original.getTab(), original.getFirstLineIndent(),
				indent, original.getFontFamily(), original.getFontSize(), original.getFontStyle(), original.getTextColor());
	}
	
	private UnitValue getUnitValueChange(final UnitValue original)
	{
		if (original == null)
		{
			// A missing indent becomes 1 cm on an increase and 0 cm on a decrease.
			return UnitValue.valueOf(mIncrease ? INDENT_SHIFT_CM : 0, Unit.CM);
		}

		double value = original.getValue(Unit.CM);
		// A value of 2.5 cm becomes 3.5 cm on an increase. A deeper level at 0.4 cm drops to
		// max(0, -0.6) = 0 cm on a decrease.
		value = Math.max(0, mIncrease ? value + INDENT_SHIFT_CM : value - INDENT_SHIFT_CM);
		return UnitValue.valueOf(value, Unit.CM);
	}

}
