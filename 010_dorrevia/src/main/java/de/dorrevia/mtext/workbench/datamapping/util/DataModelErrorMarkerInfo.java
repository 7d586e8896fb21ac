package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.workbench.common.util.ErrorMarkerInfo;

import java.util.Map;

import org.eclipse.core.resources.IMarker;

/**
 * Error marker info for data modeling editors 
 */
public class DataModelErrorMarkerInfo extends ErrorMarkerInfo {

	/**
	 * Marker attribute key holding the node path, which compare reads back.
	 */
	public static final String NODE_PATH = "NODE_PATH";

	private final String mNodePath;

	/**
	 * Get node path
	 * @return the node path
	 */
	public synchronized String getNodePath() {
		return mNodePath;
	}

	/**
	 * Create a new marker info
	 * @param resourceName the node path (used for unique identification)
	 */
	public DataModelErrorMarkerInfo(String resourceName, int lineNumber, int startPosition, int endPosition, String message, Integer severity) {
		super(lineNumber, startPosition, endPosition, message, severity);
		
		// The resourceName argument is stored as the node path.
		mNodePath = resourceName;
	}

	/**
	 * Compare this marker info to existing {@link IMarker} instance if both
	 * instances describe the same edit error.
	 * @param marker marker to compare against
	 * @param exact passed on to the base comparison
	 * @return <code>true</code> if both marker describe the same error, <code>false</code> otherwise 
	 */
	@Override
	public boolean compare(IMarker marker, boolean exact) {
		// Node paths compare ignoring case. A marker without the attribute reads as "" and so
		// matches only an empty path.
		boolean result = super.compare(marker, exact) &&
				marker.getAttribute(NODE_PATH, "").equalsIgnoreCase(mNodePath);
		
		return result;
	}

	@Override
    protected Map getMarkerAttributes() {
		Map markerAttributes = super.getMarkerAttributes();
		// The node path is stored on the marker so that compare can match it later.
		markerAttributes.put(NODE_PATH, mNodePath);
		
		return markerAttributes;
    }
	
}
