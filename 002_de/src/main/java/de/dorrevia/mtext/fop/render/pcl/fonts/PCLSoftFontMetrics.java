/*
 * Declares per-character widths and a unit converter for PCL soft-font metrics; convertY defaults
 * to convertX for both value types, so converters that scale both axes alike only implement
 * convertX.
 */
package de.dorrevia.mtext.fop.render.pcl.fonts;

public interface PCLSoftFontMetrics
{
    int getWidth(int ch);
    
    UnitConverter getUnitConverter();
    
    static abstract class UnitConverter
    {
	public abstract double convertX(double unit, boolean horizontal);
	public abstract int convertX(int unit, boolean horizontal);
	
	public double convertY(double unit, boolean horizontal)
	{
	    return convertX(unit, horizontal);
	}
	
	public int convertY(int unit, boolean horizontal)
	{
	    return convertX(unit, horizontal);
	}
	
    }
}
