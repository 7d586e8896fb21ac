/*
 * Holds the settings for starting instant stacks. The constructor fixes a non-empty list of target
 * and stack pairs and a synchronous-run flag. Three optional settings are set afterwards through
 * setters. Until they are set, the target order and abort names stay null and the throw-on-error
 * flag stays false.
 */
package de.dorrevia.moms.server.receiver.instantstack;

import de.dorrevia.moms.messaging.api.starters.InstantStackStartMessageParameters;

import java.util.List;

public class InstantStackStartParameters implements InstantStackStartMessageParameters {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Use this constant as the <i>targetNamesToAbort</i> to abort all targets.
	 */
	public static final String TARGT_NAMES_TO_ABORT_ALL = "all";

	/**
	 * Never null or empty after construction. The caller's list is stored as given, not copied, so
	 * later changes to it show here.
	 */
	final List<InstantStackTarget> instantStackTargets;
	
	private String targetOrder;

	private boolean throwExceptionOnInstantStackError;
	
	private String targetNamesOfStacksToAbortAfterError;
	
	private boolean runSynchronously;
	
	/**
	 * @param instantStackTargets must not be empty or null
	 */
	public InstantStackStartParameters(List<InstantStackTarget> instantStackTargets, boolean runSynchronously) throws IllegalArgumentException {
		// The null test comes first, so size() is never called on null.
		if (instantStackTargets == null || instantStackTargets.size() < 1) {
			throw new IllegalArgumentException("instantStackTargets must not be null or empty.");
		}
		this.instantStackTargets = instantStackTargets;
		this.runSynchronously = runSynchronously;
	}

	public String toString() {
		// Starts with the class's simple name, then puts each target on its own line, then the run
		// mode; the three setter-held settings are left out. For example, targets (a, s) and (b,
		// t) with runSynchronously false give four lines: the class name and colon, "Target a
		// stack s", "Target b stack t", "run sychronously: no".
		final StringBuilder str = new StringBuilder(this.getClass().getSimpleName()).append(":\n");
		for(int i = 0; i < this.instantStackTargets.size(); i++) {
			if (i > 0) {
				str.append("\n");
			}
			str.append(this.instantStackTargets.get(i));
		}
		str.append("\n")
			.append("run sychronously: ").append(this.runSynchronously ? "yes" : "no");
		return str.toString();
	}
	
	public List<InstantStackTarget> getInstantStackTargets() {
		return instantStackTargets;
	}

	public String getTargetOrder() {
		return targetOrder;
	}

	public void setTargetOrder(String targetOrder) {
		this.targetOrder = targetOrder;
	}

	public boolean isThrowExceptionOnInstantStackError() {
		return this.throwExceptionOnInstantStackError;
	}

	public void setThrowExceptionOnInstantStackError(boolean throwExceptionOnInstantStackError) {
		this.throwExceptionOnInstantStackError = throwExceptionOnInstantStackError;
	}

	public String getTargetNamesOfStacksToAbortAfterError() {
		return targetNamesOfStacksToAbortAfterError;
	}

	public void setTargetNamesOfStacksToAbortAfterError(String targetNamesOfStacksToAbortAfterError) {
		this.targetNamesOfStacksToAbortAfterError = targetNamesOfStacksToAbortAfterError;
	}

	public boolean isRunSynchronously() {
		return runSynchronously;
	}
	
}
