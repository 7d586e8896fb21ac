package de.dorrevia.mtext.tonic.spell.storage.trie.object;

import java.util.HashMap;
import java.util.Map;

/**
 * Compresses a tree by replacing redundant paths if possible.
 *
 *  The strength of a compression depends on the structure of the tree and can hardly be calculated
 *  beforehand. In general the more redundant paths are found, the higher the compression. The
 *  logic tries to match paths as closely as possible.
 *
 */
public class TrieOptimizerImpl implements TrieOptimizer {

    // The aim of this map is to store as much nodes as possible "physically", i.e. once for each possible
    // value in the sub-tree.
    private Map<NodeWrapper, TrieNode> mMap;

    @Override
    public void optimize(TrieNode root) {
        // The map lives only for one optimize call and is dropped afterwards, so it holds no nodes
        // beyond that call.
        mMap = new HashMap<>();
        walk(null, root);
        mMap = null;
    }

    /**
     * Depth-first pre-order: the first node seen for each structurally equal sub-tree is kept, and
     * later equal ones are redirected to it, so the tree becomes a graph that shares nodes. parent
     * is null only for the root, which can never hit the still-empty map.
     */
    private void walk(TrieNode parent, TrieNode node) {
        NodeWrapper nodeWrapper = new NodeWrapper(node);
        TrieNode same = mMap.get(nodeWrapper);
        // The replaced node's children are not walked; the kept node's sub-tree was already
        // handled. Replacing a child by an equal node leaves the hash and equality of ancestors
        // already in the map unchanged.
        if(same != null) {
            // Such a node is already present in the tree!
            parent.replaceChild(node, same);
        } else {
            // Add as node to the tree
            mMap.put(nodeWrapper, node);
            if(node.hasChildren()) {
                for(TrieNode child : node.getChildren()) {
                    walk(node, child);
                }
            }
        }
    }

    private static class NodeWrapper {

        TrieNode mNode;

        NodeWrapper(TrieNode node) {
            mNode = node;
        }

        // Produce hash code for a sub-tree up to max. three levels deep (this is a cut-off to speed up the
        // calculation)
        private static int hashCode(TrieNode node, int level) {
            // The hash covers at most three levels, while equals compares the full depth, so
            // deeper differences only cause collisions and never false matches.
            int result = node.getValue();
            result = 31 * result + (node.getMarkers() != null ? node.getMarkers().hashCode() : 0);
            result = 31 * result + (node.isEndOfWord() ? 1 : 0);
            if(node.hasChildren() && level != HASHCODE_MAX_LEVEL) {
                for(TrieNode n : node.getChildren()) {
                    result = 31 * result + hashCode(n, level + 1);
                }
            }
            return result;
        }

        /**
         * Helper for comparison, i.e. equals method!
         *
         * @param n node to compare
         * @param o node to compare
         * @return <code>true</code> if equal, i.e. same path in the case node is again non-leaf
         */
        private static boolean equals(TrieNode n, TrieNode o) {
            if(n.getValue() != o.getValue()) {
                return false;
            }
            if(n.isEndOfWord() != o.isEndOfWord()) {
                return false;
            }
            if(n.getMarkers() != null ? !n.getMarkers().equals(o.getMarkers()) : o.getMarkers() != null) {
                return false;
            }
            TrieNode[] nChildren = n.getChildren();
            TrieNode[] oChildren = o.getChildren();
            // Same array instance or both null: the children are already known to be equal.
            if(nChildren == oChildren) {
                return true;
            }
            if(nChildren != null && oChildren != null) {
                int length = nChildren.length;
                if(oChildren.length != length) {
                    return false;
                }
                for(int i = 0; i < length; ++i) {
                    if(!equals(nChildren[i], oChildren[i])) {
                        return false;
                    }
                }
                return true;
            }
            // One node has children and the other has none.
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            return equals(mNode, ((NodeWrapper)o).mNode);
        }

        @Override
        public int hashCode() {
            return hashCode(mNode, 1);
        }

        static final int HASHCODE_MAX_LEVEL = 3;
    }
}
