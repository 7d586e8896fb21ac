package de.dorrevia.mtext.tonic.spell.storage.trie.binary;

import de.dorrevia.mtext.tonic.spell.Marker;
import de.dorrevia.mtext.tonic.spell.storage.trie.object.TrieNode;
import de.dorrevia.mtext.tonic.spell.storage.trie.object.TrieStatistics;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Controller of Trie data structure in byte array.
 */
class ByteArrayTrieController {

    private static final int ROOT = 0;
    private static final int MAX_ADDRESS_SIZE = 4;
    private static final int NODE_HEAD_SIZE = 3;    // value + flags + childrenCount
    /** Position of node value in a node. */
    private static final int POS_VALUE = 0;
    /** Position of node flags in a node. */
    private static final int POS_FLAGS = 1;
    /** Position of children count in a node. */
    private static final int POS_CHILDREN_COUNT = 2;

    /** An array where all data is stored. */
    private final ByteArray mArray;
    /**
     * Amount of words in dictionary (words are memorized instead of being calculated in order
     * to perform faster).
     */
    private transient int mWordCount;
    /** All characters used in dictionary. */
    private transient char[] mCharset;
    /** Offset to start of content array (after header ends). */
    private transient int mContentOffset;
    /** Size of every child pointer in a node. */
    private transient int mAddressSize;

    /**
     * countContentSize sets mAddressSize as a side effect, so it must run before write, which uses
     * it for every pointer.
     */
    ByteArrayTrieController(TrieNode root, int wordCount) {
        this.mWordCount = wordCount;
        TrieStatistics stats = TrieStatistics.of(root);
        this.mCharset = stats.getCharset();
        // Firstly calculate header size plus dictionary content size to detect whether
        // the whole array is lower than maximum
        int headerSize = countHeaderSize(mCharset);
        int headerPlusArraySize = countContentSize(stats, headerSize) + headerSize;
        // Content starts right after the header
        this.mContentOffset = headerSize;
        // Initialize array with data
        this.mArray = ByteArrayFactory.create(headerPlusArraySize);
        // This method will write header and body content
        write(root, stats);
    }

    /**
     * The array must hold a header laid out as writeHeader writes it. Nothing is validated here.
     */
    ByteArrayTrieController(ByteArray byteArray) {
        this.mArray = byteArray;
        loadMetadata();
    }

    //
    // Counting
    //

    private int countHeaderSize(char[] charset) {
        // 4 byte - dictionary word count
        // 1 byte - address size
        // 1 byte - charset length
        // charset length * 2 bytes - chars
        if (charset.length >= 256) {
            // The charset length is stored in one byte, so at most 255 characters fit.
            throw new RuntimeException("Charset is too big");
        }
        // Example: a 10-character charset gives a header of 4 + 1 + 1 + 20 = 26 bytes.
        return 4 + 1 + 1 + charset.length * 2;
    }

    private int countContentSize(TrieStatistics stats, int headerSize) {
        // Trie content is built with size of each node pointer (a one byte-based pointer
        // limits size to 256 bytes).  Start from 1 and increase number of bytes while
        // the content does not fit the pointer range or the whole size (header + dictionary
        // content) is not less than Integer.MAX_VALUE - make this calculation from the
        // lowest possible value.
        for (int i = 1; i <= MAX_ADDRESS_SIZE; i++) {
            // Example: 100 physical nodes and 99 connections need 300 + 99 + 1 = 400 bytes with
            // 1-byte addresses, which is not below 256. With 2-byte addresses they need 300 + 198
            // + 2 = 500 bytes, which is below 65536, so 2 is chosen.
            int arraySize = countArraySize(stats, i);
            // A long is required: for i = 4 the shift is 32, which would wrap around in an int.
            long maxToAddress = 1L << i * 8;
            if (arraySize < maxToAddress && arraySize + headerSize < Integer.MAX_VALUE) {
                mAddressSize = i;
                return arraySize;
            }
        }
        throw new RuntimeException("Dictionary is too big");
    }

    private int countArraySize(TrieStatistics stats, int addressSize) {
        return stats.getNodesCountPhysical() * NODE_HEAD_SIZE
                + stats.getConnectionsPhysical() * addressSize
                // and one extra address slot
                + addressSize;
    }

    //
    // Access to some metadata from subordinated classes
    //

    public int getWordCount() {
        return mWordCount;
    }

    //
    // Operations with node values
    //

