package de.dorrevia.moms.configuration.validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Container-class for errors and warnings during validation.
 *
 *
 */
public class InvalidConfigurationInfo implements Serializable {
	/**
	 * Enumeration for the severity level of the component.
	 *
	 *
	 */
	public enum Severity {
		/**
		 * Only ERROR counts for the doInvalidConfigurationInfoContainError checks.
		 */
		ERROR, WARNING, INFO
	}
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Not serialized, so it is null after deserialization. getNodeInfos handles that and returns
	 * "".
	 */
	private transient List<Node> nodes;
	
	private Severity severity;

	private String localizedMessage;

	private String parentInfo;

	private String stackName;

	private String extensionPackName;

	private final String childNodeName;

	private final boolean childNodeIsAttribute;

	/**
	 * Only the message and the nodes decide equality. Severity, parentInfo and the names are
	 * ignored, and hashCode uses the same two fields.
	 */
	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof InvalidConfigurationInfo)) {
			return false;
		}
		InvalidConfigurationInfo invalidConfigurationInfo = (InvalidConfigurationInfo) o;
		return invalidConfigurationInfo.getLocalizedMessage().equals(getLocalizedMessage())
				&& Objects.equals(invalidConfigurationInfo.getNodes(), getNodes());
	}

	@Override
	public int hashCode() {
		return getLocalizedMessage().hashCode() * 3 + Objects.hashCode(getNodes());
	}

	public InvalidConfigurationInfo(String parentInfo, Severity severity, String localizedMessage, Node node) {
		this(parentInfo, severity, localizedMessage, node, null, false);
	}

	public InvalidConfigurationInfo(String parentInfo, Severity severity, String localizedMessage, Node node, String childNodeName,
			boolean childNodeIsAttribute) {
		this.parentInfo = parentInfo;
		this.severity = severity;
		this.localizedMessage = localizedMessage;
		nodes = new ArrayList<>();
		// A null node gives an empty list, not a list holding null.
		if (node != null) {
			nodes.add(node);
		}
		this.childNodeName = childNodeName;
		this.childNodeIsAttribute = childNodeIsAttribute;
	}

	public InvalidConfigurationInfo(String parentInfo, Severity severity, String localizedMessage, List<Node> nodes) {
		this.parentInfo = parentInfo;
		this.severity = severity;
		this.localizedMessage = localizedMessage;
		// Stores the caller's list as given, without copying, so later changes to it show here.
		this.nodes = nodes;
		this.childNodeName = null;
		this.childNodeIsAttribute = false;
	}
	
	/**
	 * Get the severity level for this validation component.
	 */
	public Severity getSeverity() {
		return severity;
	}

	/**
	 * Get the error/warning message for this validation component.
	 */
	public String getLocalizedMessage() {
		return localizedMessage;
	}
	
	/**
	 * Set the error/warning message for this validation component.
	 */
	public void setLocalizedMessage(String localizedMessage) {
		this.localizedMessage = localizedMessage;
	}

	/**
	 * Get the nodes associated with this component.
	 */
	public List<Node> getNodes() {
		return nodes;
	}

	@Override
	public String toString() {
		// Prefixes the message with "parentInfo: " only when parentInfo is set.
		StringBuilder str = new StringBuilder((parentInfo == null ? "" : parentInfo + ": ") + localizedMessage);
		return str.toString();
	}

	/**
	 * Get the node infos of this error as string.
	 */
	public String getNodeInfos() {

		if (nodes == null || nodes.size() == 0) {
			return "";
		}

		StringBuilder str = new StringBuilder("Nodes: ");
		for (Node node : nodes) {
			str.append(getNodeInfo(node) + " ");
		}
		return str.toString();
	}

	/**
	 * Builds the path from the top down. For attribute "id" on element "pack" under root element
	 * "cfg", this yields "#document/cfg/pack/id".
	 */
	private String getNodeInfo(Node node) {
		if (node == null) {
			return "";
		}
		StringBuilder str = new StringBuilder();

		Node currentNode = node;

		do {
			// Inserts at the front because the walk runs upward. Only names above the starting
			// node get a trailing "/".
			str.insert(0, currentNode.getNodeName() + (currentNode == node ? "" : "/"));

			short type = currentNode.getNodeType();
			// A DOM Attr has no parent node, so the walk continues from its owner element.
			if (type == Node.ATTRIBUTE_NODE) {
				Attr attribute = (Attr) currentNode;
				currentNode = attribute.getOwnerElement();
			} else {
				currentNode = currentNode.getParentNode();
			}
		} while (currentNode != null);
		return str.toString();
	}

	/**
	 * Check if one of the given configuration infos contains an error.
	 */
	public static boolean doInvalidConfigurationInfoContainError(Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
		for (InvalidConfigurationInfo info : invalidConfigurationInfos) {
			if (info.getSeverity() == Severity.ERROR)
				return true;
		}

		return false;
	}

	/**
	 * Check if one of the given configuration infos contains an error.
	 */
	public static boolean doInvalidConfigurationInfoContainError(List<InvalidConfigurationInfo> invalidConfigurationInfos, int startIndex) {
		// Checks only entries from startIndex on, so an index at or past the end returns false.
		for (int i = startIndex; i < invalidConfigurationInfos.size(); i++) {
			InvalidConfigurationInfo info = invalidConfigurationInfos.get(i);
			if (info.getSeverity() == Severity.ERROR) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the errors of the given configuration infos as list.
	 */
	public static List<InvalidConfigurationInfo> getErrors(Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
		return getConfigurationInfos(invalidConfigurationInfos, Severity.ERROR);
	}

	/**
	 * Get the infos of the given configuration infos as list. The returned list is never null
	 */
	public static List<InvalidConfigurationInfo> getInfos(Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
		return getConfigurationInfos(invalidConfigurationInfos, Severity.INFO);
	}

	/**
	 * Get the warnings of the given configuration infos as list.
	 */
	public static List<InvalidConfigurationInfo> getWarnings(Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
		return getConfigurationInfos(invalidConfigurationInfos, Severity.WARNING);
	}

	/**
	 * Get the configuration infos of the given severity as list. The returned list is never null
	 */
	public static List<InvalidConfigurationInfo> getConfigurationInfos(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Severity severity) {
		// Created lazily. With no match, the shared immutable empty list is returned; otherwise a
		// new mutable list in input order.
		List<InvalidConfigurationInfo> list = null;

		for (InvalidConfigurationInfo info : invalidConfigurationInfos) {
			if (info.getSeverity() == severity) {
				if (list == null)
					list = new ArrayList<>();
				list.add(info);
			}
		}

		return list == null ? Collections.emptyList() : list;
	}

	/**
	 * Optional field for the name of the stack where the error was found.
	 */
	public String getStackName() {
		return stackName;
	}

	public void setStackName(String stackName) {
		this.stackName = stackName;
	}

	/**
	 * Optional field for the location of the error.
	 */
	public String getParentInfo() {
		return parentInfo;
	}

	public void setExtensionPackName(String stackExtensionPackName) {
		this.extensionPackName = stackExtensionPackName;
	}

	public String getExtensionPackName() {
		return extensionPackName;
	}

	/**
	 * Optional field for the child node name of the error, see
	 * {@link InvalidConfigurationInfo#InvalidConfigurationInfo(String, Severity, String, Node, String, boolean)}.
	 */
	public String getChildNodeName() {
		return childNodeName;
	}

	public boolean isChildNodeIsAttribute() {
		return childNodeIsAttribute;
	}
}
