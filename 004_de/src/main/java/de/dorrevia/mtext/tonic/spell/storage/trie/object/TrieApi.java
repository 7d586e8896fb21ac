package de.dorrevia.mtext.tonic.spell.storage.trie.object;

import de.dorrevia.mtext.tonic.spell.Marker;
import de.dorrevia.mtext.tonic.spell.storage.trie.AbstractTrieApi;

import java.util.Set;

/**
 * Part of the Trie API where the implementation details of the TrieNode are hidden
 * via a delegate pattern.
 *
 */
class TrieApi implements AbstractTrieApi<TrieNode> {

    /**
     * Both nodes are fixed at construction and returned as the same instances on every call.
     */
    private final TrieNode mRoot;
    private final TrieNode mBreak;

    /**
     * Constructor.
     *
     * @param rootNode the root node
     * @param breakNode the 'break' node
     */
    TrieApi(TrieNode rootNode, TrieNode breakNode) {
        mRoot = rootNode;
        mBreak = breakNode;
    }

    @Override
    public TrieNode getRoot() {
        return mRoot;
    }

    @Override
    public TrieNode getBreak() {
        return mBreak;
    }

    @Override
    public char getValue(TrieNode node) {
        return node.getValue();
    }

    @Override
    public int getChildrenCount(TrieNode node) {
        return node.getChildrenCount();
    }

    @Override
    public TrieNode getChild(TrieNode node, int i) {
        // i must be below getChildrenCount(node); a node without children holds a null array, so
        // any index fails there.
        return node.getChildren()[i];
    }

    @Override
    public TrieNode findChild(TrieNode node, char c) {
        return node.findChild(c);
    }

    @Override
    public boolean isEndOfWord(TrieNode node) {
        return node.isEndOfWord();
    }

    @Override
    public Set<Marker> getMarkers(TrieNode node) {
        return node.getMarkers();
    }
}