    private int asInt(char c) {
        // Arrays.binarySearch requires mCharset in ascending order. A character not in the charset
        // maps to index 0.
        int i = Arrays.binarySearch(mCharset, c);
        return i < 0 ? 0 : i;
    }

    private char asChar(int i) {
        return mCharset[i];
    }

    private void setValue(int ptr, char value) {
        mArray.setByte(mContentOffset + ptr + POS_VALUE, asInt(value));
    }

    char getValue(int ptr) {
        return asChar(mArray.getByteUnsigned(mContentOffset + ptr + POS_VALUE));
    }

    //
    // Per-node flags
    //

    /** Bit 0 marks the end of a word. Remaining bits are for markers. */
    private void setFlags(int ptr, boolean endOfWord, Set<Marker> markers) {
        // Bit 0 is end of word and bits 1 to 7 are the seven markers, which fills the byte;
        // another marker would need a wider flags field.
        int val = endOfWord ? 1 : 0;
        if (markers != null) {
            val |= markers.contains(Marker.KEEP_CASE) ? 2 : 0;
            val |= markers.contains(Marker.FORBIDDEN) ? 4 : 0;
            val |= markers.contains(Marker.COMPOUND_BEGIN) ? 8 : 0;
            val |= markers.contains(Marker.COMPOUND_MIDDLE) ? 16 : 0;
            val |= markers.contains(Marker.COMPOUND_END) ? 32 : 0;
            val |= markers.contains(Marker.ONLY_IN_COMPOUND) ? 64 : 0;
            val |= markers.contains(Marker.NO_SUGGEST) ? 128 : 0;
        }
        mArray.setByte(mContentOffset + ptr + POS_FLAGS, val);
    }

    Set<Marker> getMarkers(int ptr) {
        int b = mArray.getByteUnsigned(mContentOffset + ptr + POS_FLAGS);
        // No marker bits are set. Callers must handle a null result here rather than an empty set.
        if (b == 0 || b == 1) {
            // No markers set; avoid memory allocation for this common case
            return null;
        }
        EnumSet<Marker> markers = EnumSet.noneOf(Marker.class);
        if ((b & 2) == 2) {
            markers.add(Marker.KEEP_CASE);
        }
        if ((b & 4) == 4) {
            markers.add(Marker.FORBIDDEN);
        }
        if ((b & 8) == 8) {
            markers.add(Marker.COMPOUND_BEGIN);
        }
        if ((b & 16) == 16) {
            markers.add(Marker.COMPOUND_MIDDLE);
        }
        if ((b & 32) == 32) {
            markers.add(Marker.COMPOUND_END);
        }
        if ((b & 64) == 64) {
            markers.add(Marker.ONLY_IN_COMPOUND);
        }
        if ((b & 128) == 128) {
            markers.add(Marker.NO_SUGGEST);
        }
        return markers;
    }

    boolean isEndOfWord(int ptr) {
        int b = mArray.getByteUnsigned(mContentOffset + ptr + POS_FLAGS);
        if ((b & 1) == 1) {
            return true;
        }
        return false;
    }

    //
    // Accessing child addresses
    //

    private void setChildrenCount(int ptr, int count) {
        // Only the low 8 bits are kept, so a node may have at most 255 children.
        mArray.setByte(mContentOffset + ptr + POS_CHILDREN_COUNT, count);
    }

    int getChildrenCount(int ptr) {
        return mArray.getByteUnsigned(mContentOffset + ptr + POS_CHILDREN_COUNT);
    }

    /**
     * ptr is the content-relative position of an address slot, not of a node.
     */
    private void setChild(int ptr, int address) {
        switch (mAddressSize) {
            case 1:
                mArray.setByte(mContentOffset + ptr, address);
                break;
            case 2:
                mArray.setShort(mContentOffset + ptr, address);
                break;
            case 3:
                mArray.set3Byte(mContentOffset + ptr, address);
                break;
            case 4:
                mArray.setInt(mContentOffset + ptr, address);
                break;
            default:
                // Only reachable with an address size outside 1..4, for example one read from a
                // damaged header.
                throw new AssertionError();
        }
    }

    int getChild(int pos, int i) {
        // Example: with 2-byte addresses, child 1 of the node at 10 is read from 10 + 3 + 2 = 15.
        int ptr = pos + NODE_HEAD_SIZE + i * mAddressSize;
        return getChild(ptr);
    }

