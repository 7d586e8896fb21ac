/*
 * Converts lengths between view, area and MGraf units, treating view and area lengths as one unit.
 */
package de.dorrevia.mtext.format.util;

import de.dorrevia.mtext.editor.model.Constants;

/**
 * This class provides functionality for unit conversions...
 */
public class UnitConvert
{
  public static int viewLengthToArea(int length)
  {
  	return (int)viewLengthToArea((double)length);
  }

  public static double viewLengthToArea(double length)
  {
  	return length;
  }
  
  public static int areaLengthToView(int length)
  {
  	return length;
  }

  /**
   * Only this method changes the value, by treating it as twips.
   */
  public static int areaLengthToMGraf(int length)
  {
  	return Math.round(Constants.twipsToMGraf(areaLengthToView(length)));
  }
}
