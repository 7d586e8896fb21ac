/*
 * Command that selects a duplex mode and, optionally, the edge the sheet is turned over on. Both
 * values are fixed at construction because the class has no setters.
 */
package de.dorrevia.moms.client.ocl.model;

public class DuplexCmd extends OCLCmd {
	private DuplexMode duplexMode;
	private TurnOverEdge turnOverEdge;
	
	public enum DuplexMode {
		ONESIDED, TWOSIDED, DUPLEX, PAGE_SIDE_FRONT, PAGE_SIDE_BACK
	} 

	public enum TurnOverEdge {
		SHORT, LONG
	}
	
	public DuplexCmd(DuplexMode duplexMode) {
		this(duplexMode, null);
	}

	public DuplexCmd(DuplexMode duplexMode, TurnOverEdge turnOverEdge) {
		this.duplexMode = duplexMode;
		this.turnOverEdge = turnOverEdge;
		// DUPLEX or TWOSIDED with no edge given defaults to LONG. Every other mode keeps the edge
		// as passed, which may be null.
		if ((DuplexMode.DUPLEX.equals(duplexMode) || DuplexMode.TWOSIDED.equals(duplexMode)) && (turnOverEdge == null)) {
			this.turnOverEdge = TurnOverEdge.LONG;
		}
	}

	public DuplexMode getDuplexMode() {
		return duplexMode;
	}
	
	public TurnOverEdge getTurnOverEdge() {
		return turnOverEdge;
	}
}
