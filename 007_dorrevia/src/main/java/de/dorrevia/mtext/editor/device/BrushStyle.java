/*
 * Represents a drawing brush as a style kind, a hatch direction and a name, with eight shared
 * instances. getByMTextValues turns a numeric style and direction into one of those instances,
 * parse does the same for a name, and getMTextStyle and getMTextLineDirection turn an instance
 * back into numbers. Equality and hashing use only style and direction.
 */
package de.dorrevia.mtext.editor.device;

/**
 * Utility class to represent the brush style values as they can
 * be found within drawing objects. 
 */
public class BrushStyle
{
    private final int mStyle;
    /**
     * DIR_UNKNOWN for the clear and solid brushes, which have no lines.
     */
    private final int mDir;
    private final String mName;

	public static final int STYLE_CLEAR = 0;
	public static final int STYLE_SOLID = 1;
	public static final int STYLE_HATCH = 2;
	public static final int STYLE_CROSSHATCH = 3;

	public static final int DIR_UNKNOWN = -1;
	public static final int DIR_HORIZONTAL = 0;
	public static final int DIR_BDIAGONAL = 1;
	public static final int DIR_VERTICAL = 2;
	public static final int DIR_FDIAGONAL = 3;
	public static final int DIR_CROSS = 4;
	public static final int DIR_DIAGCROSS = 5;
	
	public static final String BS_CLEAR_NAME = "bsClear";
	public static final String BS_SOLID_NAME = "bsSolid";
	public static final String BS_HORIZONTAL_NAME = "bsHorizontal";
	public static final String BS_BDIAGONAL_NAME = "bsBDiagonal";
	public static final String BS_VERTICAL_NAME = "bsVertical";
	public static final String BS_FDIAGONAL_NAME = "bsFDiagonal";
	public static final String BS_CROSS_NAME = "bsCross";
	public static final String BS_DIAGCROSS_NAME = "bsDiagCross";
	
    public static final BrushStyle BS_CLEAR = new BrushStyle(STYLE_CLEAR, DIR_UNKNOWN, BS_CLEAR_NAME);
    public static final BrushStyle BS_SOLID = new BrushStyle(STYLE_SOLID, DIR_UNKNOWN, BS_SOLID_NAME);
    public static final BrushStyle BS_HORIZONTAL = new BrushStyle(STYLE_HATCH, DIR_HORIZONTAL, BS_HORIZONTAL_NAME);
    public static final BrushStyle BS_BDIAGONAL = new BrushStyle(STYLE_HATCH, DIR_BDIAGONAL, BS_BDIAGONAL_NAME);
    public static final BrushStyle BS_VERTICAL = new BrushStyle(STYLE_HATCH, DIR_VERTICAL, BS_VERTICAL_NAME);
    public static final BrushStyle BS_FDIAGONAL = new BrushStyle(STYLE_HATCH, DIR_FDIAGONAL, BS_FDIAGONAL_NAME);
    public static final BrushStyle BS_CROSS = new BrushStyle(STYLE_CROSSHATCH, DIR_CROSS, BS_CROSS_NAME);
    public static final BrushStyle BS_DIAGCROSS = new BrushStyle(STYLE_CROSSHATCH, DIR_DIAGCROSS, BS_DIAGCROSS_NAME);

    private BrushStyle(int style, int dir, String name)
    {
        this.mStyle = style;
        this.mDir = dir;
        this.mName = name;
    }

