/*
 * Switchable command for a virtual target that adds nothing to its alias and status.
 */
package de.dorrevia.moms.client.ocl.model;

public class VirtualTargetCmd extends SwitchableCmd {
	private static final long serialVersionUID = 1L;
   
    public VirtualTargetCmd() {
	}
    
	public VirtualTargetCmd(String alias, int status) {
		super(alias, status);
	}
}
