/*
 * Singleton factory that creates a new CompoundNodeValueProvider for each request, passing the
 * node, parent provider and tree declaration through unchanged.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactory;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Node;

/**
 * Creates a value provider for a {@link CompoundNodeValueProvider}. 
 *
 */
public class CompoundNodeValueProviderFactory implements INodeValueProviderFactory
{
    /**
     * Created eagerly; the class has no fields, so one shared instance serves all callers.
     */
    private static final CompoundNodeValueProviderFactory instance = new CompoundNodeValueProviderFactory();
    
    public static CompoundNodeValueProviderFactory getInstance()
    {
        return instance;
    }
    
    @Override
    public INodeValueProvider getNodeValueProvider(Node node, NodeValueProvider parentValueProvider, ITreeNodeDeclaration treeNodeDeclaration)
    {
        return new CompoundNodeValueProvider(node, parentValueProvider, treeNodeDeclaration);
    }
}