    private int getChild(int absPtr) {
        switch (mAddressSize) {
            case 1:
                return mArray.getByteUnsigned(mContentOffset + absPtr);
            case 2:
                return mArray.getShortUnsigned(mContentOffset + absPtr);
            case 3:
                return mArray.get3ByteUnsigned(mContentOffset + absPtr);
            case 4:
                // Read as signed, but content size is kept below Integer.MAX_VALUE, so addresses
                // stay non-negative.
                return mArray.getInt(mContentOffset + absPtr);
            default:
                throw new AssertionError();
        }
    }

    //
    // Writer of byte array
    //

    void write(TrieNode root, TrieStatistics stats) {
        writeHeader();
        writeContent(root, stats);
    }

    private void writeHeader() {
        // Layout: word count at 0 (4 bytes), address size at 4, charset length at 5, then 2 bytes
        // per character from 6. loadMetadata and countHeaderSize must match this.
        mArray.setInt(0, mWordCount);
        mArray.setByte(4, mAddressSize);
        mArray.setByte(5, mCharset.length);
        for (int i = 0; i < mCharset.length; i++) {
            mArray.setShort((i * 2) + 6, mCharset[i]);
        }
    }

    private void writeContent(TrieNode root, TrieStatistics stats) {
        // Optimized means "with optimized graph instead of a simple tree"
        boolean optimized = stats.getNodesCount() != stats.getNodesCountPhysical();
        // Nodes that are already placed into graph with absolute position inside
        Map<TrieNode, Integer> placedNodes =
                optimized ? new HashMap<>(stats.getNodesCountPhysical()) : Collections.emptyMap();
        // Nodes that should be placed into graph
        Stack<TrieNode> remainingNodes = new Stack<>();
        remainingNodes.push(root);
        // Positions of child pointers in parent nodes that still have to be written
        Stack<Integer> toUpdate = new Stack<>();
        // Placeholder slot for the root's own pointer. It is overwritten by the root's first
        // child, or lands in the extra slot.
        toUpdate.push(NODE_HEAD_SIZE);
        int ptr = ROOT;
        while (!remainingNodes.isEmpty()) {
            // Every pending node is paired with the slot that will receive its address.
            assert remainingNodes.size() == toUpdate.size();
            // Take node that should be placed into the graph
            TrieNode node = remainingNodes.pop();
            // Load this node, if has already been placed
            Integer p = optimized ? placedNodes.get(node) : null;
            // A shared node is written once; any later parent only gets a pointer to it.
            if (p != null) {    // this node is already placed
                int ptrToUpdate = toUpdate.pop();
                setChild(ptrToUpdate, p);
                continue;
            } else {
                if (optimized) {
                    // Registering before the node is written lets later references to it be
                    // resolved.
                    placedNodes.put(node, ptr);
                }
            }
            if (!toUpdate.isEmpty()) {
                int ptrToUpdate = toUpdate.pop();
                setChild(ptrToUpdate, ptr);
            } else {
                assert node == root;
            }
            // node will be placed at the address of ptr => write the node into byte array
            setValue(ptr, node.getValue());
            setFlags(ptr, node.isEndOfWord(), node.getMarkers());
            // This must equal children.length, or readers would use the wrong number of address
            // slots.
            setChildrenCount(ptr, node.getChildrenCount());
            if (node.hasChildren()) {
                TrieNode[] children = node.getChildren();
                for (int i = 0; i < children.length; i++) {
                    TrieNode child = children[i];
                    // Children are popped in reverse and so placed last-first, but each address
                    // goes into slot i, so slot order still follows getChildren().
                    remainingNodes.push(child);
                    toUpdate.push(ptr + NODE_HEAD_SIZE + i * mAddressSize);
                }
            }
            // Next free position: the node's head plus one address slot per child.
            ptr += NODE_HEAD_SIZE + node.getChildrenCount() * mAddressSize;
        }
        assert toUpdate.isEmpty();
    }

    //
    // Data readers
    //

    private void loadMetadata() {
        mWordCount = mArray.getInt(0);
        mAddressSize = mArray.getByteUnsigned(4);
        mCharset = new char[mArray.getByteUnsigned(5)];
        for (int i = 0; i < mCharset.length; i++) {
            mCharset[i] = (char) mArray.getShortUnsigned((i * 2) + 6);
        }
        // Recomputed with the same formula used when writing, so the content offset matches.
        mContentOffset = countHeaderSize(mCharset);
    }

    ByteArray getArray() {
        return mArray;
    }
}
