/*
 * Resolves to the value that DOMUtils.getNodeValue reports for the current element. The base class
 * still resolves the sub-resolver's text first, but the result here depends only on the node.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementValueTextResolver extends AbstractTextResolver {

	public ElementValueTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
		super(textResolverManager, subTextResolver);
	}

	@Override
	protected String doResolveText(String uri, Node node, String expressionText) {
		// Non-element nodes and values that StringUtilities.isEmpty reports empty give the empty
		// string rather than null.
		if (node instanceof Element) {
			String nodeValue = DOMUtils.getNodeValue(node);
			if (!StringUtilities.isEmpty(nodeValue)) {
				return nodeValue;
			}
		}
		return "";
	}

	/**
	 * Despite its name, this nested factory builds ElementValueTextResolver instances, and
	 * getFactory returns it.
	 */
	private static class AttributeValueTextResolverFactory extends AbstractTextResolverFactory implements
			ITextResolverFactory {

		@Override
		public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
			return new ElementValueTextResolver(textResolverManager, subTextResolver);
		}

	}

	public static ITextResolverFactory getFactory() {
		return new AttributeValueTextResolverFactory();
	}

	@Override
	public String toString() {
		return "Attribute Value Text Resolver (" + this.getSubTextResolver() + ")";
	}

}
