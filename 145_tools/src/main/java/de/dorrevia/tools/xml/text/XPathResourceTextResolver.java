/*
 * Resolves an XPath expression to a resource key, then resolves that key as resource text. The
 * superclass evaluates the expression against the node. The key is wrapped in a
 * StringTextResolver, which is passed to a ResourceTextResolver sharing this resolver's manager,
 * and the result comes from that resolver.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.StringUtilities;

import org.w3c.dom.Node;

public class XPathResourceTextResolver extends XPathTextResolver
{
    public XPathResourceTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
    {
        super(textResolverManager, subTextResolver);
    }

    @Override
    protected String doResolveText(String uri, Node aNode, String aExpressionText)
    {
        String key = super.doResolveText(uri, aNode, aExpressionText);
        // A missing or whitespace-only key yields an empty string, and so does a key ending in a
        // dot. No resource lookup is attempted in either case.
        if (StringUtilities.isEmptyWithIgnoreWhiteSpace(key))
        {
            return "";
        }
        else if (key.endsWith("."))
        {
            return "";
        }
        // A new chain is built for each call, so the resource resolver receives the evaluated key
        // as its sub-resolver's fixed text.
        ITextResolver text = new StringTextResolver(key);
        ITextResolver textResolver = new ResourceTextResolver(getTextResolverManager(), text);
        String result = textResolver.resolveText(uri, aNode);
        return result;
    }

    private static class XPathResourceTextResolverFactory extends AbstractTextResolverFactory implements ITextResolverFactory
    {
        public static XPathResourceTextResolverFactory instance = new XPathResourceTextResolverFactory();

        @Override
        public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
        {
            return new XPathResourceTextResolver(textResolverManager, subTextResolver);
        }
    }

    /**
     * Returns one shared factory. Each call to its getTextResolver builds a new resolver instance.
     */
    public static ITextResolverFactory getFactory()
    {
        return XPathResourceTextResolverFactory.instance;
    }

    @Override
    public String toString()
    {
        return "XPathResource Text Resolver (" + getSubTextResolver() + ")";
    }
}
