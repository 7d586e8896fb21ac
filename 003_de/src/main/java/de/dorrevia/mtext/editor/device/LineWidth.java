/*
 * Holds a line width as an integer plus a unit. In STANDARD units the integer is a step from 0 to
 * 6 in multiples of LINE_WIDTH points; in ABSOLUTE units it is a count of twips. getPointWidth
 * converts either form to points, toAbsoluteUnit rewrites a standard width as twips, and
 * toMTextString appends the unit name only for absolute widths.
 */
package de.dorrevia.mtext.editor.device;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.UnitValue;

public class LineWidth {

	public static final float LINE_WIDTH = (float)0.426;

	public enum LineWidthUnit {
		STANDARD, // standard unit: index 0 to 6 into LINE_WIDTH_TABLE
		ABSOLUTE  // absolute unit: twips (1/1440 inch)
	}

	/**
	 * Entry n is n times LINE_WIDTH points, so step 3 gives about 1.278 points and step 0 gives a
	 * zero width.
	 */
	static final float LINE_WIDTH_TABLE[] = { 0.0f,LINE_WIDTH,2*LINE_WIDTH,3*LINE_WIDTH,4*LINE_WIDTH,5*LINE_WIDTH,6*LINE_WIDTH };

	private final int mLineWidth;
	private final LineWidthUnit mWidthUnits;
	
	public static final LineWidth DEFAULT = new LineWidth(1);

	public LineWidth(int lineWidth){
		super();
		mLineWidth = lineWidth;
		mWidthUnits = LineWidthUnit.STANDARD;
	}

	public LineWidth(int lineWidth,LineWidthUnit widthUnits){
		super();
		mLineWidth = lineWidth;
		mWidthUnits = widthUnits;
	}
	
	public int getLineWidth() {
		return mLineWidth;
	}

	public LineWidthUnit getWidthUnits(){
		return mWidthUnits;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mLineWidth;
		if( mWidthUnits != null)
			result = prime * result + mWidthUnits.ordinal();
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
		LineWidth other = (LineWidth) obj;
		if (mLineWidth != other.mLineWidth)
			return false;
		if (mWidthUnits != other.mWidthUnits)
			return false;
		
		return true;
	}

	public float getPointWidth() {
		if(getWidthUnits() == LineWidthUnit.STANDARD) {
			// A standard width outside 0..6, such as 9 or -1, is drawn as step 1 (0.426 points)
			// rather than indexing out of range.
			if((getLineWidth() < 0) || (getLineWidth() > 6)) return LINE_WIDTH_TABLE[1];
			return LINE_WIDTH_TABLE[getLineWidth()];
		}
		return (float)Constants.twipsToPoint(getLineWidth());
	}
	
	public String toMTextString(){
		String result = Integer.toString(getLineWidth());
		if(LineWidthUnit.ABSOLUTE.equals(mWidthUnits)){
			result = result + UnitValue.INTERNAL.getName();
		}
		return result;				
	}

	public LineWidth toAbsoluteUnit(){
		// The converted twips value is truncated by the int cast; widths that are already absolute
		// are returned unchanged.
		if(getWidthUnits() == LineWidthUnit.STANDARD) return new LineWidth((int)Constants.pointToTwips(getPointWidth()),LineWidthUnit.ABSOLUTE);
		return this;					
	}

}
