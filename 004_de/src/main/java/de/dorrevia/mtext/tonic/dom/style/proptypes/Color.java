package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.Arrays;

/**
 * Immutable color type with support for rgb and cmyk color space.
 */
public class Color implements SourceTrackPrimitiveValue {

	private final static int RGB_MAX = (int) 255;

	public final static int ALPHA_TRANSPARENT = 0;

	public final static int ALPHA_OPAQUE = 255;

	/**
	 * Cmyk components are stored as integers scaled by this factor, so a float 0.25 becomes 25000.
	 * Equality and hashing work on these scaled integers.
	 */
	private final static float PERCENT_MAX = (float) 100000;

	/**
	 * A float alpha in [0.0, 1.0] is scaled by this factor to the int range, e.g. 0.5 becomes
	 * round(127.5) = 128.
	 */
	private final static float ALPHA_PRECISION = (float) ALPHA_OPAQUE;

	private final static int RGB_COMPONENT_NUMBER = 3;

	private final static int CMYK_COMPONENT_NUMBER = 4;

	/**
	 * The length of this array encodes the color space. Three entries mean rgb with values 0..255,
	 * and four mean cmyk scaled by PERCENT_MAX. Every getter branches on that length.
	 */
	private final int[] mComponents;

	private final int mAlpha;

	/**
	 * Shared instance that the rgb factories return for opaque black instead of allocating a new
	 * one.
	 */
	private static final Color BLACK_RGB = new Color(0, 0, 0, 255);

	/**
	 * Transparent color 
	 */
	public static final Color NONE = new Color(0xff, 0xff, 0xff, ALPHA_TRANSPARENT);

	/**
	 * Creates rgb color
	 * @param r red color component in range [0, 255]
	 * @param g green color component in range [0, 255]
	 * @param b blue color component in range [0, 255]
	 * @param alpha alpha channel in range [0, 255]
	 * @return rgb color instance
	 */
	public static Color fromRGBA(int r, int g, int b, int alpha) {
		// Opaque black returns the shared instance, so callers must not rely on getting a distinct
		// object.
		if (BLACK_RGB.equals(r, g, b, alpha)) {
			return BLACK_RGB;
		}
		return new Color(r, g, b, alpha);
	}

	/**
	 * Internal factory method
	 * @param r red color component
	 * @param g green color component
	 * @param b blue color component
	 * @param alpha alpha channel in range [0, 255]
	 * @return rgb color instance
	 */
	public static Color fromRGBAInternal(int r, int g, int b, int alpha) {
		if (BLACK_RGB.equals(r, g, b, alpha)) {
			return BLACK_RGB;
		}
		return new Color(r, g, b, alpha);
	}

	/**
	 * Internal factory method
	 * @param c cyan color component in percent form
	 * @param m magenta color component in percent form
	 * @param y yellow color component in percent form
	 * @param k black color component in percent form
	 * @param alpha alpha channel in range [0, 255]
	 * @return cmyk color instance
	 */
	public static Color fromCMYKInternal(int c, int m, int y, int k, int alpha) {
		return new Color(c, m, y, k, alpha);
	}

	/**
	 * Creates cmyk color. Parameters range between 0.0 and 1.0.
	 * @param c cyan color component
	 * @param m magenta color component 
	 * @param y yellow color component
	 * @param k black color component
	 * @param alpha alpha channel in range [0, 255]
	 * @return cmyk color instance
	 */
	public static Color fromCMYKFloatIntAlpha(float c, float m, float y, float k,
			int alpha) {
		// Each component is scaled to the stored integer form, e.g. 0.4 becomes 40000. Values
		// outside [0.0, 1.0] are not rejected here.
		int cc = Math.round(c * PERCENT_MAX);
		int mm = Math.round(m * PERCENT_MAX);
		int yy = Math.round(y * PERCENT_MAX);
		int kk = Math.round(k * PERCENT_MAX);

		return new Color(cc, mm, yy, kk, alpha);
	}

	/**
	 * Creates cmyk color. Parameters range between 0.0 and 1.0.
	 * @param c cyan color component
	 * @param m magenta color component 
	 * @param y yellow color component
	 * @param k black color component
	 * @param alpha alpha channel
	 * @return cmyk color instance
	 */
	public static Color fromCMYKFloat(float c, float m, float y, float k,
			float alpha) {
		// Alpha 1.0 becomes 255 and 0.0 becomes 0.
		int aa = Math.round(alpha * ALPHA_PRECISION);
		return fromCMYKFloatIntAlpha(c, m, y, k, aa);
	}

