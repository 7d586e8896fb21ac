package de.dorrevia.moms.client.ocl.model;

import java.io.Serializable;

/**
 * A command that can be named by an alias, by which later commands refer to it.
 */
public abstract class AliasCmd extends OCLCmd implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String alias;

	public AliasCmd() {
	}

	public AliasCmd(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
