/*
 * Hands out condition value providers through one shared instance. Each call to
 * getNodeValueProvider builds a new ConditionNodeValueProvider and passes the DOM node, the parent
 * provider and the tree declaration on unchanged.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.extension;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.condition.ConditionNodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Node;

/**
 * INodeValueProvider factory for condition nodes
 *
 */
public class ConditionNodeValueProviderFactory implements INodeValueProviderFactory
{
    /**
     * Created eagerly. The factory has no other fields, so this one instance can serve every
     * caller.
     */
    private static final ConditionNodeValueProviderFactory instance = new ConditionNodeValueProviderFactory();

    public static ConditionNodeValueProviderFactory getInstance()
    {
        return instance;
    }

    public INodeValueProvider getNodeValueProvider(Node node, NodeValueProvider parentValueProvider,
            ITreeNodeDeclaration treeNodeDeclaration)
    {
        // Builds a new provider per call, so this factory never hands the same provider to two
        // nodes.
        return new ConditionNodeValueProvider(node, parentValueProvider, treeNodeDeclaration);
    }

}
