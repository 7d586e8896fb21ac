package de.dorrevia.mtext.editor.device;

/**
 * Class for CMYK colors. 
 * CMYK(float,float,float,float)
 * OR
 * CMYK(int%,int%,int%,int%)
 * Values >= 0.0 and <= 1.0 OR >= 0% and <= 100% are allowed and
 * will get mapped on RGB. Values are rounded to 4 decimal digits.
 */
public class CMYKColor extends Color
{
	private float mCyan;
	private float mMagenta;
	private float mYellow;
	private float mKey;

	public CMYKColor(float c, float m, float y, float k)
	{
		// RGB is derived from the unrounded arguments, while the stored components are rounded.
		super(toRGB(new float[]{c, m, y, k}));
		this.mCyan = roundTo4(c);
		this.mMagenta = roundTo4(m);
		this.mYellow = roundTo4(y);
		this.mKey = roundTo4(k);
	}
	
	public CMYKColor( float[] cmyk)
	{
	    super(toRGB( cmyk));
	    
	    // A wrong-length array yields black RGB ({0,0,0}) but components of 1.0.
	    if( cmyk.length != 4)
	    {
	    	this.mCyan = 1.0f;
	    	this.mMagenta = 1.0f;
	    	this.mYellow = 1.0f;
	    	this.mKey = 1.0f;
	    }
	    else
	    {
			this.mCyan = roundTo4( cmyk[0]);
			this.mMagenta = roundTo4( cmyk[1]);
			this.mYellow = roundTo4( cmyk[2]);
			this.mKey = roundTo4( cmyk[3]);
	    }
	}

	private static int[] toRGB( float[] cmyk)
	{
		if( cmyk.length != 4)
			return new int[] { 0, 0, 0};

		// Channels are truncated, not rounded. For example, c=0.5, k=0.2 gives 255*0.5*0.8 = 102.
		// No range check is made here.
		return new int[]{
			(int) (255.0f * (1.0f - cmyk[0]) * (1.0f - cmyk[3])),
			(int) (255.0f * (1.0f - cmyk[1]) * (1.0f - cmyk[3])),
			(int) (255.0f * (1.0f - cmyk[2]) * (1.0f - cmyk[3]))
		};
	}

	/**
	 * Round an float value to a max. precision of 4 digits.
	 */
	private static float roundTo4( float value)
	{
		// For example, 0.123456 becomes 1234.56, rounds to 1235, and returns 0.1235.
		return Math.round( value * 10000.0f) / 10000.0f;
	}
	
	/**
	 * Expects the name string from {@link #getName()} and parses it to
	 * this class.
	 * @param value String value.
	 * @return CMYK color value.
	 */
	public static CMYKColor parse( String value) throws IllegalArgumentException
	{
		// The first five characters are dropped without checking for the "CMYK(" prefix. The
		// caller must pass the getName() form.
		value = value.substring( "CMYK(".length());
		
		String[] args = value.split( ",");
		if( args.length != 4)
			throw new IllegalArgumentException( 
					"Value passed to CMYKColor.parse is not a CMYK Color: " + value);
		
		float c = parseArg( args[0]);
		float m = parseArg( args[1]);
		float y = parseArg( args[2]);
		// Only the last argument must contain ")". Anything after it is ignored.
		int pos = args[3].indexOf( ")");
		if( pos < 0)
			throw new IllegalArgumentException( 
					"Value passed to CMYKColor.parse is not a CMYK Color: " + value);
			
		float k = parseArg( args[3].substring( 0, pos));

		// The range check runs after the percent conversion, so "100%" and "1.0" are both
		// accepted, and "101%" is rejected.
		if( c < 0.0 || c > 1.0 ||
				m < 0.0 || m > 1.0 ||
				y < 0.0 || y > 1.0 ||
				k < 0.0 || k > 1.0)
			throw new IllegalArgumentException(
					"Color values out of rangeArguments to CMYK() must be in the range [0%-100%] or [0.0-1.0]");
				
		return new CMYKColor( c, m, y, k);
	}
	
	private static float parseArg( String arg)
	{

		arg = arg.trim();
		// An empty argument counts as 0. For example, "CMYK(,,,)" splits into four parts and
		// parses as all zero.
		if( arg.length() == 0)
			return 0.0f;
		
		// For example, "50%" becomes 0.5. A non-numeric value throws NumberFormatException.
		if( arg.endsWith( "%"))
			return Float.parseFloat( arg.substring( 0, arg.length() - 1))
					/ 100.0f;  
		else
			return Float.parseFloat( arg);
	}

	/**
	 * Conversion to CMYK as float[].
	 */
	public float[] getCMYK()
	{
		return new float[]{
			mCyan, mMagenta, mYellow, mKey
		};
	}

	/**
	 * Returns the color string representation with values normalized to the
	 * inclusive value range [0.0 - 1.0].
	 */
	@Override
	public String toString()
	{
		return "CMYK(" + c() + "," + m() + "," + y() + "," + k() + ")";
	}

	/**
	 * Returns the color definition string (internal use).
	 */
	@Override
	public String getName()
	{
		return toString();
	}

	@Override
	public String toColorPropertyString()
	{
		return toString();
	}
	
	/**
	 * Returns the color string representation with float values provided as
	 * percentages [0.0% - 100.0%].
	 */
	public String getNameWithPercentage()
	{
		// Percentages are computed from the rounded components.
		return "CMYK(" + (c() * 100.0f) + "%," + (m() * 100.0f) + "%," + (y() * 100.0f) + "%," + (k() * 100.0f) + "%)";
	}

	public float c()
	{
		return mCyan;
	}

	public float m()
	{
		return mMagenta;
	}

	public float y()
	{
		return mYellow;
	}

	public float k()
	{
		return mKey;
	}
	
	@Override
	public ColorSpace getColorSpace()
	{
		return ColorSpace.CMYK;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Combines the RGB hash with all four components, matching the fields compared in equals.
		int result = super.hashCode();
		result = prime * result
				+ Float.floatToIntBits(mCyan);
		result = prime * result
				+ Float.floatToIntBits(mKey);
		result = prime * result
				+ Float.floatToIntBits(mMagenta);
		result = prime * result
				+ Float.floatToIntBits(mYellow);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if( this == obj) return true;
		if( !super.equals(obj)) return false;
		if( getClass() != obj.getClass()) return false;

		CMYKColor other = (CMYKColor) obj;
		if( Float.floatToIntBits(mCyan) != Float.floatToIntBits(other.mCyan))
			return false;
		if( Float.floatToIntBits(mKey) != Float.floatToIntBits(other.mKey))
			return false;
		if( Float.floatToIntBits(mMagenta) != Float.floatToIntBits(other.mMagenta))
			return false;
		if( Float.floatToIntBits(mYellow) != Float.floatToIntBits(other.mYellow))
			return false;
		return true;
	}
	
	@Override
	public Color blend()
	{
		// Blending works on the inherited RGB form, and the result is passed through toCMYK.
		Color blended = super.blend();
		return toCMYK( blended);
	}
	
	@Override
	public Color invert()
	{
		Color inverted = super.invert();
		return toCMYK( inverted);
	}
}
