/*
 * Holds an ordered list of Target objects filled through the nested Builder. Its getTarget methods
 * search the targets added so far and return the first match, or null when none matches.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Targets {
	private List<Target> mTargets;
	
	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Targets> {
		@Override
		protected Targets createInstance() {
			return new Targets();
		}
		
		public Builder addTarget(Target target) {
			getBuiltInstance().addTarget(target);
			return this;
		}

		/**
		 * medium must be non-null since equals is called on it. Targets are checked in insertion
		 * order.
		 */
		public Target getTarget(String medium) {
			List<Target> targets = getBuiltInstance().mTargets;
			if (targets != null) {
				for(Target target : targets) {
					if (medium.equals(target.getMedium())) {
						return target;
					}
				}			
			}
			return null;
		}
		
		/**
		 * All four values must match; medium and instanceId must not be null. The replacements are
		 * compared by their values, null as none. Reading each target's replacements creates an
		 * empty list on any target that has none.
		 */
		public Target getTarget(String medium, String instanceId, Integer copies,
				List<de.dorrevia.mtext.tonic.dom.oms.Replace> replacements) {
			// Converts each dom.oms Replace into this package's Replace so the list can be
			// compared with equals against each target's replacements. A null input becomes an
			// empty list, which matches a target that has none.
			List<Replace> replaces = new ArrayList<>();
			if (replacements != null) {
				for(de.dorrevia.mtext.tonic.dom.oms.Replace replace : replacements) {
					replaces.add(new Replace(replace.getFrom(), replace.getTo(), replace.getType(), replace.getScope(), replace.isReplaceToParameter()));
				}
			}
			if (getBuiltInstance().mTargets != null) {
				for(Target target : getBuiltInstance().mTargets) {
					if (medium.equals(target.getMedium()) &&
						instanceId.equals(target.getInstanceId()) &&
						Objects.equals(copies, target.getCopies()) &&
						replaces.equals(target.getReplacements())) {
						return target;
					}
				}
			}
			return null;
		}

	}
		
	/**
	 * The list is created on the first add.
	 */
	private void addTarget(Target target) {
		if (mTargets == null) {
			mTargets = new ArrayList<>();
		}
		mTargets.add(target);		
	}
	
	public List<Target> getTargets() {
		// Returns the live list, or the immutable empty list when nothing was added.
		return mTargets == null ? Collections.emptyList() : mTargets;
	}
	
	@Override
	public String toString() {
		// Produces e.g. (m1:a,m2:b), or () when empty.
		StringBuilder result = new StringBuilder();
		result.append("(");
		if (mTargets != null) {
			for(int i=0; i<mTargets.size(); i++) {
				Target t =  mTargets.get(i);
				if (i > 0)
					result.append(",");
				result.append(t.toString());
			}
		}		
		result.append(")");
		return result.toString();		
	}
}
