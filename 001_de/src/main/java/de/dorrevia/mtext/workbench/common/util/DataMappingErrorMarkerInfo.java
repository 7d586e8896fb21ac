/*
 * Describes a data mapping problem marker that is located by node path and occurrence rather than
 * by text position. The node path and occurrence are added to the marker attributes and checked
 * again when matching an existing marker.
 */
package de.dorrevia.mtext.workbench.common.util;

import java.util.Map;

import org.eclipse.core.resources.IMarker;

public class DataMappingErrorMarkerInfo extends ErrorMarkerInfo {

	private String mNodePath;
	private int mOccurrence;

	public static final String NODE_PATH = "NODE_PATH";
	public static final String OCCURRENCE = "OCCURRENCE";

	public synchronized String getNodePath() {
		return mNodePath;
	}

	public synchronized int getOccurrence() {
		return mOccurrence;
	}

	//===============================================
	// Constructor

	public DataMappingErrorMarkerInfo(String nodePath, int occurrence, String message, Integer severity) {
		// All three numeric superclass arguments are zero, because the location is carried by the
		// node path and occurrence instead.
		super(0, 0, 0, message, severity);
		mNodePath = nodePath;
		mOccurrence = occurrence;
	}

	//===============================================
	// Comparison

	public boolean compare(IMarker marker, boolean includePosition) {
		boolean compareResult = super.compare(marker, includePosition);
		// The path is compared ignoring case. A marker without these attributes reads as "" and 0.
		boolean result = compareResult &&
			marker.getAttribute(NODE_PATH, "").equalsIgnoreCase(mNodePath) &&
			marker.getAttribute(OCCURRENCE, 0) == mOccurrence;
		return result;
	}

	//===============================================
	// Marker attributes

	protected Map getMarkerAttributes() {
		Map markerAttributes = super.getMarkerAttributes();

		markerAttributes.put(NODE_PATH, mNodePath);
		markerAttributes.put(OCCURRENCE, mOccurrence);
		return markerAttributes;
	}

}
