package de.dorrevia.mtext.workbench.debug.model;

import java.util.Map;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Utilities for copying, comparing and finding script breakpoint {@link IMarker}s.
 */
public class ScriptMarkerUtilities {
    /**
     * Equal when the key is absent from both maps or both values are equal. A key present in only
     * one map gives false. The first map must not map the key to null.
     */
    public static boolean compareMarkerAttribute(Map attributes, Map otherAttributes, String key) {
        boolean containsKey = attributes.containsKey(key);
        boolean otherContainsKey = otherAttributes.containsKey(key);
        if (otherContainsKey != containsKey) {
            return false;
        } else if (containsKey) {
            return attributes.get(key).equals(otherAttributes.get(key));
        }
        return true;
    }

    /**
     * Checks to see if two attributes equal. Ignores other keys like e.g. archived type ids. We only
     * want to inspect a subset of the markers.
     *
     * @param attributes
     * @param otherAttributes
     * @return boolean true if marker attributes are equal otherwise false
     */
    public static boolean compareMarkerAttributes(Map attributes, Map otherAttributes) {
        // Only character range, line number, source id and the jsdt function name, script path and
        // handle are compared. Marker ids and all other attributes are ignored, so a copy made by
        // createMarker matches its source.
        if (compareMarkerAttribute(attributes, otherAttributes, IMarker.CHAR_END)
                && compareMarkerAttribute(attributes, otherAttributes, IMarker.CHAR_START)
                && compareMarkerAttribute(attributes, otherAttributes, IMarker.LINE_NUMBER)
                && compareMarkerAttribute(attributes, otherAttributes, "sourceId")
                && compareMarkerAttribute(attributes, otherAttributes, "org.eclipse.wst.jsdt.debug.core.function_name")
                && compareMarkerAttribute(attributes, otherAttributes, "org.eclipse.wst.jsdt.debug.core.script_path")
                && compareMarkerAttribute(attributes, otherAttributes, "org.eclipse.wst.jsdt.debug.core.handle")) {
            return true;
        }

        return false;
    }

    /**
     * Removes the given marker from the given resource
     *
     * @param scriptResource
     *            the workspace resource from which to remove the given marker
     * @param scriptMarker
     *            marker to remove
     * @throws CoreException
     *             if there is a workspace problem.
     */
    public static void removeMarker(IResource scriptResource, IMarker scriptMarker) throws CoreException {
        // The cast to the internal Workspace class is needed for prepareOperation, beginOperation
        // and the marker manager. It holds only for the platform's own workspace implementation.
        Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
        ISchedulingRule rule = workspace.getRuleFactory().markerRule(scriptResource);
        try {
            // The removal runs under the resource's marker rule. endOperation in finally closes
            // the operation even if the removal throws.
            workspace.prepareOperation(rule, null);
            workspace.beginOperation(true);
            workspace.getMarkerManager().removeMarker(scriptResource, scriptMarker.getId());
        } finally {
            workspace.endOperation(rule, false);
        }
    }

    /**
     * Copies a marker to the given resource
     *
     * @param resource
     *            the workspace resource to copy the given marker to
     * @param marker
     *            marker to copy from
     * @return the newly copied marker
     * @throws CoreException
     *             if there is a workspace problem.
     */
    public static IMarker createMarker(IResource resource, IMarker marker) throws CoreException {
        IMarker createMarker = null;
        // The new marker gets the source's type and all of its attributes, including those
        // compareMarkerAttributes ignores. It gets its own new id.
        createMarker = resource.createMarker(marker.getType());
        createMarker.setAttributes(marker.getAttributes());
        return createMarker;
    }

    /**
     * Gets the script marker on the given resource that matches the given marker.
     *
     * @param scriptResource
     *            IResource with markers
     * @param marker
     *            marker whose type and attributes are searched for
     * @return script marker or null
     */
    public static IMarker findScriptMarker(IResource scriptResource, IMarker marker) throws CoreException {
        return findScriptMarker(scriptResource, marker.getAttributes(), marker.getType());
    }

    /**
     * Find the script marker matching the given attributes and markerType
     *
     * @param scriptResource
     *            IResource with markers
     * @param attributes
     *            attributes of a potential match
     * @param markerType
     *            IMarker type constant String
     * @return the matching IMarker from the given resource or null
     * @throws CoreException
     *             if there is a workspace problem.
     */
    public static IMarker findScriptMarker(IResource scriptResource, Map attributes, String markerType) throws CoreException {
        // Null attributes or a resource that does not exist give null without searching.
        if (attributes != null && scriptResource.exists()) {
            // Searches the resource and all its descendants for this exact type, without subtypes.
            // The first match in the returned order wins.
            IMarker[] findMarkers = scriptResource.findMarkers(markerType, false, IResource.DEPTH_INFINITE);
            for (IMarker iMarker : findMarkers) {
                if (compareMarkerAttributes(attributes, iMarker.getAttributes())) {
                    return iMarker;
                }
            }
            return null;
        }
        return null;
    }

}
