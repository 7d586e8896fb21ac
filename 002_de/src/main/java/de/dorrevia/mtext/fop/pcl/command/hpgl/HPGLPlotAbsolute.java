package de.dorrevia.mtext.fop.pcl.command.hpgl;

/**
 * Class for the plot absolute (PA) command.
 *
 */
public class HPGLPlotAbsolute extends HPGLCommand
{
	/** Value for the x parameter */	
	private double m_x;
	/** Value for the y parameter */
	private double m_y;
	
	/**
	 * Constructor for this class taking no parameters. 
	 */
	public HPGLPlotAbsolute()
	{
		// Without the other constructor, x and y stay 0.0 and are still written.
		commandString = "PA";
	}

	/**
	 * Constructor for this class taking two double parameters. The parameters are set as
	 * properties of the instance. 
	 * @param p_x the x parameter of the PA command
	 * @param p_y the y parameter of the PA command
	 */	
	public HPGLPlotAbsolute(double p_x, double p_y)
	{
		this();
		m_x = p_x;
		m_y = p_y;
	}

	/**
	 * Returns the HPGL commands as a String
	 * @return a String representation of this command
	 * @see de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLCommand#getCommandAsString()
	 */	
	public String getCommandAsString()
	{
		// Both coordinates are always written, unlike PU, which may be bare.
		return (commandString + formatDouble(m_x) + "," + 
				 formatDouble(m_y));
	}
}
