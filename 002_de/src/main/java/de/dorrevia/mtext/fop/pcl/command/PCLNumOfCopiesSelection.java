/*
 * Holds a copy count as a decimal string written before 'X'; the no-argument and parent
 * constructors default it to 1, and loading a command with no digits keeps that 1.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.command.load.PCLAmpersandHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCommandHandler;

public class PCLNumOfCopiesSelection extends PCLAmpersandHandler.lHandler implements
		PCLCommandHandler {

	@Override
	public char getCommand() {
		return 'X';
	}

	@Override
	public int getMinimalPCLVersion() {
		return 5;
	}

	private void setDefaults() {
		setNumOfCopies(1);
	}

	public int getNumOfCopies() {
		return Integer.parseInt(getValue());
	}

	public void setNumOfCopies(int copies) {
		setValue(copies);
	}

	public PCLNumOfCopiesSelection() {
		setDefaults();
	}

	/**
	 * No range check is made: any int, including 0 or a negative count, is stored as given.
	 */
	public PCLNumOfCopiesSelection(int copies) {
		setNumOfCopies(copies);
	}

	public PCLNumOfCopiesSelection(PCLCommand parent) {
		super(parent);

		setDefaults();
	}
}
