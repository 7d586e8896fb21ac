/*
 * Represents a named AFP color by its two-byte value and turns it into RGB. A static table maps
 * each known value, X'FFxx' alternatives included, to a 0..255 RGB triple. getRGBComponents scales
 * that triple into a given color space, and toAWTColor asks an AFPColorManager for the RGB space
 * and builds an opaque AWT Color from the scaled values. Equality, hashing and toString all rest
 * on the raw value alone. The predefined constants cover every value in the table, while the
 * constructor accepts any int.
 */
package de.dorrevia.mtext.afpbox.color;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.HashMap;
import java.util.Map;

/**
 * Named AFP color value mapped to fixed RGB components. <br>
 * Values in the X'FFxx' range are alternative codes: X'FF00' and X'FF07' stand for the device default, X'FF08' for <i>Reset</i>,
 * the others for the same colors as their standard counterparts. <br>
 * Unknown values are rendered as black.
 */
public final class AFPColor implements AFPGeneralColor
{
	/**
	 * The basic triples are private and reached only through the table below.
	 */
	private static final int[] RGB_BLACK        = new int[] {0, 0, 0};
	private static final int[] RGB_WHITE        = new int[] {255, 255, 255};
	
	private static final int[] RGB_BLUE         = new int[] {0, 0, 255};
	private static final int[] RGB_RED          = new int[] {255, 0, 0};
	private static final int[] RGB_MAGENTA      = new int[] {255, 0, 255};
	private static final int[] RGB_GREEN        = new int[] {0, 255, 0};
	private static final int[] RGB_CYAN         = new int[] {0, 255, 255};
	private static final int[] RGB_YELLOW       = new int[] {255, 255, 0};

	public static final int[] RGB_BROWN         = new int[] {144, 48, 0};
	public static final int[] RGB_DARK_BLUE     = new int[] {0, 0, 170};
	public static final int[] RGB_ORANGE        = new int[] {255, 128, 0};
	public static final int[] RGB_PURPLE        = new int[] {170, 0, 170};
	public static final int[] RGB_DARK_GREEN    = new int[] {0, 146, 0};
	public static final int[] RGB_DARK_TURQUOISE= new int[] {0, 146, 170};
	public static final int[] RGB_MUSTARD       = new int[] {196, 160, 32};
	public static final int[] RGB_GRAY          = new int[] {131, 131, 131};

	/**
	 * Alternative codes exist only for device default, the six basic colors and brown, e.g.
	 * X'FF09' has no entry and is handled as unknown.
	 */
	private static final int VALUE_DEVICE_DEFAULT = 0;
	private static final int VALUE_DEVICE_DEFAULT_2 = 0xff00;
	private static final int VALUE_DEVICE_DEFAULT_3 = 0xff07;

	private static final int VALUE_BLUE = 1;
	private static final int VALUE_BLUE_2 = 0xff01;
	private static final int VALUE_RED = 2;
	private static final int VALUE_RED_2 = 0xff02;
	private static final int VALUE_MAGENTA = 3;
	private static final int VALUE_MAGENTA_2 = 0xff03;
	private static final int VALUE_GREEN = 4;
	private static final int VALUE_GREEN_2 = 0xff04;
	private static final int VALUE_CYAN = 5;
	private static final int VALUE_CYAN_2 = 0xff05;
	private static final int VALUE_YELLOW = 6;
	private static final int VALUE_YELLOW_2 = 0xff06;
	private static final int VALUE_WHITE = 7;
	private static final int VALUE_BLACK = 8;
	
	private static final int VALUE_BROWN = 16;
	private static final int VALUE_BROWN_2 = 0xff10;
	
	private static final int VALUE_DARK_BLUE = 9;
	private static final int VALUE_ORANGE = 10;
	private static final int VALUE_PURPLE = 11;
	private static final int VALUE_DARK_GREEN = 12;
	private static final int VALUE_DARK_TURQUOISE = 13;
	private static final int VALUE_MUSTARD = 14;
	private static final int VALUE_GRAY = 15;

	/**
	 * Reset has the same low byte as black (8) but maps to white.
	 */
	private static final int VALUE_RESET = 0xff08;

	/**
	 * The static block fills this map once and later code only reads it; several keys share the
	 * same triple array.
	 */
	private static final Map<Integer, int[]> RGB_COMPONENTS = new HashMap<>();


