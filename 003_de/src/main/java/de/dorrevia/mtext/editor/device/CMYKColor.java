package de.dorrevia.mtext.editor.device;

/**
 * This class extends the base class {@link Color} to deliver read-only 
 * values for colors in the CMYK color space.
 * 
 * <p>Instances can be created by using one of the constructors or {@link #parse}.
 *
 */
public class CMYKColor extends Color {
    private float mCyan;
    private float mMagenta;
    private float mYellow;
    private float mKey;
    
    /**
     * Create a CMYKColor with the given amount cyan, magenta, yellow and black. Values must 
     * be in the range [0..1]. Those values are transformed internally
     * to the range [0..255] and assembled into the RGB representation 
     * defined by the Color class.
     *
     * @param cyan  amount of cyan color
     * @param magenta   amount of magenta color
     * @param yellow    amount of yellow color
     * @param key   amount of black ("key") color
     */
    public CMYKColor(float cyan, float magenta, float yellow, float key) {
        // RGB parts are 255 * (1 - part) * (1 - key), truncated to int. For example, cyan 0.5 and
        // key 0.2 give red = 255 * 0.5 * 0.8 = 102. RGB is computed from the unrounded inputs, and
        // nothing here clamps values outside [0..1].
        super(toRGB(new float[]{cyan, magenta, yellow, key}));
        this.mCyan = roundTo4(cyan);
        this.mMagenta = roundTo4(magenta);
        this.mYellow = roundTo4(yellow);
        this.mKey = roundTo4(key);
    }

    /**
     * Create a CMYKColor with the given amount cyan, magenta, yellow and black. Values must 
     * be in the range [0..1]. Those values are transformed internally
     * to the range [0..255] and assembled into the RGB representation 
     * defined by the Color class.
     *
     * @param cmyk  amount of cyan, magenta, yellow and black color. The array should have
     *              length 4, containing first cyan, then magenta, yellow and black. For any
     *              other length all CMYK parts are set to 1 and the RGB parts to 0.
     */
    public CMYKColor(float[] cmyk) {
        super(toRGB(cmyk));
        // Any length other than 4 gives RGB 0,0,0 from toRGB and all CMYK parts 1. A null array
        // throws NullPointerException inside toRGB.
        if (cmyk.length != 4) {
            this.mCyan = 1.0f;
            this.mMagenta = 1.0f;
            this.mYellow = 1.0f;
            this.mKey = 1.0f;
        } else {
            this.mCyan = roundTo4(cmyk[0]);
            this.mMagenta = roundTo4(cmyk[1]);
            this.mYellow = roundTo4(cmyk[2]);
            this.mKey = roundTo4(cmyk[3]);
        }
    }

    private static int[] toRGB(float[] cmyk) {
        if (cmyk.length != 4) {
            return new int[3];
        }
        return new int[] {
                (int)(255 * (1 - cmyk[0]) * (1 - cmyk[3])),
                (int)(255 * (1 - cmyk[1]) * (1 - cmyk[3])),
                (int)(255 * (1 - cmyk[2]) * (1 - cmyk[3]))
        };
    }
    
    /**
     * Rounds to four decimals. For example, 0.12345 becomes Math.round(1234.5) = 1235, then 1235 /
     * 10000f = 0.1235, the nearest float to that value.
     */
    private static float roundTo4(float a) {
        return Math.round(a * 10000) / 10000f;
    }
    
    /**
     * Creates a CMYK color from a textual representation. The expected format is
     * "CMYK(<a>,<b>,<c>,<d>)", where '<a>', '<b>', '<c>' and '<d>' are numbers in the
     * range [0..1.0] or floating point values with an '%' appended for a % value. For
     * instance, "CMYK(0.5,0.2%,0.9%,0.7)".
     * <p> 
     * White space around the values is ignored and an empty value counts as 0. All
     * values except '<d>' must be terminated by ',', while '<d>' must
     * be terminated by ')'.
     * 
     * @param value the color parts, separated by commas.  
     * @return the created CMYK color.
     * 
     * @throws IllegalArgumentException if the color values are not formatted as required, see
     * above.
     */
    public static CMYKColor parse(String value) throws IllegalArgumentException {
        // The first five characters are dropped as the prefix. A string shorter than that throws
        // StringIndexOutOfBoundsException. split drops trailing empty parts, so "CMYK(1,2,3,"
        // yields three parts and is rejected.
        value = value.substring("CMYK(".length());
        String[] args = value.split(",");
        if (args.length != 4) {
            throw new IllegalArgumentException("Value passed to CMYKColor.parse is not a CMYK Color: " + value);
        }
        
        float c = parseArg(args[0]);
        float m = parseArg(args[1]);
        float y = parseArg(args[2]);
        // Text after ')' in the fourth part is ignored.
        int pos = args[3].indexOf(")");
        if (pos < 0) {
            throw new IllegalArgumentException("Value passed to CMYKColor.parse is not a CMYK Color: " + value);
        }
        float k = parseArg(args[3].substring(0, pos));
        // The range check runs after percent conversion, so "50%" becomes 0.5 and passes, while
        // "150%" fails. Bad numbers throw NumberFormatException from parseFloat, which is an
        // IllegalArgumentException.
        if (c < 0.0 || c > 1.0 || m < 0.0 || m > 1.0 || y < 0.0 || y > 1.0 || k < 0.0 || k > 1.0) {
            throw new IllegalArgumentException("Color values out of rangeArguments to CMYK() must be " + 
                    "in the range [0%-100%] or [0.0-1.0]");
        }
        
        return new CMYKColor(c, m, y, k);
    }
    
