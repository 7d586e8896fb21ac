/*
 * Maps integer color codes to fixed RGB triples and display names, and turns a code into a
 * java.awt.Color in the RGB color space that an AFPColorManager supplies. The static
 * RGB_COMPONENTS table is built once from the VALUE_ constants and RGB_ arrays. toAWTColor checks
 * the manager's RGB space, then calls getRGBComponents, which looks up the triple and scales it
 * into that space's range. A base code and its 0xff-prefixed variant share one triple and one
 * name, yet stay distinct for equals and hashCode, which compare only mValue.
 */
package de.dorrevia.mtext.afpbox.color;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.HashMap;
import java.util.Map;

public final class AFPColor implements AFPGeneralColor
	{
	/**
	 * new int[3] is zero-filled, so this is {0, 0, 0}; this one array backs black, all three
	 * device-default codes and the fallback for unknown codes.
	 */
	private static final int[] RGB_BLACK = new int[3];
	private static final int[] RGB_WHITE = { 255, 255, 255 };
	private static final int[] RGB_BLUE = { 0, 0, 255 };
	private static final int[] RGB_RED = { 255, 0, 0 };
	private static final int[] RGB_MAGENTA = { 255, 0, 255 };
	private static final int[] RGB_GREEN = { 0, 255, 0 };
	private static final int[] RGB_CYAN = { 0, 255, 255 };
	private static final int[] RGB_YELLOW = { 255, 255, 0 };
	
	/**
	 * Each array holds red, green, blue as values in 0..255, the range that getRGBComponents
	 * divides by.
	 */
	public static final int[] RGB_BROWN = { 0x90, 0x30, 0x00 };
	public static final int[] RGB_DARK_BLUE = { 0, 0, 0xaa };
	public static final int[] RGB_ORANGE = { 0xff, 0x80, 0x00 };
	public static final int[] RGB_PURPLE = { 0xaa, 0x00, 0xaa };
	public static final int[] RGB_DARK_GREEN = { 0, 0x92, 0 };
	public static final int[] RGB_DARK_TURQUOISE = { 0, 0x92, 0xaa };
	public static final int[] RGB_MUSTARD = { 0xc4, 0xa0, 0x20 };
	public static final int[] RGB_GRAY = { 0x83, 0x83, 0x83 };

	
	/**
	 * Paired constants such as VALUE_BLUE and VALUE_BLUE_2 are different codes that the table and
	 * toString treat as the same color; only the mValue comparison in equals keeps them apart.
	 */
	private static final int VALUE_DEVICE_DEFAULT = 0x00;
	private static final int VALUE_DEVICE_DEFAULT_2 = 0xff00;
	private static final int VALUE_DEVICE_DEFAULT_3 = 0xff07;
	
	private static final int VALUE_BLUE = 0x01;
	private static final int VALUE_BLUE_2 = 0xff01;
	private static final int VALUE_RED = 0x02;
	private static final int VALUE_RED_2 = 0xff02;
	private static final int VALUE_MAGENTA = 0x03;
	private static final int VALUE_MAGENTA_2 = 0xff03;
	private static final int VALUE_GREEN = 0x04;
	private static final int VALUE_GREEN_2 = 0xff04;
	private static final int VALUE_CYAN = 0x05;
	private static final int VALUE_CYAN_2 = 0xff05;
	private static final int VALUE_YELLOW = 0x06;
	private static final int VALUE_YELLOW_2 = 0xff06;

	private static final int VALUE_WHITE = 0x07;

	private static final int VALUE_BLACK = 0x08;
	
	private static final int VALUE_BROWN = 0x10;
	private static final int VALUE_BROWN_2 = 0xff10;
	
	private static final int VALUE_DARK_BLUE = 0x09;
	private static final int VALUE_ORANGE = 0x0A;
	private static final int VALUE_PURPLE = 0x0B;
	private static final int VALUE_DARK_GREEN = 0x0C;
	private static final int VALUE_DARK_TURQUOISE = 0x0D;
	private static final int VALUE_MUSTARD = 0x0E;
	private static final int VALUE_GRAY = 0x0F;
	
	/**
	 * Unlike the device-default codes, which map to black, VALUE_RESET maps to white in
	 * RGB_COMPONENTS.
	 */
	private static final int VALUE_RESET = 0xff08;
	
	/**
	 * Maps a color code to its 0..255 RGB triple; getRGBComponents renders codes absent from it as
	 * black.
	 */
	private static final Map<Integer, int[]> RGB_COMPONENTS;
	
	static
		{
		RGB_COMPONENTS = new HashMap<>();
		
		RGB_COMPONENTS.put( VALUE_DEVICE_DEFAULT, RGB_BLACK );
		RGB_COMPONENTS.put( VALUE_DEVICE_DEFAULT_2, RGB_BLACK );
		RGB_COMPONENTS.put( VALUE_DEVICE_DEFAULT_3, RGB_BLACK );
		
		RGB_COMPONENTS.put( VALUE_BLUE, RGB_BLUE );
		RGB_COMPONENTS.put( VALUE_BLUE_2, RGB_BLUE );
		RGB_COMPONENTS.put( VALUE_RED, RGB_RED );
		RGB_COMPONENTS.put( VALUE_RED_2, RGB_RED );
		RGB_COMPONENTS.put( VALUE_MAGENTA, RGB_MAGENTA );
		RGB_COMPONENTS.put( VALUE_MAGENTA_2, RGB_MAGENTA );
		RGB_COMPONENTS.put( VALUE_GREEN, RGB_GREEN );
		RGB_COMPONENTS.put( VALUE_GREEN_2, RGB_GREEN );
		RGB_COMPONENTS.put( VALUE_CYAN, RGB_CYAN );
		RGB_COMPONENTS.put( VALUE_CYAN_2, RGB_CYAN );
		RGB_COMPONENTS.put( VALUE_YELLOW, RGB_YELLOW );
		RGB_COMPONENTS.put( VALUE_YELLOW_2, RGB_YELLOW );
		
		RGB_COMPONENTS.put( VALUE_WHITE, RGB_WHITE );
		
		RGB_COMPONENTS.put( VALUE_BLACK, RGB_BLACK );
		
		RGB_COMPONENTS.put( VALUE_BROWN, RGB_BROWN );
		RGB_COMPONENTS.put( VALUE_BROWN_2, RGB_BROWN );
		
		RGB_COMPONENTS.put( VALUE_DARK_BLUE, RGB_DARK_BLUE );
		RGB_COMPONENTS.put( VALUE_ORANGE, RGB_ORANGE );
		RGB_COMPONENTS.put( VALUE_PURPLE, RGB_PURPLE );
		RGB_COMPONENTS.put( VALUE_DARK_GREEN, RGB_DARK_GREEN );
		RGB_COMPONENTS.put( VALUE_DARK_TURQUOISE, RGB_DARK_TURQUOISE );
		RGB_COMPONENTS.put( VALUE_MUSTARD, RGB_MUSTARD );
		RGB_COMPONENTS.put( VALUE_GRAY, RGB_GRAY );
		
		RGB_COMPONENTS.put( VALUE_RESET, RGB_WHITE );
		}
	
	/**
	 * Shared instances for the codes in the table; an AFPColor can also be built for any other
	 * int, and it still converts (as black) and prints in hex.
	 */
	public static final AFPColor DEVICE_DEFAULT = new AFPColor( VALUE_DEVICE_DEFAULT );
	public static final AFPColor DEVICE_DEFAULT_2 = new AFPColor( VALUE_DEVICE_DEFAULT_2 );
	public static final AFPColor DEVICE_DEFAULT_3 = new AFPColor( VALUE_DEVICE_DEFAULT_3 );
	public static final AFPColor BLUE = new AFPColor( VALUE_BLUE );
	public static final AFPColor BLUE_2 = new AFPColor( VALUE_BLUE_2 );
	public static final AFPColor RED = new AFPColor( VALUE_RED );
	public static final AFPColor RED_2 = new AFPColor( VALUE_RED_2 );
	public static final AFPColor MAGENTA = new AFPColor( VALUE_MAGENTA );
	public static final AFPColor MAGENTA_2 = new AFPColor( VALUE_MAGENTA_2 );
	public static final AFPColor GREEN = new AFPColor( VALUE_GREEN );
	public static final AFPColor GREEN_2 = new AFPColor( VALUE_GREEN_2 );
	public static final AFPColor CYAN = new AFPColor( VALUE_CYAN );
	public static final AFPColor CYAN_2 = new AFPColor( VALUE_CYAN_2 );
	public static final AFPColor YELLOW = new AFPColor( VALUE_YELLOW );
	public static final AFPColor YELLOW_2 = new AFPColor( VALUE_YELLOW_2 );
	public static final AFPColor WHITE = new AFPColor( VALUE_WHITE );
	public static final AFPColor BLACK = new AFPColor( VALUE_BLACK );
	public static final AFPColor BROWN = new AFPColor( VALUE_BROWN );
	public static final AFPColor BROWN_2 = new AFPColor( VALUE_BROWN_2 );
	public static final AFPColor DARK_BLUE = new AFPColor( VALUE_DARK_BLUE );
	public static final AFPColor ORANGE = new AFPColor( VALUE_ORANGE );
	public static final AFPColor PURPLE = new AFPColor( VALUE_PURPLE );
	public static final AFPColor DARK_GREEN = new AFPColor( VALUE_DARK_GREEN );
	public static final AFPColor DARK_TURQUOISE = new AFPColor( VALUE_DARK_TURQUOISE );
	public static final AFPColor MUSTARD = new AFPColor( VALUE_MUSTARD );
	public static final AFPColor GRAY = new AFPColor( VALUE_GRAY );
	
	public static final AFPColor RESET = new AFPColor( VALUE_RESET );

	/**
	 * The raw color code; any int is accepted, and it alone decides the lookup, the name, hashCode
	 * and equals.
	 */
	public final int mValue;
	
	public AFPColor( int value )
		{
		mValue = value;
		}
	
	/**
	 * The manager must assign a three-component AWT color space to AFPColorSpace.RGB; if that
	 * space is missing or has another size, AFPAssortedException is thrown before any lookup. The
	 * returned Color is fully opaque, with alpha 1.0.
	 */
	@Override
	public Color toAWTColor( AFPColorManager colorManager ) throws AFPException
		{
		final ColorSpace rgbColorSpace = colorManager.getAWTColorSpace( AFPColorSpace.RGB );
		if ( rgbColorSpace == null )
			throw new AFPAssortedException( String.format( "No AWT color space not assigned for %s", AFPColorSpace.RGB ) );
		if ( rgbColorSpace.getNumComponents() != 3 )
			throw new AFPAssortedException( String.format( "Invalid number of components: %s", rgbColorSpace ) );

		final float[] normalizedComponents = getRGBComponents( rgbColorSpace );
		
		final Color color = new Color( rgbColorSpace, normalizedComponents, 1.0f );
		return color;
		}

	/**
	 * Scales each 0..255 channel linearly into the space's [min, max] range for that component: in
	 * a 0..1 space, RGB_BROWN {0x90, 0x30, 0x00} gives {144/255, 48/255, 0}, about {0.565, 0.188,
	 * 0}. It returns a new array on each call, so callers such as the highlight conversion may
	 * modify the result.
	 */
	public float[] getRGBComponents( ColorSpace rgbColorSpace )
		{
		int[] components = RGB_COMPONENTS.get( mValue );
		if ( components == null )
			components = RGB_COMPONENTS.get( VALUE_BLACK ); // unknown values fall back to black

		float[] normalizedComponents = new float[3];
		for ( int i = 0; i < 3; i++ )
			{
			final float maxValue = rgbColorSpace.getMaxValue( i );
			final float minValue = rgbColorSpace.getMinValue( i );
			
			// The multiply comes before the divide by 255, so 0 lands exactly on minValue and 255
			// exactly on maxValue.
			normalizedComponents[i] = components[i] * ( maxValue - minValue ) / 255.0f + minValue;
			}
		return normalizedComponents;
		}
	
	@Override
	public String toString()
		{
		// A base code and its 0xff-prefixed variant share a label, except for the device-default
		// codes, whose variants get a label of their own.
		switch ( mValue )
			{
			case VALUE_BLUE:
			case VALUE_BLUE_2:
				return "Blue";
			case VALUE_RED:
			case VALUE_RED_2:
				return "Red";
			case VALUE_MAGENTA:
			case VALUE_MAGENTA_2:
				return "Magenta";
			case VALUE_GREEN:
			case VALUE_GREEN_2:
				return "Green";
			case VALUE_CYAN:
			case VALUE_CYAN_2:
				return "Cyan";
			case VALUE_YELLOW:
			case VALUE_YELLOW_2:
				return "Yellow";
			case VALUE_WHITE:
				return "White";
			case VALUE_BLACK:
				return "Black";
			case VALUE_BROWN:
			case VALUE_BROWN_2:
				return "Brown";
			case VALUE_DEVICE_DEFAULT:
				return "Device default";
			case VALUE_DEVICE_DEFAULT_2:
			case VALUE_DEVICE_DEFAULT_3:
				return "Device default (alternative)";
				
			case VALUE_DARK_BLUE:
				return "Dark blue";
			case VALUE_ORANGE:
				return "Orange";
			case VALUE_PURPLE:
				return "Purple";
			case VALUE_DARK_GREEN:
				return "Dark green";
			case VALUE_DARK_TURQUOISE:
				return "Dark turquoise";
			case VALUE_MUSTARD:
				return "Mustard";
			case VALUE_GRAY:
				return "Gray";

			case VALUE_RESET:
				return "Reset";
			default:
				// A code without a name prints as at least four hex digits, e.g. 0x11 becomes
				// X'0011'.
				return String.format( "X'%04x'", mValue );
			}
		}

	@Override
	public int hashCode()
		{
		return mValue;
		}

	@Override
	public boolean equals( Object obj )
		{
		if ( this == obj )
			return true;
		// Requires exactly this class and then compares only mValue, so BLUE and BLUE_2 are
		// unequal even though they render the same.
		if ( obj == null || getClass() != obj.getClass() )
			return false;
		AFPColor other = (AFPColor) obj;
		if ( mValue != other.mValue )
			return false;
		return true;
		}
	}
