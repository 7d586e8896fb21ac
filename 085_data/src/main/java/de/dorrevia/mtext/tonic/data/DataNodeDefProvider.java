/*
 * Looks up a child node definition by name, case-sensitively unless told otherwise.
 */
package de.dorrevia.mtext.tonic.data;

public interface DataNodeDefProvider {
	AbstractDataNodeDef getDataNodeChildDef(String childName, boolean caseInsensitive);

	default AbstractDataNodeDef getDataNodeChildDef(String childName) {
		return getDataNodeChildDef(childName, false);
	}
}
