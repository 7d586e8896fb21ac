package de.dorrevia.tools.xml.config.validator;

import org.w3c.dom.Node;

/**
 * A problem on a node. It can optionally point at a named child element or attribute of that node.
 */
public class ValidationProblem {
	public enum Severity {
		ERROR, WARNING, INFO
	}

	private Severity mSeverity;

	private String mLocalizedMessage;

	private Node mNode;

	private String mChildNodeName;

	private boolean mChildNodeIsAttribute;

	/**
	 * Without a child name, the problem applies to the node itself.
	 */
	public ValidationProblem(Severity severity, String localizedMessage, Node node) {
		this(severity, localizedMessage, node, null, false);

	}

	/**
	 * childNodeIsAttribute says whether childNodeName is an attribute or a child element. It only
	 * matters when childNodeName is non-null. Neither value can be changed after construction.
	 */
	public ValidationProblem(Severity severity, String localizedMessage, Node node, String childNodeName,
			boolean childNodeIsAttribute) {
		mSeverity = severity;
		mLocalizedMessage = localizedMessage;
		mNode = node;

		mChildNodeName = childNodeName;
		mChildNodeIsAttribute = childNodeIsAttribute;
	}

	/**
	 * @return the severity
	 */
	public Severity getSeverity() {
		return mSeverity;
	}

	/**
	 * @param severity
	 *            the severity to set
	 */
	public void setSeverity(Severity severity) {
		mSeverity = severity;
	}

	/**
	 * @return the localizedMessage
	 */
	public String getLocalizedMessage() {
		return mLocalizedMessage;
	}

	/**
	 * @param localizedMessage
	 *            the localizedMessage to set
	 */
	public void setLocalizedMessage(String localizedMessage) {
		mLocalizedMessage = localizedMessage;
	}

	/**
	 * @return the node
	 */
	public Node getNode() {
		return mNode;
	}

	/**
	 * @param node
	 *            the node to set
	 */
	public void setNode(Node node) {
		mNode = node;
	}

	/**
	 * @return the childNodeName
	 */
	public String getChildNodeName() {
		return mChildNodeName;
	}

	/**
	 * @return the childNodeIsAttribute
	 */
	public boolean isChildNodeIsAttribute() {
		return mChildNodeIsAttribute;
	}
}
