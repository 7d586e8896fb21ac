/*
 * Builds a new numbering levels definition in which every level's indent moves by one centimetre,
 * either up or down, and returns it as the value of the levels property. For a decrease,
 * evaluateStyle first makes sure level 1 has an indent of at least one centimetre, and otherwise
 * reports no change. It then copies each level through createLevel, which keeps every attribute
 * except the indent, and that indent comes from getUnitValueChange.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

public class NumberingIndentsChange extends AbstractStyleChange<Levels, NumberingPropertyGroup> {
    private static final int INDENT_SHIFT_CM = 1;

    private final Levels mDefinition;
    private final boolean mIncrease;

    public NumberingIndentsChange(Levels definition, Boolean increase) {
        super(NumberingProperties.LEVELS);
        mDefinition = definition;
        // A null flag counts as an increase.
        mIncrease = increase == null ? true : increase;
    }

    @Override
    public PropertyValues evaluateStyle() {
        // Only level 1 decides whether a decrease is allowed. With level 1 at 0.5 cm nothing
        // changes; with level 1 at 1.0 cm the decrease goes ahead, and any other level below 1 cm
        // is clamped to 0 by getUnitValueChange.
        if (!mIncrease) {
            Level first = mDefinition.getLevel(1);
            UnitValue indent = first.getIndent();
            if (indent == null) {
                return PropertyValues.NO_CHANGE;
            } else if (indent.getValue(UnitValue.Unit.CM) >= INDENT_SHIFT_CM) {
                // possible, do nothing
            } else {
                return PropertyValues.NO_CHANGE;
            }
        }

        Levels newDefinition = new Levels();
        for (Level level : mDefinition.getLevels()) {
            newDefinition.addLevel(createLevel(level));
        }

        return createPropertyValue(newDefinition);
    }

    protected Level createLevel(Level original) {
        UnitValue indent = getUnitValueChange(original.getIndent());

        return new Level(original.getNumber(), original.getDefinition(), original.getSeparator(), original.getTab(),
                original.getFirstLineIndent(), indent, original.getFontFamily(), original.getFontSize(),
                original.getFontStyle(), original.getTextColor());
    }

    /**
     * A missing indent becomes 1 cm on increase or 0 cm on decrease. Otherwise the value is taken
     * in cm, shifted and floored at zero, so 2.5 cm decreased gives 1.5 cm and 0.4 cm decreased
     * gives 0 cm.
     */
    private UnitValue getUnitValueChange(UnitValue original) {
        if (original == null) {
            return UnitValue.valueOf(mIncrease ? INDENT_SHIFT_CM : 0, UnitValue.Unit.CM);
        } else {
            double value = original.getValue(UnitValue.Unit.CM);
            value = Math.max(0, mIncrease ? (value + INDENT_SHIFT_CM) : (value - INDENT_SHIFT_CM));
            return UnitValue.valueOf(value, UnitValue.Unit.CM);
        }
    }
}
