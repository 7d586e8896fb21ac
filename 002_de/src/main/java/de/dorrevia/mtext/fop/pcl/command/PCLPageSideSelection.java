/*
 * Selects a page side, NEXT_SIDE, FRONT_SIDE or BACK_SIDE, stored as a decimal string and written
 * before 'G'; the no-argument and parent constructors default to NEXT_SIDE, and BACK_SIDE saves as
 * the value "2".
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.command.load.PCLAmpersandHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCommandHandler;

public class PCLPageSideSelection extends PCLAmpersandHandler.aHandler implements
		PCLCommandHandler {

	public static final int NEXT_SIDE = 0;
	public static final int FRONT_SIDE = 1;
	public static final int BACK_SIDE = 2;

	@Override
	public char getCommand() {
		return 'G';
	}

	@Override
	public int getMinimalPCLVersion() {
		return 5;
	}

	/**
	 * Called after super(parent), so NEXT_SIDE overrides whatever the super constructor set.
	 */
	private void setDefaults() {
		setSide(NEXT_SIDE);
	}

	public int getSide() {
		return Integer.parseInt(getValue());
	}

	public void setSide(int side) {
		setValue(side);
	}

	public PCLPageSideSelection() {
		setDefaults();
	}

	public PCLPageSideSelection(int side) {
		setSide(side);
	}

	public PCLPageSideSelection(PCLCommand parent) {
		super(parent);

		setDefaults();
	}
}
