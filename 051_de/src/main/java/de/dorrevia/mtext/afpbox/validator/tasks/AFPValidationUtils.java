package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility functions used in various validation tasks.
 */
public class AFPValidationUtils {

    private AFPValidationUtils() {
    }

    /**
     * Returns a representation of the type ID - hex code followed by mnemonic.
     */
    public static String typeAsString(int typeID) {
        // The hex part is upper case without zero padding, for example 0xD3EEEE gives "D3EEEE"
        // followed by a space and the mnemonic.
        return Integer.toHexString(typeID).toUpperCase() + " " + SFTypeIDs.toString(typeID);
    }

    /**
     * Utility to find the number of children of a particular type.
     */
    public static int countChildren(AFPObjectNode node, int childTypeID) {
        // Only direct children are counted. NOP comments count too if the type matches.
        int count = 0;

        for (AFPNode childNode : node.getChildren()) {
            if (childNode.getTypeID() == childTypeID) {
                count++;
            }
        }

        return count;
    }

    /**
     * Utility to find the first child (ignoring comments).
     */
    public static AFPNode firstChild(AFPObjectNode node) {
        // Returns null when there are no children or every child is a comment.
        for (AFPNode child : node.getChildren()) {
            // 0xD3EEEE: NOP (comment) structured field
            if (child.getTypeID() != 0xD3EEEE) {
                return child;
            }
        }
        return null;
    }

    /**
     * Utility to get first child of a particular type. Ignores comments. If more than one is found, returns the first.
     * Returns null if none.
     */
    public static <T extends AFPNode> T firstChild(AFPObjectNode node, Class<T> nodeType) {
        for (AFPNode child : node.getChildren()) {
            // 0xD3EEEE: NOP (comment) structured field
            if (child.getTypeID() != 0xD3EEEE && nodeType.isInstance(child)) {
                return nodeType.cast(child);
            }
        }
        return null;
    }

    /**
     * Utility to get first child of a particular type. Ignores comments. If more than one is found, returns the first.
     * Returns null if none.
     */
    public static <T extends AFPNode> T firstChild(AFPObjectNode node, int type, Class<T> nodeType) {
        // Unlike the two-argument version, this does not skip comments; only the type and class
        // decide.
        for (AFPNode child : node.getChildren()) {
            if (child.getTypeID() == type && nodeType.isInstance(child)) {
                return nodeType.cast(child);
            }
        }
        return null;
    }

    /**
     * Utility to find all children nodes of a particular type.
     *
     * @param node     the parent node
     * @param type     the type of node to find
     * @param nodeType the class of node to find
     * @return a list of all children of the specified type, otherwise an empty list
     */
    public static <T extends AFPNode> List<T> findChildNodes(AFPObjectNode node, int type, Class<T> nodeType) {
        List<T> found = new ArrayList<>();
        for (AFPNode child : node.getChildren()) {
            if (child.getTypeID() == type && nodeType.isInstance(child)) {
                found.add(nodeType.cast(child));
            }
        }
        return found;
    }

    /**
     * Checks whether the node has a direct child of the given type.
     */
    public static boolean containsChild(AFPObjectNode node, int childTypeID) {
        // Looks at direct children only, unlike findNodes, which searches the whole subtree.
        return node.getChildren().stream().anyMatch((n) -> n.getTypeID() == childTypeID);
    }

    /**
     * Finds (deep search) all nodes of the specified typeID in the sub tree identified by root.
     *
     * @param root   the node to use
     * @param typeID returned nodes are of the specified typeID
     * @return the collection of matching AFP nodes or an empty collection (not null)
     */
    public static List<AFPNode> findNodes(AFPObjectNode root, int typeID) {
        return AFPBoxDOMSearch.findDeepAll(root, typeID);
    }

    /**
     * As findNodes(root, typeID) but only results that are AFPObjectNodes are returned. Any others will result in an
     * error.
     *
     * @param root   the node to use
     * @param typeID returned nodes are of the specified typeID
     * @return the collection of matching AFP object nodes or an empty collection (not null)
     */
    public static List<AFPObjectNode> findObjectNodes(AFPValidationContext context, AFPObjectNode root, int typeID) {
        // Matches that are not object nodes are logged and dropped, so the result can be shorter
        // than the search result.
        List<AFPNode> list = AFPBoxDOMSearch.findDeepAll(root, typeID);
        List<AFPObjectNode> found = new ArrayList<>(list.size());

        for (AFPNode node : list) {
            if (node instanceof AFPObjectNode) {
                found.add((AFPObjectNode) node);
            } else {
                context.logError(node, "%s found as a lone leaf node", AFPValidationUtils.typeAsString(typeID));
            }
        }

        return found;
    }

    /**
     * As findNodes(root, typeID) but only results that are AFPLeafNodes are returned. Any others will result in an
     * error.
     *
     * @param root   the node to use
     * @param typeID returned nodes are of the specified typeID
     * @return the collection of matching AFP leaf nodes or an empty collection (not null)
     */
    public static List<AFPLeafNode> findLeafNodes(AFPValidationContext context, AFPObjectNode root, int typeID) {
        // Matches that are not leaf nodes are logged and dropped, so the result can be shorter
        // than the search result.
        List<AFPNode> list = AFPBoxDOMSearch.findDeepAll(root, typeID);
        List<AFPLeafNode> found = new ArrayList<>(list.size());

        for (AFPNode node : list) {
            if (node instanceof AFPLeafNode) {
                found.add((AFPLeafNode) node);
            } else {
                context.logError(node, "%s found as an object node", AFPValidationUtils.typeAsString(typeID));
            }
        }

        return found;
    }

    /**
     * Searches a Page or Overlay for a PGD. Returns null if not found.
     */
    public static PageDescriptor findPageDescriptor(AFPObjectNode pageOrOverlay) throws IOException {
        // 0xD3A8C9: Begin Active Environment Group (BAG)
        AFPObjectNode pageBAG = firstChild(pageOrOverlay, 0xD3A8C9, AFPObjectNode.class);
        // The PGD is only looked for as a direct child of the BAG, which itself must be a direct
        // child of the page or overlay.
        if (pageBAG == null) {
            return null;
        }

        // 0xD3A6AF: Page Descriptor (PGD)
        AFPLeafNode pagePGD = firstChild(pageBAG, 0xD3A6AF, AFPLeafNode.class);
        if (pagePGD == null) {
            return null;
        }

        // An IOException while parsing the PGD propagates to the caller.
        return new PageDescriptor(pagePGD.accessor());
    }
}
