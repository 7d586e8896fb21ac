/*
 * Names the two sides of a sheet, front and back.
 */
package de.dorrevia.mtext.afpbox.layout;

public enum AFPSheetSide {
	FRONT,
	BACK,
}
