/*
 * Resolves to the value of one attribute of the current DOM element. The attribute name is
 * whatever text the sub-resolver produces, and the base class fetches that text before
 * doResolveText runs. A nested factory, returned by getFactory, builds instances for a given
 * manager and sub-resolver.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.StringUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AttributeValueTextResolver extends AbstractTextResolver {

	public AttributeValueTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
		super(textResolverManager, subTextResolver);
	}

	/**
	 * Gives the empty string, never null, when the node is not an Element or
	 * StringUtilities.isEmpty reports the value empty; for example, name "id" on <a id="7"/>
	 * yields "7".
	 */
	protected String doResolveText(String uri, Node node, String expressionText) {
		if (node instanceof Element) {
			Element element = (Element) node;
			String attributeName = expressionText;
			String attributeValue = element.getAttribute(attributeName);
			if (!StringUtilities.isEmpty(attributeValue)) {
				return attributeValue;
			}
		}
		return "";
	}

	/**
	 * Inherits the plain-text overload, so a literal attribute name is wrapped as a sub-resolver
	 * before construction.
	 */
	private static class AttributeValueTextResolverFactory extends AbstractTextResolverFactory implements
			ITextResolverFactory {

		public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
			return new AttributeValueTextResolver(textResolverManager, subTextResolver);
		}

	}

	public static ITextResolverFactory getFactory() {
		return new AttributeValueTextResolverFactory();
	}

	public String toString() {
		return "Attribute Value Text Resolver (" + this.getSubTextResolver() + ")";
	}

}