	static
	{
		// All three device-default codes render as black.
		RGB_COMPONENTS.put(VALUE_DEVICE_DEFAULT, RGB_BLACK);
		RGB_COMPONENTS.put(VALUE_DEVICE_DEFAULT_2, RGB_BLACK);
		RGB_COMPONENTS.put(VALUE_DEVICE_DEFAULT_3, RGB_BLACK);

		RGB_COMPONENTS.put(VALUE_BLUE, RGB_BLUE);
		RGB_COMPONENTS.put(VALUE_BLUE_2, RGB_BLUE);
		RGB_COMPONENTS.put(VALUE_RED, RGB_RED);
		RGB_COMPONENTS.put(VALUE_RED_2, RGB_RED);
		RGB_COMPONENTS.put(VALUE_MAGENTA, RGB_MAGENTA);
		RGB_COMPONENTS.put(VALUE_MAGENTA_2, RGB_MAGENTA);
		RGB_COMPONENTS.put(VALUE_GREEN, RGB_GREEN);
		RGB_COMPONENTS.put(VALUE_GREEN_2, RGB_GREEN);
		RGB_COMPONENTS.put(VALUE_CYAN, RGB_CYAN);
		RGB_COMPONENTS.put(VALUE_CYAN_2, RGB_CYAN);
		RGB_COMPONENTS.put(VALUE_YELLOW, RGB_YELLOW);
		RGB_COMPONENTS.put(VALUE_YELLOW_2, RGB_YELLOW);
		RGB_COMPONENTS.put(VALUE_WHITE, RGB_WHITE);
		RGB_COMPONENTS.put(VALUE_BLACK, RGB_BLACK);
		
		RGB_COMPONENTS.put(VALUE_BROWN, RGB_BROWN);
		RGB_COMPONENTS.put(VALUE_BROWN_2, RGB_BROWN);
		RGB_COMPONENTS.put(VALUE_DARK_BLUE, RGB_DARK_BLUE);
		RGB_COMPONENTS.put(VALUE_ORANGE, RGB_ORANGE);
		RGB_COMPONENTS.put(VALUE_PURPLE, RGB_PURPLE);
		RGB_COMPONENTS.put(VALUE_DARK_GREEN, RGB_DARK_GREEN);
		RGB_COMPONENTS.put(VALUE_DARK_TURQUOISE, RGB_DARK_TURQUOISE);
		RGB_COMPONENTS.put(VALUE_MUSTARD, RGB_MUSTARD);
		RGB_COMPONENTS.put(VALUE_GRAY, RGB_GRAY);

		RGB_COMPONENTS.put(VALUE_RESET, RGB_WHITE);
	}

	/**
	 * Each constant wraps one table key. BLUE and BLUE_2 hold different values, so they are not
	 * equal even though both render the same blue.
	 */
	public static final AFPColor DEVICE_DEFAULT = new AFPColor(VALUE_DEVICE_DEFAULT);
	public static final AFPColor DEVICE_DEFAULT_2 = new AFPColor(VALUE_DEVICE_DEFAULT_2);
	public static final AFPColor DEVICE_DEFAULT_3 = new AFPColor(VALUE_DEVICE_DEFAULT_3);

	public static final AFPColor BLUE  = new AFPColor(VALUE_BLUE);
	public static final AFPColor BLUE_2  = new AFPColor(VALUE_BLUE_2);
	public static final AFPColor RED  = new AFPColor(VALUE_RED);
	public static final AFPColor RED_2  = new AFPColor(VALUE_RED_2);
	public static final AFPColor MAGENTA  = new AFPColor(VALUE_MAGENTA);
	public static final AFPColor MAGENTA_2  = new AFPColor(VALUE_MAGENTA_2);
	public static final AFPColor GREEN  = new AFPColor(VALUE_GREEN);
	public static final AFPColor GREEN_2  = new AFPColor(VALUE_GREEN_2);
	public static final AFPColor CYAN  = new AFPColor(VALUE_CYAN);
	public static final AFPColor CYAN_2  = new AFPColor(VALUE_CYAN_2);
	public static final AFPColor YELLOW  = new AFPColor(VALUE_YELLOW);
	public static final AFPColor YELLOW_2  = new AFPColor(VALUE_YELLOW_2);
	public static final AFPColor WHITE  = new AFPColor(VALUE_WHITE);
	public static final AFPColor BLACK  = new AFPColor(VALUE_BLACK);

	public static final AFPColor BROWN  = new AFPColor(VALUE_BROWN);
	public static final AFPColor BROWN_2  = new AFPColor(VALUE_BROWN_2);
	public static final AFPColor DARK_BLUE  = new AFPColor(VALUE_DARK_BLUE);
	public static final AFPColor ORANGE  = new AFPColor(VALUE_ORANGE);
	public static final AFPColor PURPLE  = new AFPColor(VALUE_PURPLE);
	public static final AFPColor DARK_GREEN  = new AFPColor(VALUE_DARK_GREEN);
	public static final AFPColor DARK_TURQUOISE  = new AFPColor(VALUE_DARK_TURQUOISE);
	public static final AFPColor MUSTARD  = new AFPColor(VALUE_MUSTARD);
	public static final AFPColor GRAY  = new AFPColor(VALUE_GRAY);

