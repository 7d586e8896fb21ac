package de.dorrevia.mtext.tonic.spell.storage.trie.object;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Get statistical information of the internal tree representation.
 *
 */
public class TrieStatistics {

    /**
     * Calculate Trie statics based on the something that is only known within this package,
     * i.e. {@link TrieNode}.
     *
     * @param root root of trie
     * @return non-<code>null</code> instance
     */
    public static TrieStatistics of(TrieNode root) {
        TrieStatistics statistics = new TrieStatistics(root);
        statistics.count();
        return statistics;
    }

    private final TrieNode mRoot;

    private HashSet<Character> mCharset;

    // Number of nodes in total
    private int mNodesCount;

    // Number of nodes after optimizing the tree (i.e. all nodes but duplicates are considered)
    private int mNodesCountPhysical;

    // Number of connections in total
    private int mConnectionsCount;

    // Number of connections after optimizing the tree (i.e. all connections but
    // duplicates are counted once)
    private int mConnectionsPhysical;

    // Avoid instantiation. Use the "of(TrieNode)" instead.
    private TrieStatistics(TrieNode root) {
        mRoot = root;
    }

    private void count() {
        mNodesCount = 0;
        mCharset = new HashSet<>(128);
        HashSet<TrieNode> set = new HashSet<>();
        count(mRoot, set, false);
        // TrieNode does not override equals or hashCode, so the set counts distinct node
        // instances, i.e. nodes after sharing.
        mNodesCountPhysical = set.size();
    }

    /**
     * virtual means the node was already reached via another parent. Its sub-tree is still walked,
     * so the totals count the tree as if nothing were shared, while the physical counts skip
     * repeats.
     */
    private void count(TrieNode node, Set<TrieNode> nodes, boolean virtual) {
        mNodesCount++;
        if(!virtual) {
            nodes.add(node);
        }
        // The root's value is included, so the charset also holds the root's char 0.
        mCharset.add(node.getValue());
        if(node.hasChildren()) {
            for(TrieNode child : node.getChildren()) {
                // The check runs before the recursive call adds the child, so only a second or
                // later visit is virtual.
                count(child, nodes, nodes.contains(child));
            }
            mConnectionsCount += node.getChildrenCount();
            if(!virtual) {
                mConnectionsPhysical += node.getChildrenCount();
            }
        }
    }

    public int getNodesCount() {
        return mNodesCount;
    }

    public int getNodesCountPhysical() {
        return mNodesCountPhysical;
    }

    public int getConnectionsCount() {
        return mConnectionsCount;
    }

    public int getConnectionsPhysical() {
        return mConnectionsPhysical;
    }

    public char[] getCharset() {
        char values[] = new char[mCharset.size()];
        int i = 0;
        for(Character characterObject : mCharset) {
            char c = characterObject;
            values[i++] = c;
        }
        Arrays.sort(values);
        return values;
    }
}
