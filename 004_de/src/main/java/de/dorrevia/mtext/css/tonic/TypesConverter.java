package de.dorrevia.mtext.css.tonic;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * Converts tonic types into Css value formats.
 */
public class TypesConverter {
    /**
     * Converts a color into its HTML specification.
     *
     * @param color the color to convert
     * @return the HTML color as rgba value
     */
    public static String convert(Color color) {
        // 25 is only the initial capacity; longer output grows the buffer.
        StringBuilder sb = new StringBuilder(25);
        // Alpha is scaled from 0..255 to the 0..1 range CSS expects: 255 gives 1.0 and 0 gives
        // 0.0. The colour channels are appended unchanged.
        sb.append("rgba(")
                .append(color.getR()).append(", ")
                .append(color.getG()).append(", ")
                .append(color.getB()).append(", ")
                .append(((float) color.getAlpha()) / 255)
                .append(")");
        return sb.toString();
    }

    /**
     * Converts a unit value into its CSS specification.
     *
     * @param value the value to convert (may be null)
     * @return the CSS value in pt
     */
    public static String convert(UnitValue value) {
        // A null value is treated as zero points.
        if (value == null)
            return "0.0pt";

        // The output is always in points, whatever unit the value was created with.
        return value.getValue(UnitValue.Unit.PT) + "pt";
    }

    /**
     * Converts a line type into its CSS specification.
     *
     * @param value the value to convert
     * @return the line type in CSS
     */
    public static String convert(LineType value) {
        // Only these five constants map directly to CSS border style names; any other LineType
        // falls back to solid.
        switch (value) {
            case NONE:
            case DASHED:
            case DOTTED:
            case SOLID:
            case DOUBLE:
                return value.name().toLowerCase();
        }

        // in all other cases we return a solid line here
        return "solid";
    }

    /**
     * Converts a line style into its CSS specification.
     *
     * @param value the value to convert (may be null)
     * @return the line style in CSS
     */
    public static String convert(LineStyle value) {
        // special handling for missing underline or no line
        if (value == null || value.getStyle() == LineType.NONE)
            return "none";

        // prepare style
        return convert(value.getWidth()) + " " +
                convert(value.getStyle()) + " " +
                convert(value.getColor());
    }

    /**
     * Converts an alignment into its CSS specification.
     *
     * @param value the value to convert
     * @return the align in CSS
     */
    public static String convert(Align value) {
        // CSS uses "justify", not "justified"; every other constant is lowercased by name, so LEFT
        // becomes "left".
        return value != Align.JUSTIFIED ? value.name().toLowerCase() : "justify";
    }

    /**
     * Converts an indent into its CSS specification.
     *
     * @param value the value to convert (may be null)
     * @return the indent in CSS (values are in pt!)
     */
    public static String convert(Indents value) {
        // For null, a single "0.0pt" is returned, which the CSS shorthand applies to all four
        // sides.
        if (value == null) return convert((UnitValue) null);
        // CSS shorthand order is top, right, bottom, left, which differs from the left, top,
        // right, bottom order of the Indents constructor.
        return convert(value.getTop()) + " " +
                convert(value.getRight()) + " " +
                convert(value.getBottom()) + " " +
                convert(value.getLeft());
    }
}
