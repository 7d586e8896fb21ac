package de.dorrevia.mtext.tonic.utils.shared.hyphenation;

/**
 * A ternary search tree mapping strings to int values. A {@link Traversal} walks the tree one
 * character at a time, so callers can match keys against text read character by character.
 */
public class TernaryTree {

    private Node mRoot;

    /**
     * Stores the value under the key. A value stored under the same key before is replaced. The
     * empty key is not stored.
     *
     * @param key the key
     * @param value the value
     */
    public void insert(String key, int value) {
        if (!key.isEmpty()) {
            mRoot = insert(mRoot, key, 0, value);
        }
    }

    private static Node insert(Node node, String key, int index, int value) {
        char c = key.charAt(index);
        if (node == null) {
            node = new Node(c);
        }
        if (c < node.mSplit) {
            node.mLow = insert(node.mLow, key, index, value);
        } else if (c > node.mSplit) {
            node.mHigh = insert(node.mHigh, key, index, value);
        } else if (index + 1 < key.length()) {
            node.mEqual = insert(node.mEqual, key, index + 1, value);
        } else {
            node.mValue = value;
            node.mHasValue = true;
        }
        return node;
    }

    /**
     * Creates a traversal that starts at the root of this tree.
     *
     * @return the traversal
     */
    public Traversal newTraversal() {
        return new Traversal();
    }

    /**
     * The outcome of one step of a {@link Traversal}.
     */
    public enum Step {
        /** No key continues with the characters read so far. */
        NOMATCH,
        /** The characters read so far start a key, but are none. */
        PARTIAL,
        /** The characters read so far are a key; longer keys may follow. */
        COMPLETE
    }

    /**
     * Walks the tree one character at a time.
     */
    public class Traversal {

        /** The nodes the next character is searched among, null after a mismatch. */
        private Node mCandidates;

        private int mResult = -1;

        Traversal() {
            reset();
        }

        /**
         * Starts the walk again at the root.
         */
        public void reset() {
            mCandidates = mRoot;
            mResult = -1;
        }

        /**
         * Reads the next character.
         *
         * @param c the character
         * @return whether the characters read since the last reset are a key, start one, or
         *         neither
         */
        public Step next(char c) {
            Node node = mCandidates;
            while (node != null && node.mSplit != c) {
                node = c < node.mSplit ? node.mLow : node.mHigh;
            }
            if (node == null) {
                mCandidates = null;
                return Step.NOMATCH;
            }
            mCandidates = node.mEqual;
            if (node.mHasValue) {
                mResult = node.mValue;
                return Step.COMPLETE;
            }
            return Step.PARTIAL;
        }

        /**
         * Returns the value of the key last completed.
         *
         * @return the value, -1 if no key was completed since the last reset
         */
        public int getResult() {
            return mResult;
        }
    }

    private static final class Node {
        private final char mSplit;
        private Node mLow;
        private Node mEqual;
        private Node mHigh;
        private boolean mHasValue;
        private int mValue;

        Node(char split) {
            mSplit = split;
        }
    }
}
