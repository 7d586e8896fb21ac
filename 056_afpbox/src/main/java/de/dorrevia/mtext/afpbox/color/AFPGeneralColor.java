package de.dorrevia.mtext.afpbox.color;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.awt.Color;

/**
 * Color specification in <i>MO:DCA</i> documents which maps to a triplet <i>Color Specification (X'5D')</i>. <br>
 * Expects an instance of {@link AFPColorManager} to find out the actual mapping depending on different color spaces.
 */
public interface AFPGeneralColor
{
	/**
	 * The manager supplies the AWT color space, so the same color can resolve differently per
	 * manager.
	 */
	public Color toAWTColor(AFPColorManager colorManager)
			throws AFPException;
}
