/*
 * Holds a font ID as a decimal string, saved just before the 'D' command character; setFontId(12)
 * stores "12".
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.command.load.PCLAsteriskHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCommandHandler;

/**
 * Font ID command - holds the ID of a font.
 */
public class PCLFontId extends PCLAsteriskHandler.cHandler implements PCLCommandHandler {

	@Override
	public char getCommand() {
		return 'D';
	}

	@Override
	public int getMinimalPCLVersion() {
		return 3;
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the stored value is not a decimal
	 * integer.
	 */
	public int getFontId() {
		return Integer.parseInt(getValue());
	}

	public void setFontId(int idx) {
		setValue(idx);
	}

	public PCLFontId() {
	}

	public PCLFontId(int idx) {
		setValue(idx);
	}

	public PCLFontId(PCLCommand parent) {
		super(parent);
	}
}
