package de.dorrevia.mtext.editor.model;

/**
 * A length in one of several units. Equality, ordering and hash code all go by getScreenPixels, so
 * at the default resolution ColsWidth 1 equals 8 abstract pixels.
 */
public class DialogUnitValue implements Comparable<DialogUnitValue> {
	
	/**
	 * Units in dialog boxes are measured in dialog box units because different display devices have different resolutions and
	 * aspect ratios. If an application uses the base units provided by Windows when it creates a dialog box, it can ensure
	 * that the proportions of the dialog box are maintained across different display devices.
	 */
	public static enum DialogUnit {
		/** Used in mgraf syntax, values will be mapped using dialog units. */
		RowsOffset {
			@Override
			public boolean isLegacyUnit() {
				return true;
			}
		},
		/** Used in mgraf syntax, values will be mapped using dialog units. */
		RowsWidth {
			@Override
			public boolean isLegacyUnit() {
				return true;
			}
		},
		/** Used in mgraf syntax, values will be mapped using dialog units. */
		ColsOffset {
			@Override
			public boolean isLegacyUnit() {
				return true;
			}
		},
		/** Used in mgraf syntax, values will be mapped using dialog units. */
		ColsWidth {
			@Override
			public boolean isLegacyUnit() {
				return true;
			}
		},
		/** Values are given as absolute pixels, but measured horizontally using 8 pixels per column width. */
		AbstractPixelsX {
			@Override
			public boolean isLegacyUnit() {
				return false;
			}
		},
		/** Values are given as absolute pixels, but measured vertically using 24 pixels per row height. */
		AbstractPixelsY {
			@Override
			public boolean isLegacyUnit() {
				return false;
			}
		},
		/** Values are given as absolute pixels, but measured horizontally using the screen resolution. */
		ScreenPixelsX {
			@Override
			public boolean isLegacyUnit() {
				return false;
			}
		},
		/** Values are given as absolute pixels, but measured vertically using the screen resolution. */
		ScreenPixelsY {
			@Override
			public boolean isLegacyUnit() {
				return false;
			}
		};
		
		public abstract boolean isLegacyUnit();
	}
	
	/**
	 * Zero in any unit gives 0 screen pixels, so this equals every zero value.
	 */
	public static final DialogUnitValue ZERO = new DialogUnitValue(0, DialogUnit.AbstractPixelsX);
	
	public static final DialogUnitValue ONE_ROW_WIDTH = new DialogUnitValue(1, DialogUnit.RowsWidth);
	public static final DialogUnitValue ONE_COL_WIDTH = new DialogUnitValue(1, DialogUnit.ColsWidth);
	public static final DialogUnitValue ONE_ROW_OFFSET = new DialogUnitValue(1, DialogUnit.RowsOffset);
	public static final DialogUnitValue ONE_COL_OFFSET = new DialogUnitValue(1, DialogUnit.ColsOffset);
	
	private static final int ABSTRACT_PIXELS_PER_ROW = 24;
	private static final int ABSTRACT_PIXELS_PER_COL = 8;
	
	/**
	 * Current screen resolution, may be set once on initialization. Used for conversion from screen pixels to dialog units.
	 */
	public static int SCREEN_PIXELS_PER_ROW = ABSTRACT_PIXELS_PER_ROW;
	/**
	 * Current screen resolution, may be set once on initialization. Used for conversion from screen pixels to dialog units.
	 */
	public static int SCREEN_PIXELS_PER_COL = ABSTRACT_PIXELS_PER_COL;
	
	/**
	 * Ratios of screen pixels to abstract pixels. Both stay 1 until setScreenResolution is called,
	 * so abstract and screen pixels coincide by default.
	 */
	private static double HORIZONTAL_RESOLUTION = 1;
	private static double VERTICAL_RESOLUTION = 1;
	
