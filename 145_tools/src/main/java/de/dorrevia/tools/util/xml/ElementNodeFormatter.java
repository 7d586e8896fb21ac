/*
 * Extends the WST element formatter so that child nodes start and end on their own lines.
 * getFormatter gives text nodes the no-op TextNodeFormatter. It gives element nodes a new instance
 * of this class, so the line-break rules recurse through the whole tree. The before- and
 * after-node hooks run the base indentation first and then insert a line separator plus an indent
 * taken from the parent or a sibling.
 */
package de.dorrevia.tools.util.xml;

import org.eclipse.wst.sse.core.internal.format.IStructuredFormatContraints;
import org.eclipse.wst.sse.core.internal.format.IStructuredFormatter;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;
import org.w3c.dom.Node;

/**
 * Formattiert Elemente. Vor und nach einem Element wird innerhalt der vorhandenen, lückenlosen Wrapper ein Newline eingesetzt, damit Kindelemente
 * in eigenen Linien dargestellt werden.
 */
public class ElementNodeFormatter extends org.eclipse.wst.xml.core.internal.provisional.format.ElementNodeFormatter {

	@Override
	protected IStructuredFormatter getFormatter(IDOMNode node) {
		short nodeType = node.getNodeType();
		IStructuredFormatter formatter;
		switch (nodeType) {
			case Node.TEXT_NODE:
				formatter = new TextNodeFormatter();
				break;
			case Node.ELEMENT_NODE:
				formatter = new ElementNodeFormatter();
				break;
			default:
				formatter = super.getFormatter(node);
				break;
		}
		// Each child formatter gets this formatter's preferences and progress monitor, so nested
		// levels share settings and report progress to the same monitor.
		formatter.setFormatPreferences(getFormatPreferences());
		formatter.setProgressMonitor(fProgressMonitor);

		return formatter;
	}

	@Override
	protected void formatStartTag(IDOMNode node, IStructuredFormatContraints formatContraints) {
		super.formatStartTag(node, formatContraints);
	}

	@Override
	protected void formatEndTag(IDOMNode node, IStructuredFormatContraints formatContraints) {
		super.formatEndTag(node, formatContraints);
	}

	/**
	 * The first child gets a line break plus the parent's indent plus the current indent from the
	 * constraints. For example, with a parent indent of "  " and a current indent of "  ", "\n
	 * " is inserted, which puts the child one level deeper. A later child gets a break only when
	 * its previous sibling is an element, and it is aligned to that sibling's indent. A text
	 * sibling adds nothing.
	 */
	@Override
	protected void formatIndentationBeforeNode(IDOMNode node, IStructuredFormatContraints formatContraints) {
		super.formatIndentationBeforeNode(node, formatContraints);
		if (node == null) {
			return;
		}
		Node previousSibling = node.getPreviousSibling();
		if (previousSibling == null) {
			Node parentNode = node.getParentNode();
			String parentNodeIndent = getNodeIndent(parentNode);
			String currentIndent = formatContraints.getCurrentIndent();
			String indent = getLineSeparator() + parentNodeIndent + currentIndent;
			insertBeforeNode(node, indent);
		}
		else {
			short prevNodeType = previousSibling.getNodeType();
			if (prevNodeType == Node.ELEMENT_NODE) {
				String prevNodeIndent = getNodeIndent(previousSibling);
				String indent = getLineSeparator() + prevNodeIndent;
				insertBeforeNode(node, indent);
			}
		}
	}

	/**
	 * For the last child, a break plus the parent's indent is added only when the parent itself is
	 * preceded by a text node, so the parent's end tag lines up with its start. Otherwise, a break
	 * plus this node's indent is added only before a following element sibling.
	 */
	@Override
	protected void formatIndentationAfterNode(IDOMNode node, IStructuredFormatContraints formatContraints) {
		super.formatIndentationAfterNode(node, formatContraints);
		if (node == null) {
			return;
		}
		Node nextSibling = node.getNextSibling();
		if (nextSibling == null) {
			Node parentNode = node.getParentNode();
			Node parentPreviousSibling = parentNode.getPreviousSibling();
			if (parentPreviousSibling != null && parentPreviousSibling.getNodeType() == Node.TEXT_NODE) {
				String parentNodeIndent = getNodeIndent(parentNode);
				String indent = getLineSeparator() + parentNodeIndent;
				insertAfterNode(node, indent);
			}
		}
		else {
			short nextNodeType = nextSibling.getNodeType();
			if (nextNodeType == Node.ELEMENT_NODE) {
				String nodeIndent = getNodeIndent(node);
				String indent = getLineSeparator() + nodeIndent;
				insertAfterNode(node, indent);
			}
		}
	}

	/**
	 * The after-node indentation step runs explicitly once the base formatting of the node is
	 * done.
	 */
	@Override
	protected void formatNode(IDOMNode node, IStructuredFormatContraints formatContraints) {
		super.formatNode(node, formatContraints);

		if (node != null) {
			formatIndentationAfterNode(node, formatContraints);
		}
	}

	/**
	 * Reads the platform separator, for example "\r\n" on Windows and "\n" elsewhere.
	 */
	protected String getLineSeparator() {
		return System.getProperty("line.separator");
	}
}
