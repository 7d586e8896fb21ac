/*
 * Receives the findings of AFPObjectUsageIterator for one object: where the object is defined and
 * each place that includes it.
 */
package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;

import java.io.IOException;

public interface AFPObjectUsageIteratorHandler {
	void onInlineUse(AFPObjectNode pageOrOverlay) throws IOException;

	/**
	 * Optional, so this method and onResource default to doing nothing. The iterator calls it
	 * before reporting the page segment's uses.
	 */
	default void onInlineOnPageSegment(AFPObjectNode pageSegmentNode) throws IOException {
	}

	/**
	 * Overload for include page segment references; the flag says whether the segment is mapped in
	 * an environment group under the including parent.
	 */
	void onInlineOnPageSegmentUse(AFPObjectNode pageOrOverlay, AFPLeafNode ipsNode, IncludePageSegment ips, boolean hardPageSegment) throws IOException;

	void onInlineOnPageSegmentUse(AFPObjectNode pageOrOverlay, AFPLeafNode iobNode, IncludeObject iob) throws IOException;

	default void onResource(AFPObjectNode resourceNode, BeginResource resource) throws IOException {
	}

	/**
	 * Called once for each include object that references the resource, after onResource.
	 */
	void onResourceUse(AFPObjectNode resourceNode, AFPObjectNode pageOrOverlay, AFPLeafNode iobNode, IncludeObject iob) throws IOException;

}
