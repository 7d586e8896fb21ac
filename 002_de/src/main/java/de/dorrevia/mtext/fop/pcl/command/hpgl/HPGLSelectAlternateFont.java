package de.dorrevia.mtext.fop.pcl.command.hpgl;

/**
 * Class for the Select Alternate Font (SA) command.
 *
 */
public class HPGLSelectAlternateFont extends HPGLCommand
{
	/**
	 * Constructor for this class taking no parameters.
	 */
	public HPGLSelectAlternateFont()
	{
		// Fixed string "SA"; all instances are equal.
		commandString = "SA";
	}
}
