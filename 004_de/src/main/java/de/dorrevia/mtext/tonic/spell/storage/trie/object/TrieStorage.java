package de.dorrevia.mtext.tonic.spell.storage.trie.object;

import de.dorrevia.mtext.tonic.spell.Marker;
import de.dorrevia.mtext.tonic.spell.storage.trie.AbstractTrieStorage;

import java.util.Set;

/**
 * Trie implementation based on node objects for each character (i.e. 'letter' in
 * java.lang.Character terms).
 *
 */
public class TrieStorage extends AbstractTrieStorage<TrieNode> {

    private final TrieNode mRoot;
    private int mSize = 0;
    private final TrieOptimizer mOptimizer;
    private boolean mOptimized;

    /**
     * Constructor.
     */
    public TrieStorage() {
        this(null);
    }

    /**
     * Constructor, optionally with optimization enabled to compress the tree structure, if possible.
     *
     * @param optimizer or <code>null</code>
     */
    public TrieStorage(TrieOptimizer optimizer ) {
        // Root and break nodes carry char 0. The root's own value is never matched, because
        // lookups start at its children.
        super(new TrieApi(new TrieNode((char) 0), new TrieNode((char) 0)) );
        mRoot = getTrieApi().getRoot();
        mOptimizer = optimizer;
    }

    /**
     * Get the root node of the Trie.
     *
     * @return node
     */
    public TrieNode getRoot() {
        return mRoot;
    }

    @Override
    public void add(String word, Set<Marker> markers) {
        // After optimizing, nodes may be shared between words, so adding below one would change
        // other words too.
        if(mOptimized) {
            throw new IllegalStateException("Trie has been optimized already!");
        }
        int length = word.length();
        TrieNode node = mRoot, next;
        // This finds matches/hits with the existing tree
        int i = 0;
        for(; i < length; ++i) {
            char c = word.charAt(i);
            next = node.findChild(c);
            if(next == null) {
                break; // No match --> break switch to part II
            }
            // The last char already exists as a path, so only the existing node is marked.
            if(i == length - 1) {
                // This part adds markers and counts the words!
                next.addMarkers(markers);
                if(next.setEndOfWord()) {
                    ++mSize; // count list items
                }
                // The whole word already exists as a path, no more work to do!
                return;
            }
            node = next;
        }

        // This part (II) adds nodes for all unknown leftovers at the end of the list.
        for(; i < length; ++i) {
            char c = word.charAt(i);
            node = node.addChild(c);
        }
        node.addMarkers(markers);
        if(node.setEndOfWord()) {
            ++mSize; // count list items
        }
    }

    @Override
    public int size() {
        return mSize;
    }

    @Override
    public void commit() {
        // Optimizes at most once; later commits and any add are then blocked by mOptimized.
        if(mOptimizer != null && !mOptimized) {
            mOptimized = true;
            mOptimizer.optimize(mRoot);
        }
    }
}
