package de.dorrevia.mtext.fop.pcl.command.hpgl;

import java.awt.Color;

/**
 * Class for the pen color command.
 *
 */
public class HPGLPenColor extends HPGLCommand
{
	/** Color of the pen which was selected */
	private Color color = null;
	/** Number of the pen which had been selected */
	private int penNumber = -1;
	
	/**
	 * Constructor for this class taking no parameters.
	 */
	public HPGLPenColor() 
	{
		commandString = "PC";
	}
	
	/**
	 * Constructor for this class taking two parameter. Number and color of the pen are
	 * set as properties of the instance.
	 * @param p_penNumber the number of the pen
	 * @param p_color the color the pen
	 */
	public HPGLPenColor(int p_penNumber, Color p_color) 
	{
		this();
		color     = p_color;
		penNumber = p_penNumber;
	}
	
	/**
	 * Returns the HPGL commands as a String
	 * @return a String representation of this command
	 * @see de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLCommand#getCommandAsString()
	 */
	public String getCommandAsString() 
	{
		// Pen number -1 and a null color mean "not given"; the four combinations choose which
		// parts are written.
		if (penNumber < 0 && color == null) 
		{
			return (commandString);
		}
		if (penNumber >= 0 && color == null) 
		{
			return (commandString + penNumber);
		}
		// With a color but no pen number, pen 1 is used, e.g. red gives "PC1,255,0,0".
		if (penNumber < 0 && color != null) 
		{
			return (commandString + "1," + color.getRed() + "," +
					color.getGreen() + "," + color.getBlue());
		}
		else
		{
			// E.g. pen 2 with red gives "PC2,255,0,0".
			return (commandString + penNumber + "," + color.getRed() + "," +
					color.getGreen() + "," + color.getBlue());
		}
	}
}
