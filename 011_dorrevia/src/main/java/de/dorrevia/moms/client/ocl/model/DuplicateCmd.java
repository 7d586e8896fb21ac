/*
 * Switchable command that duplicates output to a target alias, a number of times given by a count.
 * It can also aim at all targets through a nullable flag.
 */
package de.dorrevia.moms.client.ocl.model;

public class DuplicateCmd extends SwitchableCmd implements Cloneable {
	private static final long serialVersionUID = 1L;
	private String targetAlias = null;
	private Boolean targetAll = null;
	private Integer count = null;
	
    public DuplicateCmd() {
	}
    
	/**
	 * Sets the target alias, the all-targets flag and the count to null explicitly.
	 */
	public DuplicateCmd(String alias, int status) {
		super(alias, status);
		this.targetAlias = null;
		this.targetAll = null;
		this.count = null;
	}

	public DuplicateCmd(String targetAlias, Integer count, String alias, int status) {
		super(alias, status);
		this.targetAlias = targetAlias;
		this.targetAll = null;
		this.count = count;
	}
	
	public String getTargetAlias() {
		return targetAlias;
	}

	public void setTargetAlias(String targetAlias) {
		this.targetAlias = targetAlias;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
	
	/**
	 * A flag that was never set, or was set to null, reads as false, so callers never see null
	 * here.
	 */
	public Boolean getTargetAll() {
		return targetAll != null ? targetAll.booleanValue() : false;
	}

	public void setTargetAll(Boolean targetAll) {
		this.targetAll = targetAll;
	}

	/**
	 * Builds the copy through the four-argument constructor, which resets targetAll to null. The
	 * flag therefore has to be copied afterwards, or the clone would lose it.
	 */
	@Override
	public DuplicateCmd clone() {
		DuplicateCmd copy = new DuplicateCmd(targetAlias, count, alias, getStatus());
		copy.targetAll = targetAll;
		return copy;
	}
}
