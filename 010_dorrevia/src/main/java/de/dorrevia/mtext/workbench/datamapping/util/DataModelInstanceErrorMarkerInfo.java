package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;

import java.util.Map;

import org.eclipse.core.resources.IMarker;

/**
 * Error marker info for data modeling editors 
 */
public class DataModelInstanceErrorMarkerInfo extends DataModelErrorMarkerInfo {

	public static final String DATAMODEL_INSTANCE = "DATAMODEL_INSTANCE";

	private final DataModelNodeInstance mNode;

	/**
	 * Create a new marker info
	 * @param instance the node instance (used for unique identification)
	 */
	public DataModelInstanceErrorMarkerInfo(DataModelNodeInstance instance, int lineNumber, int startPosition, int endPosition, String message, Integer severity, DataModelNode.ScriptType scriptType) {
		// The instance and its node must not be null here. The node path is the node's script path
		// for the given script type.
		super(instance.getNode().getScriptPath(scriptType), lineNumber, startPosition, endPosition, message, severity);
		
		mNode = instance;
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
		// Unlike the node path, this key compares case-sensitively. A missing attribute reads as
		// "", which matches the fallback key.
		boolean result = super.compare(marker, exact) &&
				marker.getAttribute(DATAMODEL_INSTANCE, "").equals(nodeKey());
		
		return result;
	}

	/**
	 * The key is the path of the instance's definition node, or "" when there is none.
	 */
	private String nodeKey() {
		if (mNode != null) {
			DataModelNode def = mNode.getNode();
			if (def != null)
				return def.getPath();
		}
		return "";
	}

	@Override
	protected Map getMarkerAttributes() {
		Map markerAttributes = super.getMarkerAttributes();
		// The key is stored on the marker so that compare can match it later.
		markerAttributes.put(DATAMODEL_INSTANCE, nodeKey());
		
		return markerAttributes;
	}
}
