/*
 * Selects a paper source from the constants 0 through 6, stored as a decimal string and written
 * before 'H'; it defaults to PREV_SOURCE, and a load with no digits keeps that default because
 * doLoad only sets non-null values.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.command.load.PCLAmpersandHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCommandHandler;

public class PCLPaperSourceSelection extends PCLAmpersandHandler.lHandler implements
		PCLCommandHandler {

	public static final int PREV_SOURCE = 0;
	public static final int PAPER_CASSETTE = 1;
	public static final int MANUAL_FEED = 2;
	public static final int MANUAL_FEED_ENVELOPE = 3;
	public static final int LOWER_TRAY = 4;
	public static final int OPT_LOWER_CASSETTE = 5;
	public static final int ENVELOPE_FEED = 6;

	@Override
	public char getCommand() {
		return 'H';
	}

	@Override
	public int getMinimalPCLVersion() {
		// Reports level 3, lower than the 5 reported by the other selection commands in this
		// package.
		return 3;
	}

	private void setDefaults() {
		setSource(PREV_SOURCE);
	}

	public int getSource() {
		return Integer.parseInt(getValue());
	}

	/**
	 * Values outside 0 to 6 are stored unchanged.
	 */
	public void setSource(int source) {
		setValue(source);
	}

	public PCLPaperSourceSelection() {
		setDefaults();
	}

	public PCLPaperSourceSelection(int source) {
		setSource(source);
	}

	public PCLPaperSourceSelection(PCLCommand parent) {
		super(parent);

		setDefaults();
	}
}
