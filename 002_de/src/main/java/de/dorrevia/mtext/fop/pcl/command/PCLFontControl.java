/*
 * Wraps a font control command whose integer value is stored as a decimal string and written just
 * before 'F'.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.command.load.PCLAsteriskHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCommandHandler;

public class PCLFontControl extends PCLAsteriskHandler.cHandler implements PCLCommandHandler {

	@Override
	public char getCommand() {
		return 'F';
	}

	@Override
	public int getMinimalPCLVersion() {
		return 3;
	}

	public int getFontControlValue() {
		return Integer.parseInt(getValue());
	}

	public void setFontControlValue(int value) {
		setValue(value);
	}

	/**
	 * Sets no default, so loading one with no digits leaves the value unset and getValue falls
	 * back to updateValue.
	 */
	public PCLFontControl() {
	}

	public PCLFontControl(int value) {
		setValue(value);
	}

	public PCLFontControl(PCLCommand parent) {
		super(parent);
	}
}
