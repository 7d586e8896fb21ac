/*
 * Command that carries two aliases, one for a virtual target and one for a target. Both stay null
 * until they are set through the two-argument constructor or the setters.
 */
package de.dorrevia.moms.client.ocl.model;

public class AddVirtualTargetCmd extends OCLCmd {
	private static final long serialVersionUID = 1L;
	private String virtualTargetAlias = null;
	private String targetAlias = null;

	/**
	 * Leaves both aliases null so they can be filled in later through the setters.
	 */
	public AddVirtualTargetCmd() {
		
	}
	
	public AddVirtualTargetCmd(String virtualTargetAlias, String targetAlias) {
		this.virtualTargetAlias = virtualTargetAlias;
		this.targetAlias = targetAlias;
	}
	
	public String getVirtualTargetAlias() {
		return virtualTargetAlias;
	}

	public void setVirtualTargetAlias(String virtualTargetAlias) {
		this.virtualTargetAlias = virtualTargetAlias;
	}

	public String getTargetAlias() {
		return targetAlias;
	}

	public void setTargetAlias(String targetAlias) {
		this.targetAlias = targetAlias;
	}
}
