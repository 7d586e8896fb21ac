/*
 * Compound node value provider that counts a DOM node as an item exactly when it is an Element,
 * ignoring the declaration, GUI info and editor id it receives. All other behaviour comes from
 * AbstractCompoundNodeValueProvider.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CompoundNodeValueProvider extends AbstractCompoundNodeValueProvider
{

    /**
     * Constructor.
     *
     * @param node
     * @param parentValueProvider
     * @param treeNodeDeclaration
     */
    public CompoundNodeValueProvider(Node node, NodeValueProvider parentValueProvider, ITreeNodeDeclaration treeNodeDeclaration)
    {
        super(node, parentValueProvider, treeNodeDeclaration);
    }

    @Override
    protected boolean isItem(Node node, INodeDeclaration nodeDeclaration, INodeGuiInfo guiInfo, String editorId)
    {
        // Text, comment and other non-element nodes are therefore never items.
        return node instanceof Element;
    }
}
