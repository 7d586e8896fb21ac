/*
 * Holds a duplex mode as a decimal string value; saving writes the escape, the inherited parameter
 * and group characters, the value and then 'S', so DUPLEX_LONG puts "1" just before 'S'.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.command.load.PCLAmpersandHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCommandHandler;

public class PCLDuplexModeSelection extends PCLAmpersandHandler.lHandler implements
		PCLCommandHandler {

	public static final int DUPLEX_NONE = 0;
	public static final int DUPLEX_LONG = 1;
	public static final int DUPLEX_SHORT = 2;

	@Override
	public char getCommand() {
		return 'S';
	}

	@Override
	public int getMinimalPCLVersion() {
		return 5;
	}

	private void setDefaults() {
		setDuplexMode(DUPLEX_NONE);
	}

	public int getDuplexMode() {
		return Integer.parseInt(getValue());
	}

	public void setDuplexMode(int duplex) {
		setValue(duplex);
	}

	public PCLDuplexModeSelection() {
		setDefaults();
	}

	public PCLDuplexModeSelection(int duplex) {
		setDuplexMode(duplex);
	}

	/**
	 * setDefaults runs after super(parent), so DUPLEX_NONE replaces any value set during the super
	 * constructor.
	 */
	public PCLDuplexModeSelection(PCLCommand parent) {
		super(parent);

		setDefaults();
	}
}