	/**
	 * Sets the horizontal and vertical resolution (in pixels per row or column). Entries with {@link DialogUnit#AbstractPixelsX}
	 * or {@link DialogUnit#AbstractPixelsY} will be scaled using these resolution values.
	 * 
	 * @param pixelsPerColumn horizontal screen resolution
	 * @param pixelsPerRow vertical screen resolution
	 */
	public static void setScreenResolution(int pixelsPerColumn, int pixelsPerRow) {
		// Example: 10 pixels per column and 30 per row give ratios of 1.25 and 1.25. Both
		// arguments must be positive, because the screen conversions divide by them. The setting
		// is global, so it changes equals and hashCode of values that already exist.
		SCREEN_PIXELS_PER_COL = pixelsPerColumn;
		SCREEN_PIXELS_PER_ROW = pixelsPerRow;
		
		HORIZONTAL_RESOLUTION = pixelsPerColumn / (double) ABSTRACT_PIXELS_PER_COL;
		VERTICAL_RESOLUTION = pixelsPerRow / (double) ABSTRACT_PIXELS_PER_ROW;
	}
	
	/**
	 * Null or empty text returns null. A "px" suffix gives abstract pixels: X for column units, Y
	 * for anything else, including null. Examples: "16px" with ColsWidth gives 16 AbstractPixelsX,
	 * and "3" with RowsOffset gives RowsOffset 3. Text is not trimmed, and anything that is not an
	 * integer throws NumberFormatException.
	 */
	public static DialogUnitValue parse(String value, DialogUnit legacyUnit) throws NumberFormatException {
		if (value == null || value.length() == 0) {
			return null;
		}
		
		DialogUnit unit;
		int val;
		if (value.endsWith("px")) {
			if (DialogUnit.ColsOffset.equals(legacyUnit) || DialogUnit.ColsWidth.equals(legacyUnit)) {
				unit = DialogUnit.AbstractPixelsX;
			}
			else {
				unit = DialogUnit.AbstractPixelsY;
			}
			String pixelValue = value.substring(0, value.length() - 2);
			val = Integer.parseInt(pixelValue);
		}
		else {
			unit = legacyUnit;
			val = Integer.parseInt(value);
		}
		
		return new DialogUnitValue(val, unit);
	}
	
	private final int mValue;
	private final DialogUnit mUnit;
	
	public DialogUnitValue(int value, DialogUnit unit) {
		mValue = value;
		mUnit = unit;
	}
	
	public int getValue() {
		return mValue;
	}
	
	public DialogUnit getUnit() {
		return mUnit;
	}
	
	/**
	 * Offsets are 1-based and widths are not. At the default resolution, ColsOffset 3 is (3-1)*8 =
	 * 16 pixels and ColsWidth 3 is 24.
	 */
	public int getScreenPixels() {
		int result;
		
		switch (mUnit) {
			case ColsOffset : {
				result = (mValue - 1) * SCREEN_PIXELS_PER_COL;
				break;
			}
			case ColsWidth : {
				result = mValue * SCREEN_PIXELS_PER_COL;
				break;
			}
			case RowsOffset : {
				result = (mValue - 1) * SCREEN_PIXELS_PER_ROW;
				break;
			}
			case RowsWidth : {
				result = mValue * SCREEN_PIXELS_PER_ROW;
				break;
			}
			case AbstractPixelsX : {
				// Example: 16 abstract pixels at a horizontal ratio of 1.25 give 20 screen pixels.
				result = (int) Math.round(HORIZONTAL_RESOLUTION * mValue);
				break;
			}
			case AbstractPixelsY : {
				result = (int) Math.round(VERTICAL_RESOLUTION * mValue);
				break;
			}
			case ScreenPixelsX :
			case ScreenPixelsY : {
				result = mValue;
				break;
			}
			default : {
				throw new IllegalArgumentException();
			}
		}
		
		return result;
	}
	
