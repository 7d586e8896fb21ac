package de.dorrevia.mtext.fop.pcl.command.hpgl;

/**
 * Class for the absolute direction (DI) command.
 *
 */
public class HPGLAbsoluteDirection extends HPGLCommand
{
	/** the run (<CODE>x</CODE>) parameter of the DI command */
	double m_run;
	/** the rise (<CODE>y</CODE>) parameter of the DI command */
	double m_rise;
	
	/**
	 * Constructor for this class taking no parameters. Normally this constructor
	 * should not be used for absolute direction commands.
	 */
	public HPGLAbsoluteDirection()
	{
		// Without the other constructor, run and rise stay 0.0 and are still written.
		commandString = "DI";
	}

	/**
	 * Constructor for this class taking two double parameters. The parameters are set as
	 * properties of the instance. 
	 * @param p_run the run (<CODE>x</CODE>) parameter of the DI command
	 * @param p_rise the rise (<CODE>y</CODE>) parameter of the DI command
	 */
	public HPGLAbsoluteDirection(double p_run, double p_rise)
	{
		this();
		m_run  = p_run;
		m_rise = p_rise;
	}

	/**
	 * Returns the HPGL commands as a String
	 * @return a String representation of this command
	 * @see de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLCommand#getCommandAsString()
	 */
	public String getCommandAsString()
	{
		// Both parameters are always written, each passed through formatDouble with two decimals.
		return (commandString + formatDouble(m_run) + "," + formatDouble(m_rise));
	}

	/**
	 * Hash and equality use the field values rather than the rendered string, so values that
	 * differ beyond two decimals stay distinct even when their command strings match.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(m_rise);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(m_run);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final HPGLAbsoluteDirection other = (HPGLAbsoluteDirection) obj;
		// doubleToLongBits makes NaN equal to NaN and 0.0 unequal to -0.0, matching hashCode.
		if (Double.doubleToLongBits(m_rise) != Double.doubleToLongBits(other.m_rise))
			return false;
		if (Double.doubleToLongBits(m_run) != Double.doubleToLongBits(other.m_run))
			return false;
		return true;
	}

	
}
