/*
 * Lists the four operations that can be applied to a part; all() returns a new, modifiable list of
 * them in declaration order.
 */
package de.dorrevia.mtext.tonic.dom.part;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines supported operations on parts.
 */
public enum PartOperation {
	EDIT, INPUT, ANNOTATE, REMOVE;

	public static List<PartOperation> all() {
		List<PartOperation> result = new ArrayList<PartOperation>();
		for (PartOperation partOperation : PartOperation.values()) {
			result.add(partOperation);
		}

		return result;
	}
}