	/**
	 * Legacy units are returned unchanged, offsets included. Pixel values are rounded to the
	 * nearest column: 12 abstract pixels is 1.5 columns, which rounds to 2.
	 */
	public int getColumns() {
		int result;
		
		switch (mUnit) {
			case ColsOffset :
			case ColsWidth : {
				result = mValue;
				break;
			}
			case RowsOffset :
			case RowsWidth : {
				result = mValue;
				break;
			}
			case AbstractPixelsX : {
				result = (int) Math.round(mValue / (double) ABSTRACT_PIXELS_PER_COL);
				break;
			}
			case AbstractPixelsY : {
				result = (int) Math.round(mValue / (double) ABSTRACT_PIXELS_PER_COL);
				break;
			}
			case ScreenPixelsX :
			case ScreenPixelsY : {
				result = (int) Math.round(mValue / (double) SCREEN_PIXELS_PER_COL);
				break;
			}
			default : {
				throw new IllegalArgumentException();
			}
		}
		
		return result;
	}
	
	/**
	 * Same as getColumns, per row: 36 abstract pixels is 1.5 rows, which rounds to 2.
	 */
	public int getRows() {
		int result;
		
		switch (mUnit) {
			case ColsOffset :
			case ColsWidth : {
				result = mValue;
				break;
			}
			case RowsOffset :
			case RowsWidth : {
				result = mValue;
				break;
			}
			case AbstractPixelsX : {
				result = (int) Math.round(mValue / (double) ABSTRACT_PIXELS_PER_ROW);
				break;
			}
			case AbstractPixelsY : {
				result = (int) Math.round(mValue / (double) ABSTRACT_PIXELS_PER_ROW);
				break;
			}
			case ScreenPixelsX :
			case ScreenPixelsY : {
				result = (int) Math.round(mValue / (double) SCREEN_PIXELS_PER_ROW);
				break;
			}
			default : {
				throw new IllegalArgumentException();
			}
		}
		
		return result;
	}
	
	/**
	 * Screen pixels are converted back through the ratio: 20 screen pixels at 1.25 give 16.
	 */
	public int getAbstractPixels() {
		int result;
		
		switch (mUnit) {
			case ColsOffset : {
				result = (mValue - 1) * ABSTRACT_PIXELS_PER_COL;
				break;
			}
			case ColsWidth : {
				result = mValue * ABSTRACT_PIXELS_PER_COL;
				break;
			}
			case RowsOffset : {
				result = (mValue - 1) * ABSTRACT_PIXELS_PER_ROW;
				break;
			}
			case RowsWidth : {
				result = mValue * ABSTRACT_PIXELS_PER_ROW;
				break;
			}
			case AbstractPixelsX :
			case AbstractPixelsY : {
				result = mValue;
				break;
			}
			case ScreenPixelsX : {
				result = (int) Math.round(mValue / HORIZONTAL_RESOLUTION);
				break;
			}
			case ScreenPixelsY : {
				result = (int) Math.round(mValue / VERTICAL_RESOLUTION);
				break;
			}
			default : {
				throw new IllegalArgumentException();
			}
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		// Legacy units are padded to two digits ("05"). Pixel units are written as abstract pixels
		// with "px", so parse reads back screen pixel values as abstract pixels.
		StringBuilder result = new StringBuilder();
		
		switch (mUnit) {
			case ColsWidth :
			case ColsOffset :
			case RowsWidth :
			case RowsOffset : {
				if (mValue < 10) {
					result.append('0');
				}
				result.append(mValue);
				break;
			}
			case AbstractPixelsX : 
			case AbstractPixelsY :
			case ScreenPixelsX : 
			case ScreenPixelsY : {
				result.append(getAbstractPixels());
				result.append("px");
				break;
			}
		}
		
		return result.toString();
	}

	@Override
	public int compareTo(DialogUnitValue o) {
		return getScreenPixels() - o.getScreenPixels();
	}

	@Override
	public int hashCode() {
		// Derived from screen pixels to stay consistent with equals.
		return getScreenPixels() * 31;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DialogUnitValue) {
			if (((DialogUnitValue) obj).getScreenPixels() == getScreenPixels()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isLegacyValue() {
		return mUnit.isLegacyUnit();
	}
}
