package de.dorrevia.mtext.editor.device;

/**
 * This class is used as a holder of a brush style.
 * <p>
 * See {@link #getMTextStyle()} and {@link #getMTextLineDirection()} for the mapping 
 * to mtxt style values.
 * 
 */
public class BrushStyle { 
    private final int mStyle;
    private final int mDir;
    private final String mName;
    
    // Values of the STYLE attribute of BrushStyles. See getStyle().
    public static final int STYLE_CLEAR = 0;
    public static final int STYLE_SOLID = 1;
    public static final int STYLE_HATCH = 2;
    public static final int STYLE_CROSSHATCH = 3;

    // Values of the DIR attribute of BrushStyles. See getDir().
    public static final int DIR_UNKNOWN = -1;
    public static final int DIR_HORIZONTAL = 0;
    public static final int DIR_BDIAGONAL = 1;
    public static final int DIR_VERTICAL = 2;
    public static final int DIR_FDIAGONAL = 3;
    public static final int DIR_CROSS = 4;
    public static final int DIR_DIAGCROSS = 5;

    // Names of predefined brush patterns
    public static final String BS_CLEAR_NAME = "bsClear";
    public static final String BS_SOLID_NAME = "bsSolid";
    public static final String BS_HORIZONTAL_NAME = "bsHorizontal";
    public static final String BS_BDIAGONAL_NAME = "bsBDiagonal";
    public static final String BS_VERTICAL_NAME = "bsVertical";
    public static final String BS_FDIAGONAL_NAME = "bsFDiagonal";
    public static final String BS_CROSS_NAME = "bsCross";
    public static final String BS_DIAGCROSS_NAME = "bsDiagCross";

    /**
     * Private, so the eight predefined constants are the only instances.
     */
    private BrushStyle(int style, int dir, String name) {
        mStyle = style;
        mDir = dir;
        mName = name;
    }

    // Predefined brush styles
    public static final BrushStyle BS_CLEAR = new BrushStyle(STYLE_CLEAR, 
            DIR_UNKNOWN, BS_CLEAR_NAME);
    public static final BrushStyle BS_SOLID = new BrushStyle(STYLE_SOLID, 
            DIR_UNKNOWN, BS_SOLID_NAME);
    public static final BrushStyle BS_HORIZONTAL = new BrushStyle(STYLE_HATCH, 
            DIR_HORIZONTAL, BS_HORIZONTAL_NAME);
    public static final BrushStyle BS_BDIAGONAL = new BrushStyle(STYLE_HATCH, 
            DIR_BDIAGONAL, BS_BDIAGONAL_NAME);
    public static final BrushStyle BS_VERTICAL = new BrushStyle(STYLE_HATCH, 
            DIR_VERTICAL, BS_VERTICAL_NAME);
    public static final BrushStyle BS_FDIAGONAL = new BrushStyle(STYLE_HATCH, 
            DIR_FDIAGONAL, BS_FDIAGONAL_NAME);
    public static final BrushStyle BS_CROSS = new BrushStyle(STYLE_CROSSHATCH, 
            DIR_CROSS, BS_CROSS_NAME);
    public static final BrushStyle BS_DIAGCROSS =  new BrushStyle(STYLE_CROSSHATCH, 
            DIR_DIAGCROSS, BS_DIAGCROSS_NAME);

    
    /**
     * Create the BrushStyle for the passed mtxt style values.
     * 
     * @param style the mtxt hatch style
     * @param direction the mtxt line direction 
     * @return the corresponding BrushStyle instance; {@link #BS_SOLID} for unknown values.
     */
    public static BrushStyle getByMTextValues(int style, int direction) {
        // Style values 0 to 3 match the STYLE_ constants, and hatch directions 0 to 3 match
        // DIR_HORIZONTAL to DIR_FDIAGONAL. Any unknown style or direction returns BS_SOLID; this
        // method never throws.
        switch(style) {
        case 0:
            return BS_CLEAR;
        case 1:
            return BS_SOLID;
        case 2: 
            switch(direction) {
            case 0:
                return BS_HORIZONTAL;
            case 1:
                return BS_BDIAGONAL;
            case 2:
                return BS_VERTICAL;
            case 3:
                return BS_FDIAGONAL;
            default:
                return BS_SOLID;
            }
        case 3: 
            // Crosshatch knows only two patterns. Even directions (0, 2) give BS_CROSS and odd
            // ones (1, 3) give BS_DIAGCROSS. This matches getMTextLineDirection, which writes 0
            // for DIR_CROSS and 1 for DIR_DIAGCROSS, so both crosshatch instances survive a round
            // trip.
            switch(direction) {
            case 0:
                return BS_CROSS;
            case 1:
                return BS_DIAGCROSS;
            case 2:
                return BS_CROSS;
            case 3:
                return BS_DIAGCROSS;
            default:
                return BS_SOLID;
            }
        default:
            return BS_SOLID;
        }
    }