	private Color(int r, int g, int b, int alpha) {
		this.mComponents = new int[RGB_COMPONENT_NUMBER];

		this.mComponents[0] = r;
		this.mComponents[1] = g;
		this.mComponents[2] = b;

		this.mAlpha = alpha;
	}

	private Color(int c, int m, int y, int k, int alpha) {
		this.mComponents = new int[CMYK_COMPONENT_NUMBER];

		this.mComponents[0] = c;
		this.mComponents[1] = m;
		this.mComponents[2] = y;
		this.mComponents[3] = k;

		this.mAlpha = alpha;
	}

	/**
	 * This no-argument constructor yields rgb(0,0,0) with alpha 0.
	 */
	protected Color() {
		this(0, 0, 0, 0);
	}

	/**
	 * Only matches rgb colors. A cmyk instance never matches, even if it converts to the same rgb
	 * values.
	 */
	private boolean equals(int r, int g, int b, int alpha) {
		if (mComponents.length != Color.RGB_COMPONENT_NUMBER) {
			return false;
		}

		if (mComponents[0] == r && mComponents[1] == g && mComponents[2] == b && mAlpha == alpha) {
			return true;
		}

		return false;
	}

	/**
	 * Returns color alpha channel
	 * @return alpha channel value in range [0, 255]
	 */
	public int getAlpha() {
		return mAlpha;
	}

	/**
	 * Example: c = 50000 and k = 0 give round(255 * 0.5 * 1.0) = round(127.5) = 128.
	 */
	private int cmykToRgb(int color, int k) {
		return Math.round(RGB_MAX * (1.0f - color / Color.PERCENT_MAX) * (1.0f - k / Color.PERCENT_MAX));
	}
	
	private float cmykToRgbFloat(int color, int k) {
		return (1.0f - color / Color.PERCENT_MAX) * (1.0f - k / Color.PERCENT_MAX);
	}

	/**
	 * Returns 'red' color component in range [0, 255]
	 * @return red color component in range [0, 255]
	 */
	public int getR() {
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			return mComponents[0];
		}

