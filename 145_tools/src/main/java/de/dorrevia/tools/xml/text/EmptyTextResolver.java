/*
 * Resolves every uri and node to null, not to an empty string.
 */
package de.dorrevia.tools.xml.text;

import org.w3c.dom.Node;

public class EmptyTextResolver implements ITextResolver {

	public String resolveText(String uri, Node node) {
		return null;
	}

}
