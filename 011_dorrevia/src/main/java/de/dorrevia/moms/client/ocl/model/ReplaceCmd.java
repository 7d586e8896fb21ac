/*
 * Switchable command that replaces old text with new text on a target alias, or on all targets. An
 * int target type chooses all, original or duplicate output. An int replacement type chooses
 * insert, overwrite or equal-length replacement.
 */
package de.dorrevia.moms.client.ocl.model;

public class ReplaceCmd extends SwitchableCmd {
	private static final long serialVersionUID = 1L;
	/**
	 * Adds a status value of 3 to the switch values 0 to 2 defined in SwitchableCmd.
	 */
	public static final int SW_CMD_PAGE = 3;
	
	/**
	 * Values for targetType: 0 all, 1 original, 2 duplicate.
	 */
	public static final int REPL_TARGET_TYPE_ALL = 0;
	public static final int REPL_TARGET_TYPE_ORIG = 1;
	public static final int REPL_TARGET_TYPE_DUP = 2;

	/**
	 * Values for type. The numbering is not in declaration order: insert is 0, overwrite is 1 and
	 * equal length is 2.
	 */
	public static final int REPL_TYPE_OVERWRITE = 1;
	public static final int REPL_TYPE_INSERT = 0;
	public static final int REPL_TYPE_EQUAL_LENGTH = 2;
	
	private String targetAlias = null;
	private Boolean targetAll = null;
	/**
	 * 0 means REPL_TARGET_TYPE_ALL and 1 means REPL_TYPE_OVERWRITE; the five-argument constructor
	 * keeps both defaults.
	 */
	private int targetType = 0;
	private int type = 1;
	private String oldText = null;
	private String newText = null;
	/**
	 * Only the setter can set this; neither constructor takes it.
	 */
	private String parameter = null;
	
	public ReplaceCmd() {
	}
	
	public ReplaceCmd(String targetAlias, String oldText, String newText, String alias, int status) {
		super(alias, status);
		this.targetAlias = targetAlias;
		this.oldText = oldText;
		this.newText = newText;
	}

	public ReplaceCmd(String targetAlias, int targetType, int type, String oldText, String newText, String alias, int status) {
		super(alias, status);
		this.targetAlias = targetAlias;
		this.targetType = targetType;
		this.type = type;
		this.oldText = oldText;
		this.newText = newText;
	}

	public String getTargetAlias() {
		return targetAlias;
	}

	public void setTargetAlias(String targetAlias) {
		this.targetAlias = targetAlias;
	}
	
	/**
	 * Unlike the Boolean getters in the other commands, this one returns a primitive; a null flag
	 * reads as false.
	 */
	public boolean getTargetAll() {
		return targetAll != null ? targetAll.booleanValue() : false;
	}

	public void setTargetAll(Boolean targetAll) {
		this.targetAll = targetAll;
	}

	public int getTargetType() {
		return targetType;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getOldText() {
		return oldText;
	}

	public void setOldText(String oldText) {
		this.oldText = oldText;
	}
	
	public String getNewText() {
		return newText;
	}

	public void setNewText(String newText) {
		this.newText = newText;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
}
