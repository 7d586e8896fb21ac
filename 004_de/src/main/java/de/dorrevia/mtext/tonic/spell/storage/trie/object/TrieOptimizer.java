package de.dorrevia.mtext.tonic.spell.storage.trie.object;

/**
 * Base type of Trie optimizer interface.
 *
 */
public interface TrieOptimizer {

    /**
     * Optimize the given TrieNode.
     *
     * @param root to optimize!
     */
    void optimize(TrieNode root);
}
