/*
 * Evaluates an XPath expression against a DOM node and returns the result as a string. The
 * expression is first converted by XMLEditorUtils. Evaluation then uses the manager's shared XPath
 * evaluator. Namespace prefixes come from the GUI info of the node and each of its element
 * ancestors. These are gathered before evaluation so that prefixed expressions can be bound.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.dom.AbstractXPathEvaluator;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathTextResolver extends AbstractTextResolver
{
    public XPathTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
    {
        super(textResolverManager, subTextResolver);
    }

    @Override
    protected String doResolveText(String uri, Node aNode, String aExpressionText)
    {
        if (aNode == null)
        {
            return "";
        }
        // The converted expression is the one evaluated, not the raw text passed in.
        String newExpressionText = XMLEditorUtils.convertXPathExpression(aExpressionText);
        AbstractXPathEvaluator xPathEvaluator = getTextResolverManager().getXPathEvaluator();
        Map<String, String> namespaceMap = resolveNamespaceMap(aNode);
        String evaluate;
        // When no ancestor declares namespaces, the evaluator overload without a namespace map is
        // used.
        if ((namespaceMap == null) || (namespaceMap.isEmpty()))
        {
            evaluate = xPathEvaluator.evaluateXPathAsString(newExpressionText, aNode);
        }
        else
        {
            evaluate = xPathEvaluator.evaluateXPathAsString(newExpressionText, aNode, namespaceMap);
        }
        return evaluate;
    }

    /**
     * Collects the node and its ancestors up to the Document, but excludes the Document itself.
     * Using addFirst orders them from the outermost ancestor down to the node. Their namespace
     * maps are then merged in that order. A later putAll overwrites an earlier entry, so the
     * declaration closest to the node wins. For example, if the root maps prefix "a" to URI X and
     * the node maps "a" to Y, the result holds "a" to Y.
     */
    private Map<String, String> resolveNamespaceMap(Node node)
    {
        Map<String, String> namespaceMap = new HashMap<String, String>();
        LinkedList<Node> nodeList = new LinkedList<Node>();

        Node localnode = node;
        // Stopping at the Document keeps the owner document out of the GUI info lookup. A null
        // node stops the walk immediately and gives an empty map.
        while ((localnode != null) && (!(localnode instanceof Document)))
        {
            nodeList.addFirst(localnode);
            localnode = localnode.getParentNode();
        }
        while (!nodeList.isEmpty())
        {
            localnode = nodeList.removeFirst();
            INodeGuiInfo guiInfo = XMLSchemaQueryUtil.getGUIInfo(localnode);
            Map<String, String> localnamespaceMap = guiInfo.getNamespaceMap();
            if ((localnamespaceMap != null) && (!localnamespaceMap.isEmpty()))
            {
                namespaceMap.putAll(localnamespaceMap);
            }
        }

        return namespaceMap;
    }

    private static class XPathTextResolverFactory extends AbstractTextResolverFactory implements ITextResolverFactory
    {
        public static XPathTextResolverFactory instance = new XPathTextResolverFactory();

        @Override
        public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
        {
            return new XPathTextResolver(textResolverManager, subTextResolver);
        }
    }

    /**
     * Returns one shared factory. Each call to its getTextResolver returns a new
     * XPathTextResolver.
     */
    public static ITextResolverFactory getFactory()
    {
        return XPathTextResolverFactory.instance;
    }

    @Override
    public String toString()
    {
        return "XPath Text Resolver (" + getSubTextResolver() + ")";
    }
}