	/**
	 * Returns one of the well known BS_xxx constants, BS_SOLID for unknown values.
	 */
    public static BrushStyle getByMTextValues(int style, int dir)
    {
        // A clear or solid style ignores dir entirely, and a style value outside 0 to 3 drops out
        // of the switch to the final BS_SOLID.
        switch (style)
        {
            case STYLE_CLEAR:
                return BS_CLEAR;

            case STYLE_SOLID:
                return BS_SOLID;

            case STYLE_HATCH:
            	// A hatch with DIR_CROSS, DIR_DIAGCROSS or any other unmatched direction falls
            	// back to BS_SOLID; for example, (2, 4) gives BS_SOLID.
            	switch (dir)
	            {
	                case DIR_HORIZONTAL:
	                    return BS_HORIZONTAL;
	
	                case DIR_BDIAGONAL:
	                    return BS_BDIAGONAL;
	
	                case DIR_VERTICAL:
	                    return BS_VERTICAL;
	
	                case DIR_FDIAGONAL:
	                    return BS_FDIAGONAL;
	
	                default:
	                	return BS_SOLID;
	            }

            case STYLE_CROSSHATCH:
                // Crosshatch folds the four single directions into two instances: horizontal and
                // vertical give BS_CROSS, and the two diagonals give BS_DIAGCROSS. DIR_CROSS and
                // DIR_DIAGCROSS themselves (4 and 5) reach the default and give BS_SOLID.
                switch (dir)
                {
                    case DIR_HORIZONTAL:
                        return BS_CROSS;

                    case DIR_BDIAGONAL:
                        return BS_DIAGCROSS;

                    case DIR_VERTICAL:
                        return BS_CROSS;

                    case DIR_FDIAGONAL:
                        return BS_DIAGCROSS;

                    default:
                    	return BS_SOLID;
                }
        }
        
        return BS_SOLID;
    }

	/**
	 * Returns the style value to be assigned to the MText property.
	 */
    public int getMTextStyle()
    {
        // The returned numbers equal the STYLE_ constants, so for the shared instances the result
        // is mStyle itself; any other value maps to 0.
        switch (mStyle)
        {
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
	 * Returns the line direction value to be assigned to the MText property.
	 */
    public int getMTextLineDirection()
    {
        // Crosshatch directions reduce to single-line codes: DIR_CROSS gives 0 like horizontal,
        // and DIR_DIAGCROSS gives 1 like DIR_BDIAGONAL. So BS_CROSS yields style 3 with direction
        // 0, which getByMTextValues turns back into BS_CROSS. DIR_UNKNOWN gives 0.
        switch (mDir)
        {
            case DIR_CROSS:
            case DIR_HORIZONTAL:
                return 0;

            case DIR_DIAGCROSS:
            case DIR_BDIAGONAL:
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
     * @return the style
     */
    public int getStyle()
    {
        return mStyle;
    }

    /**
     * @return the dir
     */
    public int getDir()
    {
        return mDir;
    }

    @Override
    public String toString()
    {
        return mName;
    }
    
	@Override
	public int hashCode()
	{
		// mName is left out, matching equals, so two instances with the same style and direction
		// count as equal whatever their names.
		final int prime = 31;
		int result = 1;
		result = prime * result + mDir;
		result = prime * result + mStyle;
		return result;
	}

	@Override
	public boolean equals( Object obj)
	{
		if( this == obj) return true;
		if( obj == null) return false;
		if( getClass() != obj.getClass())
			return false;
		
		BrushStyle other = (BrushStyle) obj;
		if( mDir != other.mDir) return false;
		if( mStyle != other.mStyle) return false;
		return true;
	} 
 
	/**
	 * Parses a brush style value.
	 * 
	 * @param styleName Brush style name (case sensitive).
	 * @throws IllegalArgumentException If the provided content does not represent 
	 *   a brush style name. 
	 */
	public static BrushStyle parse( String styleName) throws IllegalArgumentException
	{
		// Matching is exact and case sensitive; a null or unknown name matches none of the names
		// and ends in IllegalArgumentException.
		if( BS_CLEAR_NAME.equals( styleName))
			return BrushStyle.BS_CLEAR;
		if( BS_SOLID_NAME.equals( styleName))
			return BrushStyle.BS_SOLID;
		if( BS_HORIZONTAL_NAME.equals( styleName))
			return BrushStyle.BS_HORIZONTAL;
		if( BS_BDIAGONAL_NAME.equals( styleName))
			return BrushStyle.BS_BDIAGONAL;
		if( BS_VERTICAL_NAME.equals( styleName))
			return BrushStyle.BS_VERTICAL;
		if( BS_FDIAGONAL_NAME.equals( styleName))
			return BrushStyle.BS_FDIAGONAL;
		if( BS_CROSS_NAME.equals( styleName))
			return BrushStyle.BS_CROSS;
		if( BS_DIAGCROSS_NAME.equals( styleName))
			return BrushStyle.BS_DIAGCROSS;
		else
			throw new IllegalArgumentException( "Unknown brush style name: " + styleName);
	}
}