	public static final AFPColor RESET  = new AFPColor(VALUE_RESET);
	
	
	/** Color value (two bytes) according to color enum values */
	public final int mValue;

	
	/**
	 * Any int is accepted. A value outside the table is kept as it is and only falls back to black
	 * when converted.
	 */
	public AFPColor(int value)
	{
		mValue = value;
	}

	@Override
	public Color toAWTColor(AFPColorManager colorManager)
			throws AFPException
	{
		// Find RGB colors
		ColorSpace cs = colorManager.getAWTColorSpace(AFPColorSpace.RGB);
		// A missing RGB space and one without exactly three components both end in
		// AFPAssortedException, because getRGBComponents fills three components by index.
		if (cs == null)
			throw new AFPAssortedException(String.format("No AWT color space not assigned for %s", cs));
		else if (cs.getNumComponents() != 3)
			throw new AFPAssortedException(String.format("Invalid number of components: %s", cs));
		
		// The scaled components go straight into the AWT Color with alpha 1, so the result is
		// fully opaque.
		float[] norms = getRGBComponents(cs);
		// Construct AWT color
		return new Color(cs, norms, 1);
	}
	
	/**
	 * RGB components scaled to the value range of the given color space.
	 */
	public float[] getRGBComponents(ColorSpace cs)
	{
		// Values missing from the table fall back to the black entry instead of failing, e.g.
		// X'0011' gives {0, 0, 0}.
		int[] comps = RGB_COMPONENTS.get(mValue);
		if (comps == null)
			comps = RGB_COMPONENTS.get(VALUE_BLACK);
		float[] norms = new float[3];
		for (int i = 0; i < 3; i++)
		{
			float colorMax = cs.getMaxValue(i);
			float colorMin = cs.getMinValue(i);
			// This maps 0..255 linearly onto the component's [min, max]. For brown {144, 48, 0} in
			// a space ranging from 0 to 1 it gives about 0.565, 0.188 and 0. For a space from -1
			// to 1, 144 gives 144 * 2 / 255 - 1, about 0.129.
			norms[i] = comps[i] * (colorMax-colorMin) / 255.0f + colorMin;
		}
		return norms;
	}

	@Override
	public String toString()
	{
		// Alternative codes print the same name as their standard counterpart, except the
		// device-default alternatives, which are marked as alternative. Values without a case
		// print as four hex digits, e.g. 0x11 as X'0011'.
		switch (mValue)
		{
			case VALUE_DEVICE_DEFAULT: return "Device default";
			case VALUE_DEVICE_DEFAULT_2: return "Device default (alternative)";
			case VALUE_DEVICE_DEFAULT_3: return "Device default (alternative)";
			case VALUE_RESET: return "Reset";
	
			case VALUE_BLUE: return "Blue";
			case VALUE_BLUE_2: return "Blue";
			case VALUE_RED: return "Red";
			case VALUE_RED_2: return "Red";
			case VALUE_MAGENTA: return "Magenta";
			case VALUE_MAGENTA_2: return "Magenta";
			case VALUE_GREEN: return "Green";
			case VALUE_GREEN_2: return "Green";
			case VALUE_CYAN: return "Cyan";
			case VALUE_CYAN_2: return "Cyan";
			case VALUE_YELLOW: return "Yellow";
			case VALUE_YELLOW_2: return "Yellow";
			case VALUE_WHITE: return "White";
			case VALUE_BLACK: return "Black";

			case VALUE_BROWN: return "Brown";
			case VALUE_BROWN_2: return "Brown";
			case VALUE_DARK_BLUE: return "Dark blue";
			case VALUE_ORANGE: return "Orange";
			case VALUE_PURPLE: return "Purple";
			case VALUE_DARK_GREEN: return "Dark green";
			case VALUE_DARK_TURQUOISE: return "Dark turquoise";
			case VALUE_MUSTARD: return "Mustard";
			case VALUE_GRAY: return "Gray";
			
			default: return String.format("X'%04x'", mValue);
		}
	}

	@Override
	public int hashCode()
	{
		// The raw value serves as the hash, which fits equals comparing only mValue.
		return mValue;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// The classes must match exactly, so an AFPColor never equals another AFPGeneralColor
		// implementation, even one describing the same color.
		if (obj == null || getClass() != obj.getClass())
			return false;
		AFPColor other = (AFPColor) obj;
		return mValue == other.mValue;
	}
}
