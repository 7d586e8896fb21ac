/*
 * Switchable command that addresses a target by name, copy flag and number. It falls back to an
 * alias built from those three values when no alias is set.
 */
package de.dorrevia.moms.client.ocl.model;

public class TargetCmd extends SwitchableCmd {
	private static final long serialVersionUID = 1L;
	/**
	 * Extra status codes 3 and 4, beyond the on and off values of SwitchableCmd.
	 */
	public static final int SW_CMD_DEFINE = 3;
	public static final int SW_CMD_CLOSE = 4;
	
	public static final int CP_FLAG_ORIGINAL = 0;
	public static final int CP_FLAG_COPY = 1;

	private	String target = null;
	private	int	   copyFlag = CP_FLAG_ORIGINAL;
	private int    number = 0;
	
	public TargetCmd() {
	}
	
	/**
	 * Uses the status-only parent constructor, so the alias is null and getAlias builds one.
	 */
	public TargetCmd(String target, int copyFlag, int number, int status) {
		super(status);
		this.target = target;
		this.copyFlag = copyFlag;
		this.number = number;
	}

	public TargetCmd(String target, int copyFlag, int number, String alias, int status) {
		super(alias, status);
		this.target = target;
		this.copyFlag = copyFlag;
		this.number = number;
	}

	/**
	 * A null or empty alias is replaced by target, copy flag and number joined with underscores;
	 * for example, target "P1", copy flag 1 and number 2 give "P1_1_2", and an unset target gives
	 * "null_0_0".
	 */
	@Override
	public String getAlias() {
		return (alias == null) || (alias.length() == 0) ? target + "_" + copyFlag + "_" + number : alias;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public int getCopyFlag() {
		return copyFlag;
	}

	public void setCopyFlag(int copyFlag) {
		this.copyFlag = copyFlag;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

}
