package de.dorrevia.mtext.fop.pcl.command.hpgl;

/**
 * Class for the pen up (PU) command.
 *
 */
public class HPGLPenUp extends HPGLCommand
{
	/** Flag, if a parameter has been set */
	private boolean hasParam = false;
	/** Value for the x parameter */
	private double m_x;
	/** Value for the y parameter */
	private double m_y;
	
	/**
	 * Constructor for this class taking no parameters. Normally this constructor
	 * should used for plotting lines without drawing them.
	 */
	public HPGLPenUp()
	{
		commandString = "PU";
	}

	/**
	 * Constructor for this class taking two double parameters. The parameters are set as
	 * properties of the instance. 
	 * @param p_x the x parameter of the PU command
	 * @param p_y the y parameter of the PU command
	 */
	public HPGLPenUp(double p_x, double p_y)
	{
		this();
		m_x = p_x;
		m_y = p_y;
		// The flag, not the coordinate values, decides the output, so PU at (0,0) still writes
		// both coordinates.
		hasParam = true;
	}

	/**
	 * Returns the HPGL commands as a String
	 * @return a String representation of this command
	 * @see de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLCommand#getCommandAsString()
	 */
	public String getCommandAsString()
	{
		// Without the flag only the bare "PU" is emitted.
		if (hasParam) 
		{
			return (commandString + formatDouble(m_x) + "," + 
					 formatDouble(m_y));
		}
		else 
		{
			return (commandString);
		}
	}
}
