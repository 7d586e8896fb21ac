/*
 * Resolves model objects to DOM nodes through a JAXB Binder, which keeps the link between
 * unmarshalled objects and their XML nodes. resolveNodeWithBinder looks up the element and narrows
 * to a named attribute when that attribute exists. resolveNode adds debug logging of namespace and
 * prefix and, at trace level, a dump of the node's subtree. isSameNode compares two objects by the
 * identity of their elements.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.mdo.configuration.ConfigurationException;

import jakarta.xml.bind.Binder;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeResolver implements INodeResolver {
	private final Log logger;
	/**
	 * Objects this binder does not know resolve to null, and a warning is logged.
	 */
	private Binder<Node> binder = null;

	public NodeResolver(
		Binder<Node> binder
	) throws ConfigurationException {
		this.binder = binder;

		try {
			logger = LogFactory.getLog("MDO.SERVER.CONFIGURATION");
		} catch (Exception ex) {
			throw new ConfigurationException("Couldn't create logger: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Logs the node's name, value and attribute marker, then its subtree. Any Throwable is caught
	 * and logged, so a failure while dumping never breaks resolution.
	 */
	private void printTree(
		final Node node
	) {
		if (node == null) {
			return;
		}

		try {
			final StringBuffer strBuffer = new StringBuffer("DOM tree for node:\n");
			strBuffer.append(node.getNodeName());
			if (node.getNodeValue() != null) {
				strBuffer.append(", value='").append(node.getNodeValue()).append("'");
			}
			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				strBuffer.append(", type=Attribute");
			}
			printTree(node, strBuffer, "\n  ");
			logger.trace(strBuffer.toString());
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
	}

	/**
	 * Recursive dump: the node's attributes go at the current indent, then each non-text child one
	 * level deeper, each level adding two spaces. Text nodes such as whitespace between elements
	 * are skipped.
	 */
	private void printTree(
		final Node node,
		final StringBuffer buffer,
		final String prefix
	) {
		if (node.hasAttributes()) {
			final NamedNodeMap map = node.getAttributes();

			for (int i = 0; i < map.getLength(); i++) {
				final Node attrNode = map.item(i);
				buffer
					.append(prefix)
					.append("name=")
					.append(attrNode.getNodeName())
					.append(", value='")
					.append(attrNode.getNodeValue())
					.append("', type=Attribute");
			}
		}

		if (node.hasChildNodes()) {
			final NodeList list = node.getChildNodes();

			for (int i = 0; i < list.getLength(); i++) {
				final Node child = list.item(i);
				if (child.getNodeType() != Node.TEXT_NODE) {
					buffer.append(prefix).append(child.getNodeName());
					if (child.getNodeValue() != null) {
						buffer.append(", value='").append(child.getNodeValue()).append("'");
					}
					printTree(child, buffer, prefix + "  ");
				}
			}
		}
	}

	private Node resolveNodeWithBinder(
		final Object jaxbObject,
		final String attributeName
	) {
		if (jaxbObject == null) {
			return null;
		}

		Node node = binder.getXMLNode(jaxbObject);
		if (node == null) {
			logger.warn(
				"Could not resolve XML element associated with the given JAXB object " + jaxbObject
			);
			return null;
		}

		// When the attribute is absent, the element is returned instead of null.
		if (attributeName != null) {
			final Node attrNode = node.getAttributes().getNamedItem(attributeName);
			if (attrNode != null) {
				return attrNode;
			}
		}

		return node;
	}

	@Override
	public Node resolveNode(
		final Object jaxbObject,
		final String attributeName,
		final boolean showWarnings
	) {
		Node node = null;
		Node extraNode = null;

		node = resolveNodeWithBinder(jaxbObject, attributeName);

		if (node == null) {
			logger.debug("Resolve node for " + jaxbObject + ", attributeName=" + attributeName);
		} else {
			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				// The element is looked up again only to log its namespace and prefix next to the
				// attribute.
				extraNode = resolveNodeWithBinder(jaxbObject, null);
				logger.debug(
					"Resolve node for " + jaxbObject + ", attributeName=" + attributeName + ", namespace=" + extraNode.getNamespaceURI()
						+ ", prefix=" + extraNode.getPrefix()
				);
			} else {
				logger.debug(
					"Resolve node for " + jaxbObject + ", namespace=" + node.getNamespaceURI() + ", prefix=" + node.getPrefix()
				);
			}
		}

		if (logger.isTraceEnabled()) {
			// printTree returns at once for a null node.
			printTree(node);
		}
		return node;
	}

	@Override
	public boolean isSameNode(
		final Object jaxbObject1,
		final Object jaxbObject2
	) {
		// Null objects, or objects the binder cannot resolve, give false rather than an error.
		if (jaxbObject1 == null || jaxbObject2 == null) {
			return false;
		}

		final Node node1 = resolveNodeWithBinder(jaxbObject1, null);
		final Node node2 = resolveNodeWithBinder(jaxbObject2, null);

		if (node1 == null || node2 == null) {
			return false;
		}
		// DOM identity, not structural equality, so two equal-looking elements at different places
		// compare false.
		return node1.isSameNode(node2);
	}
}
