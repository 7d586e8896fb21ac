package de.dorrevia.tools.xml.text;

import org.w3c.dom.Node;

/**
 * Implementations may return null as well as text.
 */
public interface ITextResolver {

	/**
	 * Resolves a text. Possibly, it will be assigned with the current DOM node such that it can resolve the node's value.
	 */
	public String resolveText(String uri, Node node);

}
