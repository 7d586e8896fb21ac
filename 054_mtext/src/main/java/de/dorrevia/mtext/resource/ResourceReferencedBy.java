/*
 * Keeps a synchronized set of the names of documents that reference a resource; duplicate names
 * collapse to one, and each add, remove or contains call is synchronized.
 */
package de.dorrevia.mtext.resource;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ResourceReferencedBy {
	private final Set<DocumentName> mReferencedBy;

	public ResourceReferencedBy() {
		mReferencedBy = Collections.synchronizedSet(new HashSet<DocumentName>());
	}

	public void addReferencedBy(final DocumentName referencedBy) {
		mReferencedBy.add(referencedBy);
	}

	public void removeReferencedBy(final DocumentName referencedBy) {
		mReferencedBy.remove(referencedBy);
	}

	/**
	 * Returns the live set, so callers iterating it must synchronize on it.
	 */
	public Iterable<DocumentName> iterable() {
		return mReferencedBy;
	}

	public boolean contains(final DocumentName referencedBy) {
		return mReferencedBy.contains(referencedBy);
	}
}