    private static float parseArg(String arg) {
        arg = arg.trim();
        // An empty or blank part counts as 0. A trailing '%' divides by 100, so "20%" becomes 0.2.
        if (arg.length() == 0) {
            return 0.0f;
        }
        if (arg.endsWith("%")) {
            return Float.parseFloat(arg.substring(0, arg.length() - 1)) / 100;
        }
        return Float.parseFloat(arg);
    }

    /**
     * Returns the values for cyan, magenta, yellow and black in an array. All
     * values are in the range [0..1].
     * 
     * @return the values for cyan, magenta, yellow and black in an array.
     */
    public float[] getCMYK() {
        return new float[] {mCyan, mMagenta, mYellow, mKey};
    }
    
    @Override
    public String toString() {
        // Uses the rounded parts, in the format parse accepts.
        return "CMYK(" + c() + "," + m() + "," + y() + "," + k() + ")";
    }
    
    @Override
    public String getName() {
        return toString();
    }
    
    @Override
    public String toColorPropertyString() {
        return toString();
    }
    
    public String getNameWithPercentage() {
        // Parts are scaled by 100 in float arithmetic with no further rounding.
        return "CMYK(" + (c() * 100) + "%," + (m() * 100) + "%," +
            (y() * 100) + "%," + (k() * 100) + "%)";
    }
    
    /**
     * Returns the cyan part of the CMYK color.
     *
     * @return float
     */
    public float c() {
        return mCyan;
    }
    
    /**    
     * Returns the magenta part of the CMYK color.
     *
     * @return float
     */
    public float m() {
        return mMagenta;
    }
    
    /**    
     * Returns the yellow part of the CMYK color. 
     *
     * @return float
     */
    public float y() {
        return mYellow;
    }
    
    /**    
     * Returns the key part of the CMYK color. 
     *
     * @return float
     */
    public float k() {
        return mKey;
    }

    /**
     * Returns {@link ColorSpace#CMYK}.
     * 
     * @return {@link ColorSpace#CMYK}.
     */
    @Override
    public ColorSpace getColorSpace() {
        return ColorSpace.CMYK;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines the superclass hash with the CMYK parts, because equals requires both to match.
        int result = super.hashCode();
        result = prime * result + Float.floatToIntBits(mCyan);
        result = prime * result + Float.floatToIntBits(mKey);
        result = prime * result + Float.floatToIntBits(mMagenta);
        result = prime * result + Float.floatToIntBits(mYellow);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Because of this class check, a CMYKColor never equals a plain Color with the same RGB
        // value.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CMYKColor other = (CMYKColor) obj;
        // Compares float bit patterns, so 0.0 and -0.0 differ and NaN equals NaN.
        if (Float.floatToIntBits(mCyan) != Float.floatToIntBits(other.mCyan)) {
            return false;
        }
        if (Float.floatToIntBits(mKey) != Float.floatToIntBits(other.mKey)) {
            return false;
        }
        if (Float.floatToIntBits(mMagenta) != Float.floatToIntBits(other.mMagenta)) {
            return false;
        }
        if (Float.floatToIntBits(mYellow) != Float.floatToIntBits(other.mYellow)) {
            return false;
        }
        return true;
    }
    
    @Override
    public Color blend() {
        // The superclass computes the blended color, and the result goes through toCMYK before it
        // is returned.
        Color blended = super.blend();
        return toCMYK(blended);
    }
    
    @Override
    public Color invert() {
        Color inverted = super.invert();
        return toCMYK(inverted);
    }
}
