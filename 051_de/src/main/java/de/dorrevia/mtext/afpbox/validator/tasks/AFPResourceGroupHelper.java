/*
 * Indexes an AFP tree once, when the helper is constructed, so that later lookups by name are
 * simple map reads. Begin Resource nodes are grouped by name, and every node that shares a name is
 * kept in the order found. Medium maps found inside resource groups are stored one per name, with
 * a later node replacing an earlier one of the same name. Nodes whose name cannot be read are left
 * out of both indexes, and both indexes are wrapped unmodifiable.
 */
package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AFPResourceGroupHelper {

    /**
     * Maps each name to all Begin Resource nodes that carry it, in search order.
     */
    private final Map<String, List<AFPObjectNode>> mResources;

    /**
     * Holds one medium map node per name; when a name repeats, the last node found wins.
     */
    private final Map<String, AFPObjectNode> mMediumMaps;

    public AFPResourceGroupHelper(AFPObjectNode root) throws IOException {
        mResources = Collections.unmodifiableMap(collectResources(root));
        mMediumMaps = Collections.unmodifiableMap(collectMediumMaps(root));
    }

    private static Map<String, List<AFPObjectNode>> collectResources(AFPObjectNode root) throws IOException {
        Map<String, List<AFPObjectNode>> map = new LinkedHashMap<>();
        // Begin Resource nodes
        List<AFPNode> resources = AFPValidationUtils.findNodes(root, 0xd3a8ce);
        for (AFPNode beginResourceNode : resources) {
            // The cast relies on findNodes returning object nodes for this begin type.
            AFPObjectNode beginResourceObjectNode = (AFPObjectNode) beginResourceNode;
            String name = safeGetName(beginResourceObjectNode);
            if (name != null) {
                // The list is created on the first occurrence of a name, and duplicates are
                // appended to it.
                map.computeIfAbsent(name, k -> new ArrayList<>()).add(beginResourceObjectNode);
            }
        }
        return map;
    }

    public Map<String, List<AFPObjectNode>> getEmbeddedResources() {
        return mResources;
    }

    /**
     * Tries each resource of the given name and returns the first whose first object child has the
     * given type ID. For example, if "X" names a graphics resource first and then an image
     * resource, asking for the image type returns the second one's child. Returns null if the name
     * is unknown or nothing matches.
     */
    public AFPObjectNode getEmbeddedResource(String name, int type) {
        List<AFPObjectNode> resources = mResources.get(name);
        if (resources == null) {
            return null;
        }
        for (AFPObjectNode resource : resources) {
            AFPObjectNode content = AFPValidationUtils.firstChild(resource, AFPObjectNode.class);
            if (content != null && content.getTypeID() == type) {
                return content;
            }
        }
        return null;
    }

    public Map<String, AFPObjectNode> getMediumMaps() {
        return mMediumMaps;
    }

    public AFPObjectNode getMediumMap(String name) {
        return mMediumMaps.get(name);
    }

    private static Map<String, AFPObjectNode> collectMediumMaps(AFPObjectNode root) throws IOException {
        Map<String, AFPObjectNode> map = new LinkedHashMap<>();
        // Begin Resource Group nodes, each searched for Begin Medium Map nodes
        List<AFPNode> resourceGroups = AFPValidationUtils.findNodes(root, 0xd3a8cd);
        for (AFPNode resourceGroup : resourceGroups) {
            // Only medium maps found within a resource group node are indexed.
            List<AFPNode> mediumMaps = AFPValidationUtils.findNodes((AFPObjectNode) resourceGroup, 0xd3a8cc);
            for (AFPNode mediumMapNode : mediumMaps) {
                AFPObjectNode mediumMapObjectNode = (AFPObjectNode) mediumMapNode;
                String name = safeGetName(mediumMapObjectNode);
                if (name != null) {
                    map.put(name, mediumMapObjectNode);
                }
            }
        }

        return map;
    }

    /**
     * A name read that fails with AFPDataException yields null, which callers treat as "skip this
     * node"; any other IOException propagates.
     */
    private static String safeGetName(AFPObjectNode objectNode) throws IOException {
        try {
            return objectNode.getName();
        } catch (AFPDataException ex) {
            // Ignore
            return null;
        }
    }

}
