/*
 * Describes a border line by its width, LineType and Color. The public constructor fills in
 * defaults: NONE for a missing type, opaque black for a missing color, and a width scaled to the
 * type. withoutDefaults keeps nulls as given. resolve swaps width or color constants for their
 * resolved values and returns a new instance, or returns this one when neither field is a
 * constant.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Map;

/**
 * Style definition for a box based {@link de.dorrevia.mtext.tonic.dom.decoration.LineDecoration}.
 *
 */
public class LineStyle implements Constants.SupportsConstants<LineStyle> {

    /**
     * 426 millipoints is the base width; the multi-line types derive their default widths from it
     * in the constructor.
     */
    public static final UnitValue DEFAULT_LINE_WIDTH = new UnitValue(426.0, UnitValue.Unit.MPT);

    /**
     * Black with full alpha, used when no color is given.
     */
    public static final Color DEFAULT_COLOR = Color.fromRGBA(0, 0, 0, 255);

    private final UnitValue mWidth;

    private final LineType mStyle;

    private final Color mColor;

    /**
     * Stores all three values unchanged, nulls included; its parameter order differs from the
     * public constructor.
     */
    private LineStyle(final LineType type, final UnitValue width, final Color color) {
        mStyle = type;
        mColor = color;
        mWidth = width;
    }

    public static LineStyle withoutDefaults(final UnitValue width, final LineType style, final Color color) {
        return new LineStyle(style, width, color);
    }

    public LineStyle(UnitValue width, final LineType style, final Color color) {
        mStyle = style == null ? LineType.NONE : style;
        mColor = color == null ? DEFAULT_COLOR : color;

        // A missing width scales with the type: DOUBLE gets 3 × 426 = 1278 mpt, TRIPLE 5 × 426 =
        // 2130 and FOUR 7 × 426 = 2982. Every other type uses the base width itself.
        if (width == null) {
            // The switch reads mStyle, not the parameter, so a null style has already become NONE
            // and takes the default branch.
            switch (mStyle) {
                case DOUBLE:
                    width = new UnitValue(3 * DEFAULT_LINE_WIDTH.getMpt(), UnitValue.Unit.MPT);
                    break;
                case TRIPLE:
                    width = new UnitValue(5 * DEFAULT_LINE_WIDTH.getMpt(), UnitValue.Unit.MPT);
                    break;
                case FOUR:
                    width = new UnitValue(7 * DEFAULT_LINE_WIDTH.getMpt(), UnitValue.Unit.MPT);
                    break;
                default:
                    width = DEFAULT_LINE_WIDTH;
            }
        }

        mWidth = width;
    }

    public UnitValue getWidth() {
        return mWidth;
    }

    public Color getColor() {
        return mColor;
    }

    public LineType getStyle() {
        return mStyle;
    }

    @Override
    public String toString() {
        return "LineStyle [mWidth=" + mWidth + ", mColor=" + mColor + ", mStyle=" + mStyle + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mColor == null) ? 0 : mColor.hashCode());
        result = prime * result + ((mStyle == null) ? 0 : mStyle.hashCode());
        result = prime * result + ((mWidth == null) ? 0 : mWidth.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LineStyle other = (LineStyle) obj;
        if (mColor == null) {
            if (other.mColor != null) {
                return false;
            }
        } else if (!mColor.equals(other.mColor)) {
            return false;
        }
        // LineType is an enum, so comparing by identity is enough here.
        if (mStyle != other.mStyle) {
            return false;
        }
        if (mWidth == null) {
            if (other.mWidth != null) {
                return false;
            }
        } else if (!mWidth.equals(other.mWidth)) {
            return false;
        }
        return true;
    }

    public static LineStyle getDefaultInstance() {
        // The casts pick the public constructor over the private one, which also takes three
        // reference arguments. The public one turns all three nulls into defaults: NONE, black and
        // 426 mpt.
        return new LineStyle((UnitValue) null, (LineType) null, (Color) null);
    }

    @Override
    public LineStyle resolve(final Map<String, AbstractConstant> constants) throws SerializationException {
        // The style is never treated as a constant; only width and color are checked.
        boolean useConstants = false;

        UnitValue widthConstant = mWidth;
        LineType styleConstant = mStyle;
        Color colorConstant = mColor;

        if (widthConstant instanceof UnitValueConstantValue) {
            useConstants = true;
            widthConstant = ((UnitValueConstantValue) mWidth).resolve(constants);
        }

        if (colorConstant instanceof ColorConstantValue) {
            useConstants = true;
            colorConstant = ((ColorConstantValue) mColor).resolve(constants);
        }

        if (useConstants) {
            // The private constructor is used so that no defaults are applied to the resolved
            // values.
            return new LineStyle(styleConstant, widthConstant, colorConstant);
        } else {
            return this;
        }
    }

}
