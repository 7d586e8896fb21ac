/*
 * Contract for building one output tree from the root of an input tree.
 */
package de.dorrevia.tools.xml.model.tree;

public interface ITreeBuilder<IN, OUT>
{
    OUT buildTree(IN rootNode);
}
