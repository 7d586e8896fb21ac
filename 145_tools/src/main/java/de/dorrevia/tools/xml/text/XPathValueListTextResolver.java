/*
 * Evaluates an XPath expression as a set of node values and joins them with commas into one
 * string. The expression text goes to the manager's evaluator unchanged. A null node yields an
 * empty string without any evaluation.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.dom.AbstractXPathEvaluator;

import org.w3c.dom.Node;

public class XPathValueListTextResolver extends AbstractTextResolver
{
    public XPathValueListTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
    {
        super(textResolverManager, subTextResolver);
    }

    @Override
    protected String doResolveText(String uri, Node node, String expressionText)
    {
        if (node == null)
        {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        String xpathExpression = expressionText;
        AbstractXPathEvaluator xPathEvaluator = getTextResolverManager().getXPathEvaluator();
        String[] values = xPathEvaluator.evaluateXPathAsStringsNodesValues(xpathExpression, node);
        // The separator goes before every value except the first, so values "a", "b", "c" give
        // "a,b,c". An empty result array gives "".
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                sb.append(",");
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    private static class XPathValueListTextResolverFactory extends AbstractTextResolverFactory implements ITextResolverFactory
    {
        private static final XPathValueListTextResolverFactory instance = new XPathValueListTextResolverFactory();

        @Override
        public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
        {
            return new XPathValueListTextResolver(textResolverManager, subTextResolver);
        }
    }

    /**
     * Returns the single factory instance, which creates a new XPathValueListTextResolver on each
     * request.
     */
    public static ITextResolverFactory getFactory()
    {
        return XPathValueListTextResolverFactory.instance;
    }
}
