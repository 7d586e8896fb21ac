package org.apache.fop.accessibility;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the empty structure tree of a modified FOP build that no registry serves: one
 * shared tree that stays empty and holds no structure elements for any page sequence.
 */
public final class EmptyStructureTree extends StructureTree {

    private static final EmptyStructureTree INSTANCE = new EmptyStructureTree();

    private static final NodeList EMPTY = new NodeList() {
        public Node item(int index) {
            return null;
        }

        public int getLength() {
            return 0;
        }
    };

    private EmptyStructureTree() {
    }

    public static EmptyStructureTree getInstance() {
        return INSTANCE;
    }

    /** The shared tree stays empty: the structure is dropped. */
    @Override
    public void addPageSequenceStructure(NodeList structure) {
    }

    @Override
    public NodeList getPageSequence(int index) {
        return EMPTY;
    }
}
