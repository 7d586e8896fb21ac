package de.dorrevia.mtext.fop.pcl.command.hpgl;

/**
 * Class for the select pen (SP) command.
 *
 */
public class HPGLSelectPen extends HPGLCommand
{
	/** Number of the pen which was selected */
	private int penNumber = -1;
	
	/**
	 * Constructor for this class taking no parameters. 
	 */
	public HPGLSelectPen() 
	{
		// Fixed string "SS"; all instances are equal.
		commandString = "SP";
	}
	
	/**
	 * Constructor for this class taking one parameter. Number of the pen is
	 * set as a properties of the instance.
	 * @param p_penNumber the number of the pen
	 */
	public HPGLSelectPen(int p_penNumber) 
	{
		this();
		penNumber = p_penNumber;
	}
	
	/**
	 * Returns the HPGL commands as a String
	 * @return a String representation of this command
	 * @see de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLCommand#getCommandAsString()
	 */
	public String getCommandAsString() 
	{
		// Only -1 means "no pen"; any other number, including other negatives, is appended.
		if (penNumber == -1) 
		{
			return (commandString);
		}
		else
		{
			return (commandString + penNumber);
		}
	}
}
