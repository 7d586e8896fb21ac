package org.apache.fop.accessibility;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Stand-in for the structure tree class of a modified FOP build that no registry serves: it
 * holds the structure elements of a document, one node list per page sequence, in the order
 * the page sequences are added.
 */
public class StructureTree {

    private final List<NodeList> pageSequences = new ArrayList<>();

    /**
     * Adds the structure of the next page sequence.
     * @param structure the structure elements of that page sequence
     */
    public void addPageSequenceStructure(NodeList structure) {
        pageSequences.add(structure);
    }

    /**
     * @param index index of the page sequence, starting at 0
     * @return the structure elements of that page sequence
     */
    public NodeList getPageSequence(int index) {
        return pageSequences.get(index);
    }
}
