/*
 * Selects an output tray by storing UPPER_TRAY or LOWER_TRAY as a decimal string written before
 * 'G'; it defaults to UPPER_TRAY except when built with an explicit tray.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.command.load.PCLAmpersandHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCommandHandler;

public class PCLOutputTraySelection extends PCLAmpersandHandler.lHandler implements
		PCLCommandHandler {

	public static final int UPPER_TRAY = 1;
	public static final int LOWER_TRAY = 2;

	@Override
	public char getCommand() {
		// Same character as PCLPageSideSelection; the two differ in the inherited handler class,
		// which supplies the group character written before the value.
		return 'G';
	}

	@Override
	public int getMinimalPCLVersion() {
		return 5;
	}

	private void setDefaults() {
		setTray(UPPER_TRAY);
	}

	public int getTray() {
		return Integer.parseInt(getValue());
	}

	public void setTray(int tray) {
		setValue(tray);
	}

	public PCLOutputTraySelection() {
		setDefaults();
	}

	public PCLOutputTraySelection(int tray) {
		setTray(tray);
	}

	public PCLOutputTraySelection(PCLCommand parent) {
		super(parent);

		setDefaults();
	}
}
