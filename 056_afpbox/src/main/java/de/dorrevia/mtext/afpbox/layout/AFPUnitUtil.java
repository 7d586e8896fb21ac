/*
 * Converts a unit, defined as a unit base divided by a count, into inches, pixels or units per
 * inch; for example, ten centimeters over 1000 gives about 254 units per inch.
 */
package de.dorrevia.mtext.afpbox.layout;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;

public class AFPUnitUtil {
	// Hidden constructor
	private AFPUnitUtil() {
		// Intentionally empty
	}

	public static double unitSizePixels(UnitBase unitBase, int unitsPerUnitBase, double dpi) throws AFPException {
		return unitSizeInches(unitBase, unitsPerUnitBase) * dpi;
	}

	public static double unitSizeInches(UnitBase unitBase, int unitsPerUnitBase) throws AFPException {
		return unitBase.toInches() / unitsPerUnitBase;
	}

	public static double unitsPerInch(UnitBase unitBase, int unitsPerUnitBase) throws AFPException {
		return unitsPerUnitBase / unitBase.toInches();
	}
}
