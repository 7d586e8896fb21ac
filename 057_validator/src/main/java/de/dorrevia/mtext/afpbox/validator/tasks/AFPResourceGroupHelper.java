/*
 * Indexes, once at construction, the named nodes under a document root so validators can look them
 * up by name. Two unmodifiable, insertion-ordered maps are built: one maps each name to every node
 * of type 13871310 carrying it, the other maps names to nodes of type 13871308 found inside nodes
 * of type 13871309. Nodes whose name cannot be read are skipped instead of failing construction.
 * The getters return these maps directly, so the lists inside the resource map stay mutable and
 * must not be changed.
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

/**
 * Reads resources and maps from resource groups.
 */
public class AFPResourceGroupHelper {
    /** Use {@code Map.get} to access this map but DO NOT modify the iterables inside the map. */
    private final Map<String, List<AFPObjectNode>> mResources;
    /**
     * One node per name: if two nodes share a name, the later one in traversal order replaces the
     * earlier.
     */
    private final Map<String, AFPObjectNode> mMediumMaps;

    public AFPResourceGroupHelper(AFPObjectNode root) throws IOException {
        mResources = Collections.unmodifiableMap(collectResources(root));
        mMediumMaps = Collections.unmodifiableMap(collectMediumMaps(root));
    }

    /**
     * Duplicate names are kept: two nodes both named R1 end up in one list, in the order findNodes
     * returned them.
     */
    private static Map<String,List<AFPObjectNode>> collectResources(AFPObjectNode root) throws IOException {
        Map<String,List<AFPObjectNode>> map = new LinkedHashMap<>();
        for (AFPNode beginResourceNode : AFPValidationUtils.findNodes(root, 13871310)) {
            AFPObjectNode beginResourceObjectNode = (AFPObjectNode) beginResourceNode;
            String name = safeGetName(beginResourceObjectNode);
            if (name != null) {
                map.computeIfAbsent(name, k -> new ArrayList<>()).add(beginResourceObjectNode);
            }
        }
        return map;
    }

    /**
     *
     * @param name Name of the resource.
     * @param type Type of the resource content.
     * @return The first resource with the given name and type or {@code null} if not available.
     */
    public AFPObjectNode getEmbeddedResource(String name, int type) {
        // An unknown name yields null rather than an empty search.
        List<AFPObjectNode> resources = mResources.get(name);
        if (resources == null) return null;
        for (AFPObjectNode resource : resources) {
            // Only the first object child of each candidate is compared; candidates whose first
            // child has another type id are skipped, so the result is the first match in list
            // order.
            AFPObjectNode content = AFPValidationUtils.firstChild(resource, AFPObjectNode.class);
            if (content != null && content.getTypeID() == type) return content;
        }
        return null;
    }

    public Map<String,List<AFPObjectNode>> getEmbeddedResources() {
        return mResources;
    }

    /**
     * Only nodes nested inside the outer search results are considered; a matching node outside
     * them is not indexed.
     */
    private static Map<String,AFPObjectNode> collectMediumMaps(AFPObjectNode root) throws IOException {
        Map<String,AFPObjectNode> map = new LinkedHashMap<>();

        List<AFPNode> resourceGroups = AFPValidationUtils.findNodes(root, 13871309);
        for (AFPNode resourceGroup : resourceGroups) {
            List<AFPNode> mediumMaps = AFPValidationUtils.findNodes((AFPObjectNode) resourceGroup, 13871308);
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
     * An AFPDataException turns into null so the node is skipped; any other IOException still
     * propagates and aborts construction.
     */
    private static String safeGetName(AFPObjectNode objectNode) throws IOException {
        try {
            return objectNode.getName();
        } catch (AFPDataException e) {
            return null;
        }
    }

    public AFPObjectNode getMediumMap(String name) {
        return mMediumMaps.get(name);
    }

    public Map<String,AFPObjectNode> getMediumMaps() {
        return mMediumMaps;
    }
}
