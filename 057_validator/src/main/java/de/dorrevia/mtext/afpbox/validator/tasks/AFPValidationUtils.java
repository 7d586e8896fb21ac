/*
 * Static lookups over the node tree, shared by the validation tasks. They cover labels for type
 * IDs, counting and picking direct children by type ID and Java class, deep searches through
 * AFPBoxDOMSearch, and reading a page descriptor two levels below a node. Direct-child methods
 * scan getChildren() in order and return the first match, null or an empty list rather than
 * throwing. The deep object and leaf searches log any node of the wrong kind to the context and
 * drop it.
 */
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

public class AFPValidationUtils {
    private AFPValidationUtils() {
    }

    /**
     * The label is the upper-case hex ID followed by a space and SFTypeIDs' name. For example, 255
     * becomes "FF " plus that name.
     */
    public static String typeAsString(int typeID) {
        return Integer.toHexString(typeID).toUpperCase() + " " + SFTypeIDs.toString(typeID);
    }

    public static int countChildren(AFPObjectNode node, int childTypeID) {
        int count = 0;
        for (AFPNode childNode : node.getChildren()) {
            if (childNode.getTypeID() == childTypeID) {
                count++;
            }
        }
        return count;
    }

    /**
     * Children with type ID 13889262 are passed over. The result is null when a node has no
     * children or only such children.
     */
    public static AFPNode firstChild(AFPObjectNode node) {
        for (AFPNode n : node.getChildren()) {
            if (n.getTypeID() != 13889262)
                return n;
        }
        return null;
    }

    public static <T extends AFPNode> T firstChild(AFPObjectNode node, Class<T> nodeType) {
        for (AFPNode n : node.getChildren()) {
            if (n.getTypeID() != 13889262 && nodeType.isInstance(n)) {
                return nodeType.cast(n);
            }
        }
        return null;
    }

    /**
     * Unlike the overloads above, this one matches an exact type and does not skip 13889262
     * children.
     */
    public static <T extends AFPNode> T firstChild(AFPObjectNode node, int type, Class<T> nodeType) {
        for (AFPNode n : node.getChildren()) {
            if (n.getTypeID() == type && nodeType.isInstance(n)) {
                return nodeType.cast(n);
            }
        }
        return null;
    }

    public static <T extends AFPNode> List<T> findChildNodes(AFPObjectNode node, int type, Class<T> nodeType) {
        List<T> found = new ArrayList<>();
        for (AFPNode child : node.getChildren()) {
            if (child.getTypeID() == type && nodeType.isInstance(child)) {
                found.add(nodeType.cast(child));
            }
        }
        return found;
    }

    public static boolean containsChild(AFPObjectNode node, int childTypeID) {
        return node.getChildren().stream()
                .anyMatch(n -> n.getTypeID() == childTypeID);
    }

    public static List<AFPNode> findNodes(AFPObjectNode root, int type) {
        return AFPBoxDOMSearch.findDeepAll(root, type);
    }

    /**
     * A match that is not an object node is logged against itself and left out, so the result can
     * be shorter than the search result.
     */
    public static List<AFPObjectNode> findObjectNodes(AFPValidationContext context, AFPObjectNode root, int type) {
        List<AFPNode> list = AFPBoxDOMSearch.findDeepAll(root, type);
        List<AFPObjectNode> found = new ArrayList<>(list.size());
        for (AFPNode node : list) {
            if (node instanceof AFPObjectNode) {
                found.add((AFPObjectNode) node);
            } else {
                context.logError(node, "%s found as a lone leaf node", AFPValidationUtils.typeAsString(type));
            }
        }
        return found;
    }

    public static List<AFPLeafNode> findLeafNodes(AFPValidationContext context, AFPObjectNode root, int type) {
        List<AFPNode> list = AFPBoxDOMSearch.findDeepAll(root, type);
        List<AFPLeafNode> found = new ArrayList<>(list.size());
        for (AFPNode node : list) {
            if (node instanceof AFPLeafNode) {
                found.add((AFPLeafNode) node);
            } else {
                context.logError(node, "%s found as an object node", AFPValidationUtils.typeAsString(type));
            }
        }
        return found;
    }

    /**
     * The lookup takes the first object-node child of type 13871305, then the first leaf of type
     * 13870767 inside it, and returns null if either is missing. Only reading that leaf in the
     * final step can raise the IOException.
     */
    public static PageDescriptor findPageDescriptor(AFPObjectNode pageOrOverlay) throws IOException {
        AFPObjectNode pageBAG = firstChild(pageOrOverlay, 13871305, AFPObjectNode.class);
        if (pageBAG == null) return null;
        AFPLeafNode pagePGD = firstChild(pageBAG, 13870767, AFPLeafNode.class);
        if (pagePGD == null) return null;
        return new PageDescriptor(pagePGD.accessor());
    }
}
