/*
 * Callbacks to create a node under its built parent, list source children and attach one child.
 */
package de.dorrevia.tools.xml.model.tree;

import java.util.List;

public interface ITreeBuildingStrategy<IN, OUT>
{
    OUT createNode(IN node, OUT parent);
    List<IN> getChildren(IN node);
    void addChild(OUT parent, OUT child);
}
