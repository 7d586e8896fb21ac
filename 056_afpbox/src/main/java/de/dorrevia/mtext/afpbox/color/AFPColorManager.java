package de.dorrevia.mtext.afpbox.color;

import java.awt.color.ColorSpace;

/**
 * Provides mappings from AFP color space types to AWT (Java 2D) color spaces.
 */
public interface AFPColorManager
{
	/**
	 * Returns the AWT color space for the given type, or <code>null</code> if none is assigned.
	 */
	public ColorSpace getAWTColorSpace(AFPColorSpace type);
}
