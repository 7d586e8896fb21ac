/*
 * Holds one validation finding: its severity, an already localized message, an optional parent
 * prefix, the DOM nodes it refers to, and optionally the name of the child element or attribute at
 * fault. Constructors chain to the six-argument form, which wraps a single non-null node in a new
 * list; the list form stores the caller's list as given. Static helpers filter collections by
 * ERROR severity, and getNodeInfos renders each node as a slash-separated path from the document
 * root.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class InvalidConfigurationInfo implements Serializable {
	private static final long serialVersionUID = 630L;

	public enum Severity {
		ERROR, WARNING, INFO
	}

	/**
	 * Transient, so DOM nodes are not serialized; after deserialization this is null, which
	 * getNodeInfos treats like an empty list.
	 */
	private transient List<Node> nodes;
	private Severity severity;
	private String localizedMessage;
	private String parentInfo;
	private final String childNodeName;
	private final boolean childNodeIsAttribute;

	public InvalidConfigurationInfo(
		final Severity severity,
		final String localizedMessage
	) {
		this(severity, localizedMessage, null);
	}

	public InvalidConfigurationInfo(
		final Severity severity,
		final String localizedMessage,
		final Node node
	) {
		this(null, severity, localizedMessage, node, null, false);
	}

	public InvalidConfigurationInfo(
		final Severity severity,
		final String localizedMessage,
		final Node node,
		final String childNodeName,
		final boolean childNodeIsAttribute
	) {
		this(null, severity, localizedMessage, node, childNodeName, childNodeIsAttribute);
	}

	public InvalidConfigurationInfo(
		final String parentInfo,
		final Severity severity,
		final String localizedMessage,
		final Node node,
		final String childNodeName,
		final boolean childNodeIsAttribute
	) {
		super();
		this.parentInfo = parentInfo;
		this.severity = severity;
		this.localizedMessage = localizedMessage;
		this.nodes = new ArrayList<>();
		// A null node gives an empty list rather than a list holding null.
		if (node != null) {
			this.nodes.add(node);
		}
		this.childNodeIsAttribute = childNodeIsAttribute;
		this.childNodeName = childNodeName;
	}

	public InvalidConfigurationInfo(
		final String parentInfo,
		final Severity severity,
		final String localizedMessage,
		final List<Node> nodes
	) {
		super();
		this.parentInfo = parentInfo;
		this.severity = severity;
		this.localizedMessage = localizedMessage;
		// Keeps the given list reference itself, which may be null.
		this.nodes = nodes;
		this.childNodeName = null;
		this.childNodeIsAttribute = false;
	}

	/**
	 * Walks from the node up to the document node, prepending each step's name, any
	 * [name-attribute] suffix, and a slash before every step after the first. Attributes have no
	 * DOM parent, so the owner element is used instead. Example: attribute type on column
	 * name="AMOUNT" under view under configuration gives
	 * "#document/configuration/view/column[AMOUNT]/type".
	 */
	private String getNodeInfo(
		final Node node
	) {
		if (node == null) {
			return "";
		}

		final StringBuilder nodeInfo = new StringBuilder();
		Node currentNode = node;
		do {
			nodeInfo.insert(0, currentNode.getNodeName() + getAttributeNodeValue("name", currentNode)
				+ (currentNode == node ? "" : "/"));
			if (currentNode.getNodeType() == Node.ATTRIBUTE_NODE) {
				currentNode = ((Attr) currentNode).getOwnerElement();
			} else {
				currentNode = currentNode.getParentNode();
			}
		} while (currentNode != null);

		return nodeInfo.toString();
	}

	private String getAttributeNodeValue(
		final String attributeName,
		final Node node
	) {
		// Only element nodes get the bracketed suffix, and only when they carry the requested
		// attribute.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			final NamedNodeMap attributes = node.getAttributes();
			if (attributes != null) {
				final Node item = attributes.getNamedItem(attributeName);
				if (item != null) {
					return "[" + item.getNodeValue() + "]";
				}
			}
		}
		return "";
	}

	/**
	 * Stops at the first ERROR; an empty collection gives false.
	 */
	public static boolean doInvalidConfigurationInfoContainError(
		final Collection<InvalidConfigurationInfo> infos
	) {
		for (final InvalidConfigurationInfo info : infos) {
			if (info.getSeverity() == Severity.ERROR) {
				return true;
			}
		}
		return false;
	}

	public String getNodeInfos(

	) {
		// Otherwise returns "Nodes: " followed by each node path and a trailing space.
		if (nodes == null || nodes.size() == 0) {
			return "";
		}
		final StringBuilder nodeInfos = new StringBuilder("Nodes: ");
		for (final Node node : nodes) {
			nodeInfos.append(getNodeInfo(node) + " ");
		}
		return nodeInfos.toString();
	}

	/**
	 * Returns a new list that keeps the input order; the input collection is not modified.
	 */
	public static List<InvalidConfigurationInfo> getErrors(
		final Collection<InvalidConfigurationInfo> infos
	) {
		List<InvalidConfigurationInfo> errors = new ArrayList<>();
		for (final InvalidConfigurationInfo info : infos) {
			if (info.getSeverity() == Severity.ERROR) {
				errors.add(info);
			}
		}
		return errors;
	}

	@Override
	public String toString() {
		// Node paths are not included; callers use getNodeInfos for those.
		final StringBuilder builder =
			new StringBuilder((parentInfo == null ? "" : parentInfo + ": ") + localizedMessage);

		return builder.toString();
	}

	public List<Node> getNodes() {
		return this.nodes;
	}

	public Severity getSeverity() {
		return this.severity;
	}

	public String getLocalizedMessage() {
		return this.localizedMessage;
	}

	public String getChildNodeName() {
		return this.childNodeName;
	}

	public boolean isChildNodeIsAttribute() {
		return this.childNodeIsAttribute;
	}
}
