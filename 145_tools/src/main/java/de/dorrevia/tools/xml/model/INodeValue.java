/*
 * Wraps one DOM node so its string value can be read and replaced.
 */
package de.dorrevia.tools.xml.model;

import org.w3c.dom.Node;

public interface INodeValue {

	Node getNode();

	String getValue();

	String setValue(String aNewValue);

}
