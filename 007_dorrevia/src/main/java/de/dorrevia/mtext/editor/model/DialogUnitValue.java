/*
 * Holds a dialog layout length as an integer plus a unit and converts it between legacy row and
 * column units, abstract pixels on a fixed grid of 8 per column and 24 per row, and screen pixels.
 * The screen grid is static state set by setScreenResolution and is shared by every instance, so a
 * resolution change alters all later conversions. parse reads the text form and toString writes it
 * back. equals, hashCode and compareTo all go through getScreenPixels, so values in different
 * units count as equal when they map to the same screen pixel count.
 */
package de.dorrevia.mtext.editor.model;

public class DialogUnitValue implements Comparable<DialogUnitValue>
{
	public static final DialogUnitValue ZERO =
		new DialogUnitValue (0, DialogUnit.AbstractPixelsX);
	public static final DialogUnitValue ONE_ROW_WIDTH =
		new DialogUnitValue (1, DialogUnit.RowsWidth);
	public static final DialogUnitValue ONE_COL_WIDTH =
		new DialogUnitValue (1, DialogUnit.ColsWidth);
	public static final DialogUnitValue ONE_ROW_OFFSET =
		new DialogUnitValue (1, DialogUnit.RowsOffset);
	public static final DialogUnitValue ONE_COL_OFFSET =
		new DialogUnitValue (1, DialogUnit.ColsOffset);
	/**
	 * The fixed abstract grid that the screen grid is measured against.
	 */
	private final static int ABSTRACT_PIXELS_PER_ROW = 24;
	private final static int ABSTRACT_PIXELS_PER_COL = 8;
	/**
	 * Both screen sizes start equal to the abstract ones, which keeps both resolution factors at
	 * 1.0 until setScreenResolution runs.
	 */
	public static int SCREEN_PIXELS_PER_ROW = 24;
	public static int SCREEN_PIXELS_PER_COL = 8;
	/**
	 * Screen pixels per abstract pixel on each axis.
	 */
	private static double HORIZONTAL_RESOLUTION = 1.0;
	private static double VERTICAL_RESOLUTION = 1.0;
	private final int mValue;
	private final DialogUnit mUnit;
	
	/**
	 * Dividing by a double keeps the fraction: with 10 pixels per column the horizontal factor is
	 * 10 / 8.0 = 1.25, where integer division would give 1.
	 */
	public static void setScreenResolution (int pixelsPerColumn, int pixelsPerRow)
	{
		SCREEN_PIXELS_PER_COL = pixelsPerColumn;
		SCREEN_PIXELS_PER_ROW = pixelsPerRow;
		HORIZONTAL_RESOLUTION = pixelsPerColumn / (double)ABSTRACT_PIXELS_PER_COL;
		VERTICAL_RESOLUTION = pixelsPerRow / (double)ABSTRACT_PIXELS_PER_ROW;
	}
	
	/**
	 * Returns null for null or empty text. A "px" suffix gives abstract pixels, on the X axis only
	 * when legacyUnit is ColsOffset or ColsWidth and on Y otherwise, so "16px" with ColsOffset
	 * becomes 16 AbstractPixelsX. Text without the suffix is read as a plain number in legacyUnit.
	 * Text that is not an integer throws NumberFormatException.
	 */
	public static DialogUnitValue parse (String value, DialogUnit legacyUnit)
	throws NumberFormatException
	{
		if (value == null || value.length () == 0)
			return null;
		DialogUnit unit;
		int val;
		if (value.endsWith ("px"))
		{
			if (DialogUnit.ColsOffset.equals (legacyUnit) || DialogUnit.ColsWidth.equals (legacyUnit))
				unit = DialogUnit.AbstractPixelsX;
			else
				unit = DialogUnit.AbstractPixelsY;
			String pixelValue = value.substring (0, value.length () - 2);
			val = Integer.parseInt (pixelValue);
		}
		else
		{
			unit = legacyUnit;
			val = Integer.parseInt (value);
		}
		return new DialogUnitValue (val, unit);
	}
	
	public DialogUnitValue (int value, DialogUnit unit)
	{
		mValue = value;
		mUnit = unit;
	}

	public int getValue ()
	{
		return mValue;
	}

	public DialogUnit getUnit ()
	{
		return mUnit;
	}
	
	/**
	 * Offsets count from 1, so a RowsOffset of 1 is 0 pixels and a RowsOffset of 3 is 2 * 24 = 48.
	 * Widths are multiplied directly. Abstract pixels are scaled by the resolution factor and
	 * rounded, and screen pixels pass through unchanged.
	 */
	public int getScreenPixels ()
	{
		switch (mUnit)
		{
			case RowsWidth: return (mValue * SCREEN_PIXELS_PER_ROW);
			case RowsOffset: return ((mValue - 1) * SCREEN_PIXELS_PER_ROW);
			case ColsWidth: return (mValue * SCREEN_PIXELS_PER_COL);
			case ColsOffset: return ((mValue - 1) * SCREEN_PIXELS_PER_COL);
			case AbstractPixelsX: return (int)Math.round (HORIZONTAL_RESOLUTION * mValue);
			case AbstractPixelsY: return (int)Math.round (VERTICAL_RESOLUTION * mValue);
			case ScreenPixelsX:
			case ScreenPixelsY: return mValue;
			default: throw new IllegalArgumentException ();
		}
	}
	
