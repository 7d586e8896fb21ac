/*
 * A mutable, serializable pair naming a target and the instant stack to run on it, used as the
 * list entries of the start parameters.
 */
package de.dorrevia.moms.server.receiver.instantstack;

import java.io.Serializable;

public class InstantStackTarget implements Serializable {

	private static final long serialVersionUID = 1L;

	private String targetName;
	
	private String instantStackName;
	
	public InstantStackTarget(String targetName, String instantStackName) {
		this.targetName = targetName;
		this.instantStackName = instantStackName;
	}

	/**
	 * String concatenation prints a null name as "null", as in "Target null stack s".
	 */
	public String toString() {
		return "Target " + this.targetName + " stack " + this.instantStackName;
	}
	
	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getInstantStackName() {
		return instantStackName;
	}

	public void setInstantStackName(String instantStackName) {
		this.instantStackName = instantStackName;
	}
	
}
