/*
 * Bit masks for IDE structure flags, tested for example with flags & SUBTRACTIVE.
 */
package de.dorrevia.mtext.afpbox.ioca;

public class IOCAIDEStructureFlags
{
	public static final int SUBTRACTIVE = 0x80;

	public static final int GRAY_CODING = 0x40;

	private IOCAIDEStructureFlags()
	{
	}
}
