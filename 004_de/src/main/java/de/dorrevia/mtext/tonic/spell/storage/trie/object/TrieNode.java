package de.dorrevia.mtext.tonic.spell.storage.trie.object;

import de.dorrevia.mtext.tonic.spell.Marker;

import java.util.Set;

/**
 * Node of a {@link TrieStorage}.
 *
 */
public class TrieNode {

    private final char mValue;

    private Set<Marker> mMarkers;

    private boolean mEndOfWord;

    // Array of child nodes
    private TrieNode[] mChildren = null;

    /**
     * Create instance.
     *
     * @param value the value (i.e. letter or digit) for this node
     */
    TrieNode(char value) {
        this(value, null);
    }

    /**
     * Create instance.
     *
     * @param value the value (i.e. letter or digit) for this node
     * @param markers Set of {@link de.dorrevia.mtext.tonic.spell.Marker} or <code>null</code> if empty
     */
    TrieNode(char value, Set<Marker> markers) {
        mValue = value;
        // An empty set is stored as null, so "no markers" has one form and the optimizer's marker
        // comparison treats empty and absent alike.
        mMarkers = (markers != null && !markers.isEmpty()) ? markers : null;
    }

    /**
     * Return the value (i.e. letter).
     *
     * @return value
     */
    public char getValue() {
        return mValue;
    }

    /**
     * Get meta data associated with the word this node.
     *
     * @return Set of {@link de.dorrevia.mtext.tonic.spell.Marker}
     */
    public Set<Marker> getMarkers() {
        return mMarkers;
    }

    /**
     * Add markers.
     *
     * @param markers markers to add
     */
    void addMarkers(Set<Marker> markers) {
        if(markers == null) {
            return;
        }
        // The caller's set is kept by reference when none is present yet; later calls replace it
        // with the merged set.
        if(mMarkers == null) {
            // Use markers as is, keeping "no markers" as null
            mMarkers = markers.isEmpty() ? null : markers;
        } else {
            // Merge markers
            mMarkers = Marker.merge(mMarkers, markers);
        }
    }

    /**
     * Returns if this node represents the end of a word (not to be confused with the last letter).
     *
     * @return <code>true</code> if leaf
     */
    public boolean isEndOfWord() {
        return mEndOfWord;
    }

    /**
     * Set this node as a leaf node, i.e. indicating the end of a word is determined here.
     *
     * @return <code>true</code> if un-marked to marked, else <code>false</code>
     */
    boolean setEndOfWord() {
        // The return value lets TrieStorage count each word once; re-adding an existing word
        // returns false and leaves the size unchanged.
        if(mEndOfWord) {
            // Already set!
            return false;
        }
        mEndOfWord = true;
        return true;
    }

    /**
     * Get child nodes of this node.
     *
     * @return array of child nodes, or null if no child nodes
     */
    public TrieNode[] getChildren() {
        return mChildren;
    }

    /**
     * Get the count of child nodes.
     *
     * @return 0 of no child nodes, positive values otherwise
     */
    public int getChildrenCount() {
        return mChildren != null ? mChildren.length : 0;
    }

    /**
     * Has this node some child nodes?
     *
     * @return <code>true</code> if there are children
     */
    public boolean hasChildren() {
        // mChildren is either null or non-empty, because addChild only ever grows it, so a
        // non-null array means there is at least one child.
        if(mChildren != null) {
            return true;
        }
        return false;
    }

    /**
     * Add a new child node.
     *
     * @param c character
     * @return the created child node
     */
    TrieNode addChild(char c) {
        TrieNode newNode = new TrieNode(c);
        if(mChildren == null) {
            mChildren = new TrieNode[] {newNode};
        } else {
            // Children stay sorted ascending by value. A miss returns -(insertionPoint + 1); e.g.
            // children 'a','c','e' and c='d' give -3, so index is 2.
            int index = binarySearch(mChildren, c);
            // Callers must check with findChild first; the assert only runs with assertions
            // enabled.
            assert index < 0 : "A node with value=" + c + " is already present";
            index = -(index + 1);

            int oldLength = mChildren.length;
            TrieNode[] newChildren = new TrieNode[oldLength + 1];

            // With index 2 and old children 'a','c','e': copy 'a','c' to 0..1, put the new node at
            // 2, and shift 'e' to 3.
            int before = index + 0;
            if(before > 0) {
                System.arraycopy(mChildren, 0, newChildren, 0, before);
            }
            newChildren[index] = newNode;

            int after = oldLength - index;
            if(after > 0) {
                System.arraycopy(mChildren, index, newChildren, index + 1, after);
            }

            mChildren = newChildren;
        }
        return newNode;
    }

    /**
     * Find the child node represented by the given character.
     *
     * @param c character
     * @return the child node or <code>null</code> if the character does not exist as child node
     */
    public TrieNode findChild(char c) {
        if(mChildren == null) {
            return null;
        }
        int index = binarySearch(mChildren, c);
        return index >= 0 ? mChildren[index] : null;
    }

    /**
     * Replace a child node by another node, e.g. because they are the same. Note, that the child's value
     * must equals the value of the oldChild.
     *
     * @param oldChild old child node to replace
     * @param newChild new child node
     * @return <code>true</code> if old child has a match
     */
    boolean replaceChild(TrieNode oldChild, TrieNode newChild) {
        // The slot is found by value only, so newChild must carry the same value as oldChild or
        // the sort order used by binarySearch breaks.
        if(hasChildren()) {
            char value = oldChild.getValue();
            int index = binarySearch(mChildren, value);
            if(index >= 0) {
                // Value must be unique!
                assert mChildren[index] == oldChild : "Duplicate values are not allowed";
                mChildren[index] = newChild;
                return true;
            }
        }
        return false;
    }

    // Binary search over the children, which are kept sorted by value
    private static int binarySearch(TrieNode[] array, char c) {
        int low = 0;
        int high = array.length - 1;

        while(low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflowed int.
            int mid = (low + high) >>> 1;
            char midVal = array[mid].getValue();

            int cmp = Character.compare(midVal, c);
            if(cmp < 0) {
                low = mid + 1;
            } else if(cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        // A miss encodes the insertion point the same way as java.util.Arrays.binarySearch.
        return -(low + 1); // key not found.
    }
}
