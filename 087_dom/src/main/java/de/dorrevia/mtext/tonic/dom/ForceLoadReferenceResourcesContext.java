/*
 * Holds a set of part references that should be force loaded and answers membership queries;
 * merging another context adds its references, with duplicates collapsing in the set.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Context to hold part references that should be force loaded.
 */
public class ForceLoadReferenceResourcesContext implements Context {
	private Set<PartRef> mPartRefs = new HashSet<PartRef>();

	public ForceLoadReferenceResourcesContext(List<PartRef> partRefs) {
		// The list is copied into the set, so later changes to the caller's list do not reach this
		// context.
		mPartRefs.addAll(partRefs);
	}

	public boolean shouldForceLoad(PartRef partRef) {
		return mPartRefs.contains(partRef);
	}

	public void add(ForceLoadReferenceResourcesContext context) {
		mPartRefs.addAll(context.mPartRefs);
	}
}