    /**
     * Returns the style for mtxt properties.
     * 
     * @return the style for mtxt properties.
     */
    public int getMTextStyle() {
        // The mtxt style values equal the STYLE_ constants. Because the constructor is private,
        // the predefined instances never reach the default branch.
        switch(mStyle) {
        case STYLE_CLEAR:
            return 0;
        case STYLE_SOLID:
            return 1;
        case STYLE_HATCH:
            return 2;
        case STYLE_CROSSHATCH:
            return 3;
        default:
            return 0;
        }
    }

    /**
     * Returns the hatch line direction for mtxt properties.
     * 
     * @return the hatch line direction for mtxt properties.
     */
    public int getMTextLineDirection() {
        // DIR_UNKNOWN, used by BS_CLEAR and BS_SOLID, falls to the default and is written as 0.
        // getByMTextValues ignores the direction for styles 0 and 1, so those instances also
        // round-trip.
        switch(mDir) {
        case DIR_HORIZONTAL:
        case DIR_CROSS:
            return 0;
        case DIR_BDIAGONAL:
        case DIR_DIAGCROSS:
            return 1;
        case DIR_VERTICAL:
            return 2;
        case DIR_FDIAGONAL:
            return 3;
        default:
            return 0;
        }
    }
    
    /**
     * Returns the style value, one of {@link #STYLE_CLEAR}, {@link #STYLE_SOLID},
     * {@link #STYLE_HATCH} or {@link #STYLE_CROSSHATCH}.
     * 
     * @return the style, one of {@link #STYLE_CLEAR}, {@link #STYLE_SOLID},
     * {@link #STYLE_HATCH} or {@link #STYLE_CROSSHATCH}.
     */
    public int getStyle() {
        return mStyle;
    }

    /**
     * Returns the dir value, one of {@link #DIR_UNKNOWN}, {@link #DIR_HORIZONTAL},
     * {@link #DIR_BDIAGONAL}, {@link #DIR_VERTICAL}, {@link #DIR_FDIAGONAL},
     * {@link #DIR_CROSS} or {@link #DIR_DIAGCROSS}.
     * 
     * @return the dir value, one of {@link #DIR_UNKNOWN}, {@link #DIR_HORIZONTAL},
     * {@link #DIR_BDIAGONAL}, {@link #DIR_VERTICAL}, {@link #DIR_FDIAGONAL},
     * {@link #DIR_CROSS} or {@link #DIR_DIAGCROSS}.
     */
    public int getDir() {
        return mDir;
    }

    @Override
    public String toString() {
        // The name returned here is the one parse accepts, so toString output parses back to the
        // same constant.
        return mName;
    }

    @Override
    public int hashCode() {
        // Only style and dir are hashed, matching equals. The name is left out, but every
        // predefined instance has a distinct style/dir pair, so this does not merge any of them.
        final int prime = 31;
        int result = 1;
        result = prime * result + mDir;
        result = prime * result + mStyle;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BrushStyle other = (BrushStyle) obj;
        if (mDir != other.mDir) {
            return false;
        }
        if (mStyle != other.mStyle) {
            return false;
        }
        return true;
    }

    /**
     * Parses the brush style name.
     * 
     * @param styleName the brush style name of the brush style to return
     * @return the brush style with the passed name.
     * @throws IllegalArgumentException if the brush style name is not known.
     */
    public static BrushStyle parse(String styleName) throws IllegalArgumentException {
        // Names must match exactly and case-sensitively. A null name matches none and ends in the
        // IllegalArgumentException.
        if (BS_CLEAR_NAME.equals(styleName)) {
            return BS_CLEAR;
        } else if (BS_SOLID_NAME.equals(styleName)) {
            return BS_SOLID;
        } else if (BS_HORIZONTAL_NAME.equals(styleName)) {
            return BS_HORIZONTAL;
        } else if (BS_BDIAGONAL_NAME.equals(styleName)) {
            return BS_BDIAGONAL;
        } else if (BS_VERTICAL_NAME.equals(styleName)) {
            return BS_VERTICAL;
        } else if (BS_FDIAGONAL_NAME.equals(styleName)) {
            return BS_FDIAGONAL;
        } else if (BS_CROSS_NAME.equals(styleName)) {
            return BS_CROSS;
        } else if (BS_DIAGCROSS_NAME.equals(styleName)) {
            return BS_DIAGCROSS;
        } 
        
        throw new IllegalArgumentException("Unknown brush style name: " + styleName);
    }
}