	/**
	 * Legacy values are returned as they are, whether they count rows or columns. Abstract pixels
	 * on either axis are divided by 8 and rounded, so 20 becomes 2.5 and then 3. Screen pixels are
	 * divided by the current screen column width.
	 */
	public int getColumns ()
	{
		switch (mUnit)
		{
			case RowsWidth:
			case RowsOffset:
			case ColsWidth:
			case ColsOffset: return mValue;
			case AbstractPixelsX:
			case AbstractPixelsY: return (int)Math.round (mValue / 8.0);
			case ScreenPixelsX:
			case ScreenPixelsY: return (int)Math.round (mValue / (double)SCREEN_PIXELS_PER_COL);
			default: throw new IllegalArgumentException ();
		}
	}

	/**
	 * Same scheme as getColumns with 24 per row, so 36 abstract pixels is 1.5, which rounds to 2.
	 */
	public int getRows ()
	{
		switch (mUnit)
		{
			case RowsWidth:
			case RowsOffset:
			case ColsWidth:
			case ColsOffset: return mValue;
			case AbstractPixelsX:
			case AbstractPixelsY: return (int)Math.round (mValue / 24.0);
			case ScreenPixelsX:
			case ScreenPixelsY: return (int)Math.round (mValue / (double)SCREEN_PIXELS_PER_ROW);
			default: throw new IllegalArgumentException ();
		}
	}
	
	/**
	 * Screen pixels divide by the resolution factor, so 25 ScreenPixelsX at a factor of 1.25 gives
	 * 20. A ColsOffset of 3 gives (3 - 1) * 8 = 16.
	 */
	public int getAbstractPixels ()
	{
		switch (mUnit)
		{
			case RowsWidth: return (mValue * ABSTRACT_PIXELS_PER_ROW);
			case RowsOffset: return ((mValue - 1) * ABSTRACT_PIXELS_PER_ROW);
			case ColsWidth: return (mValue * ABSTRACT_PIXELS_PER_COL);
			case ColsOffset: return ((mValue - 1) * ABSTRACT_PIXELS_PER_COL);
			case AbstractPixelsX:
			case AbstractPixelsY: return mValue;
			case ScreenPixelsX: return (int)Math.round (mValue / HORIZONTAL_RESOLUTION);
			case ScreenPixelsY: return (int)Math.round (mValue / VERTICAL_RESOLUTION);
			default: throw new IllegalArgumentException ();
		}
	}
	
	@Override
	public String toString ()
	{
		StringBuilder result = new StringBuilder ();
		// Legacy values below 10 get a leading zero, so 5 prints as "05". Every pixel unit is
		// written as abstract pixels plus "px", which parse reads back as an abstract unit.
		switch (mUnit)
		{
			case RowsWidth:
			case RowsOffset:
			case ColsWidth:
			case ColsOffset:
				if (mValue < 10)
					result.append ('0');
				result.append (mValue);
				break;
			case AbstractPixelsX:
			case AbstractPixelsY:
			case ScreenPixelsX:
			case ScreenPixelsY:
				result.append (getAbstractPixels ());
				result.append ("px");
				break;
			default:
				break;
		}
		return result.toString ();
	}
	
	public int compareTo (DialogUnitValue o)
	{
		return getScreenPixels () - o.getScreenPixels ();
	}

	@Override
	public int hashCode ()
	{
		// Built from the same screen pixel count as equals, which keeps the two consistent.
		return getScreenPixels () * 31;
	}

	@Override
	public boolean equals (Object obj)
	{
		return obj instanceof DialogUnitValue &&
			((DialogUnitValue)obj).getScreenPixels () == getScreenPixels ();
	}
	
	public boolean isLegacyValue ()
	{
		return mUnit.isLegacyUnit ();
	}
	
	/**
	 * Each constant overrides isLegacyUnit: the four row and column units return true and the four
	 * pixel units return false.
	 */
	public static enum DialogUnit
	{
		/** In dialog units: number of rows for the start of a component */
		RowsOffset
		{
			@Override
			public boolean isLegacyUnit ()
			{
				return true;
			}
		},
		/** In dialog units: number of rows for the width of a component */
		RowsWidth
		{
			@Override
			public boolean isLegacyUnit ()
			{
				return true;
			}
		},
		/** In dialog units: number of columns for the start of a component */
		ColsOffset
		{
			@Override
			public boolean isLegacyUnit ()
			{
				return true;
			}
		},
		/** In dialog units: number of columns for the width of a component */
		ColsWidth
		{
			@Override
			public boolean isLegacyUnit ()
			{
				return true;
			}
		},
		/** In pixels on the abstract screen */
		AbstractPixelsX
		{
			@Override
			public boolean isLegacyUnit ()
			{
				return false;
			}
		},
		/**
		 * Abstract-screen pixels on the vertical axis, scaled by the vertical resolution.
		 */
		AbstractPixelsY
		{
			@Override
			public boolean isLegacyUnit ()
			{
				return false;
			}
		},
		/** In pixels on the current screen. */
		ScreenPixelsX
		{
			@Override
			public boolean isLegacyUnit ()
			{
				return false;
			}
		},
		/** In pixels on the current screen. */
		ScreenPixelsY
		{
			@Override
			public boolean isLegacyUnit ()
			{
				return false;
			}
		};
		
		public abstract boolean isLegacyUnit ();
	}
}
