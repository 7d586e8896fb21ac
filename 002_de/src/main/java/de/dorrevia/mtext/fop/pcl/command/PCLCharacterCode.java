/*
 * Holds a character code as the numeric value of an 'E' command from PCLAsteriskHandler.cHandler,
 * which needs PCL version 3; setters store the code and the getter parses it back.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.command.load.PCLAsteriskHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCommandHandler;

public class PCLCharacterCode extends PCLAsteriskHandler.cHandler implements PCLCommandHandler
{
	@Override
	public char getCommand()
	{
		return 'E';
	}
	@Override
	public int getMinimalPCLVersion()
	{
		return 3;
	}
	public int getCharacterCode()
	{
		// parseInt throws NumberFormatException when the stored value is not a decimal integer.
		return Integer.parseInt(getValue());
	}
	public void setCharacterCode(int code)
	{
		setValue(code);
	}
	public PCLCharacterCode()
	{
	}
	public PCLCharacterCode(int code)
	{
		setValue(code);
	}
	public PCLCharacterCode(PCLCommand parent)
	{
		super(parent);
	}
}
