/*
 * Holds a length stored internally in twips together with the unit it was created in. The
 * constructor converts the input to twips, and getValue converts back, rounded to a number of
 * decimals. toString appends the unit name, and parse reads a numeric prefix followed by a unit
 * suffix. equals, hashCode and compareTo all work on the value rounded to whole twips, because
 * getValue(INTERNAL) applies Math.round.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.util.UnitConvert;

import java.text.ParseException;

public class UnitValue
implements Comparable
{
  private final double mValue;
  private final Unit mUnit;
  
  /**
   * Converts value into twips according to unit. cm and mm are first turned into inches, e.g. 2.54
   * cm becomes 1 inch before inchToTwips. Points are multiplied by 1000 into millipoints, e.g.
   * 12.5 pt becomes 12500. Millipoint input is truncated to int before conversion. An unknown unit
   * id is stored unchanged.
   */
  public UnitValue(double value, Unit unit)
  {
    mUnit = unit;
    switch(unit.getId())
    {
      case CM_ID:
        mValue = Constants.inchToTwips(value / 2.54);
        break;
      case TWIPS_ID:
        mValue = value;
        break;
      case MM_ID:
        mValue = Constants.inchToTwips(value / 25.4);
        break;
      case INCH_ID:
        mValue = Constants.inchToTwips(value);
        break;
      case MILLIPOINT_ID:
        mValue = UnitConvert.areaLengthToView((int)value);
        break;
      case MGRAF_UNIT_ID:
        mValue = Constants.mgrafToTwips(value);
        break;
      case POINT_ID:
        mValue = UnitConvert.areaLengthToView((int)(value * 1000));
        break;
      default:
        mValue = value;
    }
  }
  

  public Unit getUnit()
  {
    return mUnit;
  }
  
  /**
   * A null unit returns the raw unrounded twips. Other units round at the given number of
   * decimals, e.g. 2.345 cm with decimals 2 gives 234.5, rounded to 235, then 2.35. Twips ignore
   * decimals and are rounded to a whole number, and an unknown unit id returns the raw value.
   */
  public double getValue(Unit unit, int decimals)
  {
    if (unit==null) return mValue;
    switch (unit.getId())
    {
      case CM_ID: return Math.round(Constants.twipsToInch(mValue)*2.54*Math.pow(10, decimals))/Math.pow(10, decimals);
      case TWIPS_ID: return Math.round(mValue);
      case MM_ID: return Math.round(Constants.twipsToInch(mValue)*25.4*Math.pow(10, decimals))/Math.pow(10, decimals);
      case INCH_ID: return Math.round(Constants.twipsToInch(mValue)*Math.pow(10, decimals))/Math.pow(10, decimals);
      case MILLIPOINT_ID: return Math.round(UnitConvert.viewLengthToArea(mValue)*Math.pow(10, decimals))/Math.pow(10, decimals);
      case MGRAF_UNIT_ID: return Math.round(Constants.twipsToMGraf(mValue)*Math.pow(10, decimals))/Math.pow(10, decimals);
      case POINT_ID: return Math.round(UnitConvert.viewLengthToArea(mValue/1000)*Math.pow(10, decimals))/Math.pow(10, decimals);
    }
    return mValue;
    
  }

  public double getValue(Unit unit)
  {
    return getValue(unit, 2);
  }


  public String toString()
  {
    return toString(CM);
  }
  
  public String toString(Unit unit)
  {
    return toString(unit, 2);
  }
  
  /**
   * With a null unit, prints the raw twips without a unit name.
   */
  public String toString(Unit unit, int decimals)
  {
    if (unit == null)
      return String.valueOf(mValue);
    return String.valueOf(getValue(unit, decimals)) + unit.getName();
  }
  
  /**
   * Hashes the whole-twip value, matching equals: 10.2 and 10.4 twips both round to 10 and share a
   * hash.
   */
  public int hashCode()
  {
    double value = getValue(INTERNAL);
    long temp = Double.doubleToLongBits(value);
    return (int)(temp ^ (temp>>>32));
  }
  
  /**
   * Other types fall back to Object.equals, which compares identity, so they never match.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof UnitValue)
      return equals((UnitValue)obj);
    else
      return super.equals(obj);
  }

  /**
   * Values are equal when they round to the same whole twip, regardless of the unit each was
   * created with.
   */
  public boolean equals(UnitValue value)
  {
    if (value == null) return false;
    if (getValue(INTERNAL)==value.getValue(UnitValue.INTERNAL))
      return true;
    return false;
  }
  
  public static UnitValue parse(String s)
  throws ParseException
  {
    return parse(s, CM);
  }

  /**
   * After trimming, leading digits and dots, plus a sign at index 0, form the number, and
   * everything after them forms the unit. For example, "-1.5 mm" splits into "-1.5" and "mm". Unit
   * names match case-insensitively, "twips" maps to INTERNAL, and no unit text selects
   * defaultUnit. A malformed number such as "1.2.3", an empty number, or unknown unit text becomes
   * a ParseException with offset -1 whose cause is the NumberFormatException.
   */
  public static UnitValue parse(String s, Unit defaultUnit)
  throws ParseException
  {
    s = s.trim();
    int strLen = s.length();
    int i = 0;
    StringBuffer numberStr = new StringBuffer();
    StringBuffer unitStr = new StringBuffer();
    char ch;
    while (i < strLen && (Character.isDigit(ch = s.charAt(i)) || ('.' == ch) || (i==0 && '+'==ch) || (i==0 && '-'==ch)))
    {
      numberStr.append(ch);
      i++;
    }
    while (i< strLen)
    {
      ch = s.charAt(i);
      unitStr.append(ch);
      i++;
    }
    String numberS = numberStr.toString().trim();
    String unitS = unitStr.toString().trim();
    try
    {
      double value = Double.parseDouble(numberS);
      Unit unit;
      if (CM_NAME.equalsIgnoreCase(unitS))
        unit = CM;
      else if (TWIPS_NAME.equalsIgnoreCase(unitS))
        unit = INTERNAL;
      else if (MM_NAME.equalsIgnoreCase(unitS))
        unit = MM;
      else if (INCH_NAME.equalsIgnoreCase(unitS))
        unit = INCH;
      else if (MILLIPOINT_NAME.equalsIgnoreCase(unitS))
        unit = MILLIPOINT;
      else if (POINT_NAME.equalsIgnoreCase(unitS))
        unit = POINT;
      else if (MGRAF_UNIT_NAME.equalsIgnoreCase(unitS))
        unit = MGRAF_UNIT;
      else if ("".equalsIgnoreCase(unitStr.toString()))
        // no unit string -> default unit
        unit = defaultUnit;
      else
        throw new NumberFormatException("unknown unit");
      return new UnitValue(value, unit);
    }
    catch(NumberFormatException ex)
    {
      ParseException pe = new ParseException("illegal value", -1);
      pe.initCause(ex);
      throw pe;
    }
  }
  
  /**
   * The constructor is private, so only the constants below exist; the switches dispatch on their
   * ids.
   */
  public static class Unit
  {
    int mId;
    String mName;
    private Unit(int id, String name){mId = id; mName = name;}
    public int getId(){return mId;}
    public String getName(){return mName;}
  }
  
  static final int CM_ID = 1;
  static final String CM_NAME = "cm";
  public final static Unit CM = new Unit(CM_ID, CM_NAME);
  
  static final int TWIPS_ID = 2;
  static final String TWIPS_NAME = "twips";
  public final static Unit INTERNAL = new Unit(TWIPS_ID, TWIPS_NAME);
  
  static final int MM_ID = 3;
  static final String MM_NAME = "mm";
  public final static Unit MM = new Unit(MM_ID, MM_NAME);
  
  static final int INCH_ID = 4;
  static final String INCH_NAME = "in";
  public final static Unit INCH = new Unit(INCH_ID, INCH_NAME);
  
  static final int MILLIPOINT_ID = 5;
  static final String MILLIPOINT_NAME = "mpt";
  public final static Unit MILLIPOINT = new Unit(MILLIPOINT_ID, MILLIPOINT_NAME);
  
  static final int MGRAF_UNIT_ID = 6;
  static final String MGRAF_UNIT_NAME = "mgraf";
  public final static Unit MGRAF_UNIT = new Unit(MGRAF_UNIT_ID, MGRAF_UNIT_NAME);
  
  static final int POINT_ID = 7;
  static final String POINT_NAME = "pt";
  public final static Unit POINT = new Unit(POINT_ID, POINT_NAME);
  
  
  /**
   * Throws ClassCastException for a non-UnitValue argument. It compares whole twips, so it agrees
   * with equals.
   */
  public int compareTo(Object o)
  {
    UnitValue other = (UnitValue)o;
    long thisValue = Math.round(getValue(INTERNAL));
    long otherValue = Math.round(other.getValue(INTERNAL));
    if (thisValue < otherValue) return -1;
    else if (thisValue > otherValue) return 1;
    else return 0;
  }
}
