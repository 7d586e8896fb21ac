/*
 * Command that sets a named parameter to a string value for a chosen target. The target can be
 * chosen in one of three ways: by alias, as all targets, or as the opened target. The setters keep
 * these choices mutually exclusive.
 */
package de.dorrevia.moms.client.ocl.model;

public class ParameterCmd extends OCLCmd {
	private static final long serialVersionUID = 1L;
	private String targetAlias = null;
	private Boolean targetAll = null;
	private Boolean targetOpened = null;
	private String parameter = null;
	private String value = null;
	
	public ParameterCmd() {
	}
	
	/**
	 * The constructor leaves both flags null instead of FALSE; both getters still read them as
	 * false.
	 */
	public ParameterCmd(String targetAlias, String parameter, String value) {
		this.targetAlias = targetAlias;
		this.targetAll = null;
		this.targetOpened = null;
		this.parameter = parameter;
		this.value = value;
	}

	public String getTargetAlias() {
		return targetAlias;
	}

	/**
	 * A non-null alias forces both flags to FALSE. Setting the alias to null leaves the flags as
	 * they were.
	 */
	public void setTargetAlias(String targetAlias) {
		this.targetAlias = targetAlias;
		if (targetAlias != null) {
			this.targetAll = Boolean.FALSE;
			this.targetOpened = Boolean.FALSE;
		}
	}
	
	public Boolean getTargetAll() {
		return targetAll != null ? targetAll.booleanValue() : false;
	}

	/**
	 * Setting TRUE clears the alias and turns off the opened flag; FALSE or null changes only this
	 * flag.
	 */
	public void setTargetAll(Boolean targetAll) {
		this.targetAll = targetAll;
		if (targetAll == Boolean.TRUE) {
			this.targetAlias = null;
			this.targetOpened = Boolean.FALSE;
		}
	}

	public Boolean getTargetOpened() {
		return targetOpened != null ? targetOpened.booleanValue() : false;
	}

	/**
	 * Setting TRUE clears the alias and turns off the all-targets flag, so only one way of
	 * choosing a target stays active.
	 */
	public void setTargetOpened(Boolean targetOpened) {
		this.targetOpened = targetOpened;
		if (targetOpened == Boolean.TRUE) {
			this.targetAlias = null;
			this.targetAll = Boolean.FALSE;
		}
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
