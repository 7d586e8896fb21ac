/*
 * Passes the sub-resolver's text through unchanged, but only for an element for which
 * DOMUtils.getPreviousElement returns null. Any other node yields the empty string.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.dom.DOMUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FirstChildTextResolver extends AbstractTextResolver {

	public FirstChildTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
		super(textResolverManager, subTextResolver);
	}

	/**
	 * This overrides the base template so that the position check runs first; for other nodes the
	 * sub-resolver is never called.
	 */
	public String resolveText(String uri, Node node) {
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
			Element element = (Element) node;
			Element previousElement = DOMUtils.getPreviousElement(element);
			if (previousElement == null) {
				return super.resolveText(uri, node);
			}
		}
		return "";
	}

	/**
	 * An identity step, because the base resolveText has already supplied the sub-resolver's text.
	 */
	protected String doResolveText(String uri, Node node, String expressionText) {
		return expressionText;
	}

	private static class FirstChildTextResolverFactory extends AbstractTextResolverFactory implements
			ITextResolverFactory {

		public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
			return new FirstChildTextResolver(textResolverManager, subTextResolver);
		}

	}

	public static ITextResolverFactory getFactory() {
		return new FirstChildTextResolverFactory();
	}

	public String toString() {
		return "FirstChild Text Resolver (" + this.getSubTextResolver() + ")";
	}

}