		return cmykToRgb(mComponents[0], mComponents[3]);
	}

	/**
	 * Returns 'green' color component in range [0, 255]
	 * @return green color component in range [0, 255]
	 */
	public int getG() {
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			return mComponents[1];
		}

		return cmykToRgb(mComponents[1], mComponents[3]);
	}

	/**
	 * Returns 'blue' color component in range [0, 255]
	 * @return blue color component in range [0, 255]
	 */
	public int getB() {
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			return mComponents[2];
		}

		return cmykToRgb(mComponents[2], mComponents[3]);
	}

	/**
	 * Returns 'red' color component as float value in range [0.0, 1.0]
	 * @return 'red' color component as float value in range [0.0, 1.0]
	 */
	public float getRfloat() {
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			return mComponents[0] / (float) RGB_MAX;
		}
		
		return  cmykToRgbFloat(mComponents[0], mComponents[3]);
	}
	
	/**
	 * Returns 'green' color component as float value in range [0.0, 1.0]
	 * @return 'green' color component as float value in range [0.0, 1.0]
	 */
	public float getGfloat() {
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			return mComponents[1] / (float) RGB_MAX;
		}
		
		return  cmykToRgbFloat(mComponents[1], mComponents[3]);
	}
	
	/**
	 * Returns 'blue' color component as float value in range [0.0, 1.0]
	 * @return 'blue' color component as float value in range [0.0, 1.0]
	 */
	public float getBfloat() {
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			return mComponents[2] / (float) RGB_MAX;
		}
		
		return  cmykToRgbFloat(mComponents[2], mComponents[3]);
	}

	/**
	 * k == 1.0 is pure black. Returning 0 there keeps the formula below from dividing by zero.
	 * Example: rgb(255,0,0) has k = 0, which gives c = 0 and m = 1.
	 */
	private float rgbToCmyk(int color, float k) {
		if (k == 1.0f) {
			return 0.0f;
		}
		return (1.0f - color / (float) 0xFF - k) / (1.0f - k);
	}

	/**
	 * Returns 'cyan' component in range [0.0, 1.0]
	 * @return cyan component in range [0.0, 1.0]
	 */
	public float getC() {
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			// K is derived first because the cyan, magenta and yellow values are all relative to
			// it.
			return rgbToCmyk(mComponents[0], getK());
		}

		return mComponents[0] / PERCENT_MAX;
	}

	/**
	 * Returns 'magenta' component in range [0.0, 1.0]
	 * @return magenta component in range [0.0, 1.0]
	 */
	public float getM() {
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			return rgbToCmyk(mComponents[1], getK());
		}

		return mComponents[1] / PERCENT_MAX;
	}

	/**
	 * Returns 'yellow' component in range [0.0, 1.0]
	 * @return yellow component in range [0.0, 1.0]
	 */
	public float getY() {
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			return rgbToCmyk(mComponents[2], getK());
		}

		return mComponents[2] / PERCENT_MAX;
	}

	/**
	 * Returns 'black' component in range [0.0, 1.0]
	 * @return black component in range [0.0, 1.0]
	 */
	public float getK() {
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			// K is one minus the brightest channel, e.g. rgb(204,102,0) gives 1 - 204/255 = 0.2.
			return 1.0f - Math.max(mComponents[0], Math.max(mComponents[1], mComponents[2])) / (float) 0xFF;
		}

		return mComponents[3] / PERCENT_MAX;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mAlpha;
		// Hashing and equality use the raw stored components, so an rgb color and a cmyk color
		// that render alike are never equal.
		result = prime * result + Arrays.hashCode(mComponents);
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
		Color other = (Color) obj;
		if (mAlpha != other.mAlpha)
			return false;
		if (!Arrays.equals(mComponents, other.mComponents))
			return false;
		return true;
	}

	/**
	 * Returns string representation in form rgb(r,g,b,alpha) or cmyk(c,m,y,k,alpha) depending on color space.
	 * <p>Components are represented as integer number or percent value depending on color space.</p>
	 * @param withAplha flag indicating if alpha channel should be included in string representation
	 * @return string representation of color
	 */
	public String toString(boolean withAplha) {
		// This is an identity check, so only the NONE constant prints as "none". An equal
		// transparent white built elsewhere prints as rgb(255,255,255,0).
		if (this == NONE) {
			return "none";
		}

		StringBuilder builder = new StringBuilder();
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			builder.append("rgb(");
		}
		else {
			builder.append("cmyk(");
		}

		// Stored values are printed unconverted, so cmyk appears in scaled form, e.g.
		// cmyk(50000,0,0,0).
		for (int i = 0; i < mComponents.length; i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append(mComponents[i]);
		}

		// Opaque alpha is omitted even when requested, so rgb(1,2,3) with alpha 255 prints without
		// a fourth value.
		if (withAplha && mAlpha != ALPHA_OPAQUE) {
			builder.append(",");
			builder.append(mAlpha);
		}
		builder.append(")");

		return builder.toString();
	}

	/**
	 * Returns string representation in form rgb(r,g,b,alpha) or cmyk(c,m,y,k,alpha) depending on color space.
	 * <p>Components are represented as integer number or percent value depending on color space.</p>
	 * @return string representation of color
	 */
	@Override
	public String toString() {
		return toString(true);
	}

	/**
	 * Returns string representation in rgb form
	 * @return string representation of color in rgb form
	 */
	public String toRGBString() {
		// Always rgb and never includes alpha. Cmyk colors are converted through getR, getG and
		// getB.
		StringBuilder builder = new StringBuilder();

		builder.append("rgb(");
		builder.append(getR());
		builder.append(",");
		builder.append(getG());
		builder.append(",");
		builder.append(getB());
		builder.append(")");

		return builder.toString();
	}

	/**
	 * Returns true if color is defined in rgb color space
	 * @return true if color is defined in rgb color space or false otherwise
	 */
	public boolean isRGB() {
		if (mComponents.length == Color.RGB_COMPONENT_NUMBER) {
			return true;
		}
		return false;
	}

	/**
	 * Returns default color instance
	 * @return default color instance
	 */
	public static Color getDefaultInstance() {
		// The default is opaque white, whereas NONE is transparent white.
		return fromRGBA(0xff, 0xff, 0xff, 0xff);
	}

	/**
	 * Converts color to rgb screen space and returns the three rgb color 
	 * component values in an integer array. For each color component an 
	 * integer value in range [0, 255] is assigned
	 *  
	 * @return rgb color component values in range [0, 255]
	 */
	public int[] toScreenRGB() {
		if (isRGB()) {
			return mComponents.clone();
		}

		// Cmyk input goes through ColorSpaceApproximateDeviceCMYK rather than the cmykToRgb
		// formula used by getR, getG and getB.
		float[] rgb = ColorSpaceApproximateDeviceCMYK.toRGB(new float[] { getC(), getM(), getY(), getK() });
		// Scaled values are truncated, not rounded, e.g. 0.999 * 255 = 254.7 becomes 254.
		return new int[] { (int) (255 * rgb[0]), (int) (255 * rgb[1]), (int) (255 * rgb[2]) };
	}
}
