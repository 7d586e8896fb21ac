package de.dorrevia.tools.util;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.util.tree.ITreeVisitor;
import de.dorrevia.mtext.workbench.common.util.tree.TreeTraversal;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.model.tree.DOMTreeContentWalkStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers of the configuration editor: name/value entries read by XPath, and tree walks.
 */
public final class DOMUtilsUI {

	private DOMUtilsUI() {
	}

	/**
	 * One entry for each node that the XPath expression finds below the base node: its name and
	 * its value are the two further expressions evaluated on that node. Where the name expression
	 * is empty the value is the name too, and the other way round.
	 */
	public static NameValuePair[] resolveXPathEntryNamesAndValues(Node baseNode, String xpathExpression,
			String xpathName, String xpathValue) {
		Node[] nodes = DOMUtils.evaluateXPathAsNodes(xpathExpression, baseNode);
		NameValuePair[] result = new NameValuePair[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			String name = evaluate(xpathName, nodes[i]);
			String value = evaluate(xpathValue, nodes[i]);
			result[i] = new NameValuePair(name != null ? name : value, value != null ? value : name);
		}
		return result;
	}

	/**
	 * As {@link #resolveXPathEntryNamesAndValues(Node, String, String, String)} on the XML
	 * document read from the stream; a stream that holds no readable XML fails unchecked.
	 */
	public static NameValuePair[] resolveXPathEntryNamesAndValues(InputStream inputStream, String xpathExpression,
			String xpathName, String xpathValue) {
		Document document;
		try {
			document = DOMUtils.loadDocument(inputStream, Boolean.TRUE);
		} catch (IOException | SAXException e) {
			throw new IllegalArgumentException("Cannot read the XML document: " + e.getMessage(), e);
		}
		return resolveXPathEntryNamesAndValues(document, xpathExpression, xpathName, xpathValue);
	}

	/**
	 * As {@link #resolveXPathEntryNamesAndValues(Node, String, String, String)} on the XML
	 * document at the URL.
	 */
	public static NameValuePair[] resolveXPathEntryNamesAndValues(URL url, String xpathExpression,
			String xpathName, String xpathValue) {
		try (InputStream inputStream = url.openStream()) {
			return resolveXPathEntryNamesAndValues(inputStream, xpathExpression, xpathName, xpathValue);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read " + url + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Visits the node and, depth first, its attributes and child nodes; a visitor that declines a
	 * node at its start skips that node's subtree.
	 */
	public static void visitTree(Node node, ITreeVisitor<Node> visitor) {
		TreeTraversal.depthFirstRecursive(node, visitor, new DOMTreeContentWalkStrategy());
	}

	private static String evaluate(String xpath, Node node) {
		if (xpath == null || xpath.isEmpty()) {
			return null;
		}
		return DOMUtils.evaluateXPathAsString(xpath, node);
	}
}
