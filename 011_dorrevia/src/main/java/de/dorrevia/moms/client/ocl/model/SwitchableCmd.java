/*
 * Adds an int switch status to an alias command. The status starts as SW_CMD_UNDEFINED; subclasses
 * may define further values above 2.
 */
package de.dorrevia.moms.client.ocl.model;

public abstract class SwitchableCmd extends AliasCmd {
	public static final int SW_CMD_UNDEFINED = 0;
	public static final int SW_CMD_ON = 1;
	public static final int SW_CMD_OFF = 2;
	
	private int status = SW_CMD_UNDEFINED;

	public SwitchableCmd() {
		
	}
	
	/**
	 * Passes a null alias to the parent, for commands identified by status alone.
	 */
	public SwitchableCmd(int status) {
		super(null);
		this.status = status;
	}
	
	public SwitchableCmd(String alias, int status) {
		super(alias);
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
