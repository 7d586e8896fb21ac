/*
 * Immutable value for a line's width, type and color in tonic styles. The public constructor fills
 * null arguments with defaults: type NONE, opaque black, and a width scaled by line type.
 * withoutDefaults and the private constructor keep arguments as given, nulls included. resolve
 * swaps constant placeholders in width or color for values from a constants map, and returns a new
 * instance only when it replaced something.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Map;

/**
 * Represents a line in tonic: width, type and color.
 */
public class LineStyle implements Constants.SupportsConstants<LineStyle> {
    /**
     * Base width for default lines; the public constructor multiplies its mpt value for
     * multi-stroke types.
     */
    public static final UnitValue DEFAULT_LINE_WIDTH = new UnitValue(426.0, UnitValue.Unit.MPT);
    public static final Color DEFAULT_COLOR = Color.fromRGBA(0, 0, 0, 255);

    /**
     * Width, type and color can be null only when created through withoutDefaults or the private
     * constructor.
     */
    private final UnitValue mWidth;
    private final LineType mStyle;
    private final Color mColor;

    /**
     * Stores its arguments unchanged, without defaults. Its parameter order (type, width, color)
     * differs from the public constructor's (width, type, color).
     */
    private LineStyle(LineType type, UnitValue width, Color color) {
        mStyle = type;
        mColor = color;
        mWidth = width;
    }

    /**************************************************************
     * Creates a line without filling in defaults.
     **************************************************************/
    public static LineStyle withoutDefaults(final UnitValue width, final LineType style, final Color color) {
        return new LineStyle(style, width, color);
    }

    /**************************************************************
     * Constructor for Line. All arguments can be null (defaults will filled in).
     * But not all combinations makes sense...
     **************************************************************/
    public LineStyle(final UnitValue width, final LineType style, final Color color) {
        mStyle = (style == null) ? LineType.NONE : style;
        mColor = (color == null) ? DEFAULT_COLOR : color;
        UnitValue localWidth = width;
        if (localWidth == null) {
            // Multi-stroke types get wider defaults: DOUBLE gets three times the default's mpt
            // value, TRIPLE five times and FOUR seven times. Every other type, NONE included,
            // shares DEFAULT_LINE_WIDTH itself.
            switch (mStyle) {
                case DOUBLE:
                    localWidth = new UnitValue(DEFAULT_LINE_WIDTH.getMpt() * 3, UnitValue.Unit.MPT);
                    break;
                case TRIPLE:
                    localWidth = new UnitValue(DEFAULT_LINE_WIDTH.getMpt() * 5, UnitValue.Unit.MPT);
                    break;
                case FOUR:
                    localWidth = new UnitValue(DEFAULT_LINE_WIDTH.getMpt() * 7, UnitValue.Unit.MPT);
                    break;
                default:
                    localWidth = DEFAULT_LINE_WIDTH;
                    break;
            }
        }
        mWidth = localWidth;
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
        // The null checks here and in equals are needed because withoutDefaults can leave fields
        // null.
        result = prime * result + ((mColor == null) ? 0 : mColor.hashCode());
        result = prime * result + ((mStyle == null) ? 0 : mStyle.hashCode());
        result = prime * result + ((mWidth == null) ? 0 : mWidth.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LineStyle other = (LineStyle) obj;
        if (mColor == null) {
            if (other.mColor != null)
                return false;
        } else if (!mColor.equals(other.mColor))
            return false;
        // LineType is compared by identity, which is exact for enum constants.
        if (mStyle != other.mStyle)
            return false;
        if (mWidth == null) {
            if (other.mWidth != null)
                return false;
        } else if (!mWidth.equals(other.mWidth))
            return false;
        return true;
    }

    public static LineStyle getDefaultInstance() {
        // The casts pick the public, defaulting constructor; bare nulls would match both
        // three-argument constructors and the call would not compile.
        return new LineStyle((UnitValue) null, (LineType) null, (Color) null);
    }

    @Override
    public LineStyle resolve(Map<String, AbstractConstant> constants) throws SerializationException {
        boolean wasConstant = false;
        UnitValue localWidth = mWidth;
        LineType localStyle = mStyle;
        Color localColor = mColor;

        // Only width and color can be constant placeholders; the line type is carried over as is.
        if (localWidth instanceof UnitValueConstantValue) {
            wasConstant = true;
            localWidth = ((UnitValueConstantValue) mWidth).resolve(constants);
        }
        if (localColor instanceof ColorConstantValue) {
            wasConstant = true;
            localColor = ((ColorConstantValue) mColor).resolve(constants);
        }

        // The private constructor is used so resolved values are not replaced by defaults. When
        // neither value was a constant, the same instance is returned.
        if (wasConstant) {
            return new LineStyle(localStyle, localWidth, localColor);
        } else {
            return this;
        }
    }
}
