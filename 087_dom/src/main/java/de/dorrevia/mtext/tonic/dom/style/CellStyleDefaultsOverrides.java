/*
 * Builds the cell-specific default property values that CellStyle registers in its static block:
 * padding, and a border on all four sides.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Map;

public class CellStyleDefaultsOverrides implements DefaultsOverridesProvider {

    @Override
    public PropertyValues createDefaultsOverrides() {
        // A new PropertyValues object on every call, so a caller can change the result without
        // affecting later calls.
        PropertyValues result = new PropertyValues();

        // Create a standard size for all inner indents: 0.3 cm left and right, 0.1 cm top and bottom
        Indents indents = new DefaultIndents(
                UnitValue.valueOf(0.3, UnitValue.Unit.CM),
                UnitValue.valueOf(0.1, UnitValue.Unit.CM),
                UnitValue.valueOf(0.3, UnitValue.Unit.CM),
                UnitValue.valueOf(0.1, UnitValue.Unit.CM)
        );
        // The constructor order is left, top, right, bottom, so 0.3 cm goes to the sides and 0.1
        // cm to top and bottom.
        result.put(BackgroundBorderProperties.PADDING, indents);

        // Create a standard 0.5-pt solid border in the default color on all four sides
        LineStyle line = new LineStyle(
                UnitValue.valueOf(500.0, UnitValue.Unit.MPT),
                LineType.SOLID, LineStyle.DEFAULT_COLOR
        );
        // One LineStyle instance is shared by all four sides.
        result.put(BackgroundBorderProperties.BORDER, new DefaultBorders(line, line, line, line));

        return result;
    }

    /**
     * Marks these indents as a built-in default by implementing IsDefaultValue.
     */
    private static class DefaultIndents extends Indents implements IsDefaultValue {
        public DefaultIndents(UnitValue left, UnitValue top, UnitValue right, UnitValue bottom) {
            super(left, top, right, bottom);
        }

        @Override
        public Indents resolve(Map<String, AbstractConstant> constants) throws SerializationException {
            // The values are literal, so there are no constants to substitute and the constants
            // map is ignored.
            return this;
        }
    }

    private static class DefaultBorders extends Borders implements IsDefaultValue {
        public DefaultBorders(LineStyle left, LineStyle top, LineStyle right, LineStyle bottom) {
            super(left, top, right, bottom);
        }

        @Override
        public Borders resolve(Map<String, AbstractConstant> constants) throws SerializationException {
            // Same as DefaultIndents.resolve: the border holds no constant references to replace.
            return this;
        }
    }
}
