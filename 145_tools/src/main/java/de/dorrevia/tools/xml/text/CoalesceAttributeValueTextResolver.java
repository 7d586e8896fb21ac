/*
 * Resolves to the first non-empty value among several attributes of the current element, trying
 * them left to right. The comma-separated list of names comes from the sub-resolver's text. A
 * non-element node, or a list where every attribute is empty, gives the empty string.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.StringUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CoalesceAttributeValueTextResolver extends AbstractTextResolver {

	public CoalesceAttributeValueTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
		super(textResolverManager, subTextResolver);
	}

	protected String doResolveText(String uri, Node node, String expressionText) {
		if (node instanceof Element) {
			Element element = (Element) node;
			// A plain split on every comma, with no quote handling and no trimming, so "a, b"
			// looks up "a" and " b"; trailing empty parts are dropped by String.split.
			String[] split = expressionText.split(",");
			// Example: "title,name" on <x name="n"/> skips the missing title and returns "n".
			for (String attributeName : split) {
				String attributeValue = element.getAttribute(attributeName);
				if (!StringUtilities.isEmpty(attributeValue)) {
					return attributeValue;
				}
			}
			return "";
		} else {
			return "";
		}
	}

	private static class CoalesceAttributeValueTextResolverFactory extends AbstractTextResolverFactory implements
			ITextResolverFactory {

		public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
			return new CoalesceAttributeValueTextResolver(textResolverManager, subTextResolver);
		}

	}

	public static ITextResolverFactory getFactory() {
		return new CoalesceAttributeValueTextResolverFactory();
	}

	public String toString() {
		return "Coalesce Attribute Value Text Resolver (" + this.getSubTextResolver() + ")";
	}

}
