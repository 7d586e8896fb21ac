/*
 * Static helpers for W3C DOM trees, built on JAXP factories that are created once in static fields
 * and configured to refuse external entities and external DTD loading. Documents are loaded either
 * by a DocumentBuilder or by a SAX parse into SaxToDomHandler behind a chain of
 * ContentHandlerDecorator filters. They are written out through an indenting identity transform,
 * optionally with line separators rewritten. XPath expressions are compiled once and shared
 * through a synchronized cache. The move and copy helpers treat an element together with the run
 * of non-element siblings directly before it, so whitespace and comments travel with the element.
 * Value access goes through getValueNode, which only looks at an element's first child.
 */
package de.dorrevia.mtext.util.dom;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.xml.SourceConverter;
import de.dorrevia.util.context.Context;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings({ "PMD.TooManyMethods", "PMD.ExcessivePublicCount","PMD.GodClass", "PMD.TooManyStaticImports" })
public class DOMUtils {

	// MessageFormat pattern for resolveNodePath: each doubled quote becomes one single quote and
	// {0} becomes the local name, so "font" turns into *[(local-name()='font')], which matches
	// that element in any namespace.
	public static final String XPATH_ELEMENT_NAME_PATTERN = "*[(local-name()=''{0}'')]";

	// Namespace declarations are recognised by a startsWith test against this prefix, so any
	// attribute whose qualified name begins with these letters is treated as one.
	public static final String XML_NAMESPACE_ATTRIBUTE_NAME_PREFIX = "xmlns";

	public static final String XML_VALUE_TRUE = "true";

	public static final String XML_VALUE_FALSE = "false";

	// Read once at class load; normalizeCDATAValue compares it with NORMALIZED_LINE_SEPARATOR to
	// decide whether any rewriting is needed.
	public static final String SYSTEM_LINE_SEPARATOR = System.lineSeparator();

	public static final String NORMALIZED_LINE_SEPARATOR = "\n";

	// Shared factory; getXPath creates a fresh XPath from it on every call.
	private static final XPathFactory mXpathFactory = XPathFactory.newInstance();

	// Compiled expressions keyed by their source text, read and written only inside
	// getXpathExpression while holding the map's lock. Because this is a WeakHashMap, an entry can
	// vanish once its key string is no longer strongly referenced, and the next lookup simply
	// compiles the expression again.
	private static final Map<String, XPathExpression> mXPathExpressionCache = new WeakHashMap<String, XPathExpression>();

	// Three prebuilt factories with the same feature setup. BASE leaves namespace awareness at the
	// JAXP default, SET turns it on and RESET turns it off. getDocumentBuilderFactory picks one
	// from a nullable Boolean.
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY_BASE = newDocumentBuilderFactory();
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY_NAMESPACE_AWARE_SET = newDocumentBuilderFactory(Boolean.TRUE);
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY_NAMESPACE_AWARE_RESET = newDocumentBuilderFactory(Boolean.FALSE);

	// Namespace-aware SAX factory used by newSAXParser, transformXML and parseXML; assigned in the
	// static block below.
	private static final SAXParserFactory SAX_PARSER_FACTORY;

	private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

	private static final SAXTransformerFactory SAX_TRANSFORMER_FACTORY;

	static {
		// If newSAXParserFactory throws, for example because the parser rejects the
		// secure-processing feature, the field stays null instead of aborting class
		// initialisation.
		SAXParserFactory saxParserFactory;
		try {
			saxParserFactory = newSAXParserFactory(true);
		} catch (SAXNotRecognizedException | SAXNotSupportedException | ParserConfigurationException e) {
			saxParserFactory = null;
		}
		SAX_PARSER_FACTORY = saxParserFactory;

		try {
			// When the transformer factory does not accept secure processing, the failure is
			// ignored and the factory is used unchanged.
			TRANSFORMER_FACTORY.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (TransformerConfigurationException e) {
		}

		SAX_TRANSFORMER_FACTORY = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
	}


	// List of inclusive code ranges. containsChar scans linearly and returns on the first range
	// that holds c, so the order of the ranges affects only speed.
	private static class CharRangeList extends ArrayList<CharRange> {

		public boolean containsChar(char c) {
			for (int i = 0; i < this.size(); i++) {
				CharRange charRange = this.get(i);
				if (charRange.isInRange(c)) {
					return true;
				}
			}
			return false;
		}
	}


	// Inclusive range [mStartChar, mEndChar]; isInRange widens the char to int before comparing it
	// with both bounds.
	private static class CharRange {
		private int mStartChar;

		private int mEndChar;

		public CharRange(int aStartChar, int aEndChar) {
			mStartChar = aStartChar;
			mEndChar = aEndChar;
		}

		public boolean isInRange(char c) {
			int i = c;
			if ((i >= this.mStartChar) && (i <= this.mEndChar)) {
				return true;
			}
			return false;
		}
	}


	// A range whose start and end are the same code, used to allow one single character.
	private static class SingleChar extends CharRange {
		public SingleChar(int aChar) {
			super(aChar, aChar);
		}
	}

	// Characters toXmlElementName accepts at any position, including the first. Filled by the
	// static block at the end of the class.
	public static final CharRangeList XML_ELEMENT_NAME_START_CHARS;

	// Extra characters toXmlElementName accepts only after the first position; a later character
	// passes if it is in either list.
	public static final CharRangeList XML_ELEMENT_NAME_CHARS;

	// Convenience overload: merges without a target document and without reporting the node
	// mapping.
	public static Document mergeMTextConfigurations(Document documentBase, Document documentNode) {
		return mergeMTextConfigurations(documentBase, documentNode, null, null);
	}

	// Registers merge rules keyed by absolute element paths with a MergeRuleManager:
	// UniqueNameMergeRule instances built with the given strings, and NoMergeChildrenMergeRule for
	// the listed children of a destination and for available-editor-fonts. A MergeBuilder then
	// combines documentBase and documentNode into outputDocument, or into whatever document
	// buildMergeDocument chooses when that is null. When outputLinkedNodeMap is non-null, the
	// builder's merged-node map is copied into it after the merge; existing keys are overwritten
	// by putAll.
	public static Document mergeMTextConfigurations(Document documentBase, Document documentNode, Document outputDocument,
			Map<Node, Node> outputLinkedNodeMap) {
		MergeRuleManager aMergeManager = new MergeRuleManager();
		aMergeManager.registerRule("/configuration/destinations/destination", new UniqueNameMergeRule("name"));
		aMergeManager.registerRule("/configuration/destinations/destination/renderer", new NoMergeChildrenMergeRule());
		aMergeManager.registerRule("/configuration/destinations/destination/font-set", new NoMergeChildrenMergeRule());
		aMergeManager.registerRule("/configuration/destinations/destination/post-processor", new NoMergeChildrenMergeRule());
		aMergeManager.registerRule("/configuration/global/available-editor-fonts", new NoMergeChildrenMergeRule());
		aMergeManager.registerRule("/configuration/fonts/font-set", new UniqueNameMergeRule("name"));
		aMergeManager.registerRule("/configuration/fonts/font-set/font-name-alias", new UniqueNameMergeRule("from-name"));
		aMergeManager.registerRule("/configuration/renderers/renderer", new UniqueNameMergeRule("mime-type"));
		aMergeManager.registerRule("/configuration/erasers/eraser", new UniqueNameMergeRule("name"));
		
		MergeBuilder aMergeBuilder = new MergeBuilder(aMergeManager);
		Document retDocument = aMergeBuilder.buildMergeDocument(documentBase, documentNode, outputDocument);
		if (outputLinkedNodeMap != null) {
			outputLinkedNodeMap.putAll(aMergeBuilder.getMergedNodeMap());
		}
		return retDocument;
	}

	// Walks backwards over non-element siblings and returns the earliest one that follows the
	// previous element sibling. For siblings [elemA, text, comment, text, elemB], passing elemB
	// returns the first text node after elemA. If aRefNode is directly preceded by an element or
	// is the first child, aRefNode itself is returned.
	public static Node getFirstPreviousNoElementNodeAfterPreviousElement(Node aRefNode) {
		if (aRefNode == null) {
			return null;
		}

		Node retVal = aRefNode;
		Node newRetVal = retVal.getPreviousSibling();

		while ((newRetVal != null) && (newRetVal.getNodeType() != Node.ELEMENT_NODE)) {
			retVal = newRetVal;
			newRetVal = retVal.getPreviousSibling();
		}

		return retVal;
	}


	// Copies the element together with the non-element siblings directly before it, in document
	// order, to the end of aNewParent's children, and returns the copy of the element. Each node
	// goes through copyNodeManual, which copies an element's attributes but not its children; use
	// copyChildrenManual afterwards for a deep copy.
	public static Element copyElement(Element aSourceElement, Element aNewParent) {
		Element retElement = null;

		List<Node> noElementNodesBefore = getElementAndTextNodesBefore(aSourceElement);
		for (int i = 0, sizei = noElementNodesBefore.size(); i < sizei; i++) {
			Node aNode = noElementNodesBefore.get(i);
			Node insertedNode = copyNodeManual(aNode, aNewParent);
			if (aNode == aSourceElement) {
				retElement = (Element) insertedNode;
			}
		}
		return retElement;
	}

	// Resolves the node that holds a value. For an element this is its first child, but only when
	// that child is text or CDATA, so <a>x<b/>y</a> gives the text "x" and <a><!--c-->x</a> gives
	// null. Attribute, text and CDATA nodes are their own value node. Every other type gives null.
	public static Node getValueNode(Node aNode) {
		if (aNode == null) {
			return null;
		}

		int nodeType = aNode.getNodeType();
		switch (nodeType) {
		case Node.ELEMENT_NODE: {
			Node valueNode = aNode.getFirstChild();
			if (valueNode == null) {
				return null;
			}
			int valueNodeType = valueNode.getNodeType();
			switch (valueNodeType) {
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
			   return valueNode;
			default:
			   return null;
			}
		}
		case Node.ATTRIBUTE_NODE:
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
		   return aNode;
		default:
		   return null;
		}
	}

	// Same as the three-argument overload with aMapAttributesToNamespaces false.
	public static Node copyNodeManual(Node aNode, Node rootNodeNew) {
		return copyNodeManual(aNode, rootNodeNew, false);
	}

	// Makes a shallow copy of aNode under rootNodeNew and returns the new node, or null for
	// unsupported types. Elements get their attributes copied but no children. Text, CDATA,
	// processing instructions and comments are recreated from their data. Attributes are set on
	// rootNodeNew instead of being appended. The boolean parameter is not read in this body.
	@SuppressWarnings("PMD.NPathComplexity")
	public static Node copyNodeManual(Node aNode, Node rootNodeNew, boolean aMapAttributesToNamespaces) {
		Node retNodeNew = null;
      // getOwnerDocument returns null for a Document, so a Document target is used directly as the
      // factory for new nodes.
      int rootNodeNewType = rootNodeNew.getNodeType();
      Document domDocument = (rootNodeNewType == Node.DOCUMENT_NODE) ? (Document) rootNodeNew : rootNodeNew.getOwnerDocument();
		int nodeType = aNode.getNodeType();
		
		Node newNode = null;

		switch (nodeType) {
		case Node.ELEMENT_NODE: {
			final Element elementNode = (Element) aNode;
			String nodeElementName = elementNode.getNodeName();
			final Element newElementNode;

			// The new element takes the namespace URI of the new parent, not that of the source
			// element, because createElementWithoutAppend derives it from the node it is given.
			newElementNode = createElementWithoutAppend(rootNodeNew, nodeElementName);

			if (newElementNode != null) {
				
				NamedNodeMap attributeNodes = elementNode.getAttributes();
				// Taken as an array snapshot before any attributes are set on the new element.
				final Node[] attributes = DOMUtils.toNodes(attributeNodes);
				
				for (final Node node : attributes) {
					final Attr attrNode = ((Attr) node);
					final String attrNodeName = attrNode.getNodeName();
					final String attrNodeValue = attrNode.getNodeValue();

					// Copied by qualified name through setAttribute, so the copies carry no
					// namespace URI.
					newElementNode.setAttribute(attrNodeName, attrNodeValue);
				}
			}
			newNode = newElementNode;
			retNodeNew = newElementNode;
			break;
		}
		case Node.ATTRIBUTE_NODE: {

			
			Attr attrNodeCurr = (Attr) aNode;

			final String attrNodeName = attrNodeCurr.getNodeName();
			final String attrNodeValue = attrNodeCurr.getValue();

				// For an attribute source the target must be an Element. The value is set on it,
				// and the returned node is the Attr that now exists on the target.
				Element rootElementNew = (Element) rootNodeNew;
				rootElementNew.setAttribute(attrNodeName, attrNodeValue);
				retNodeNew = rootElementNew.getAttributeNode(attrNodeName);
				
			break;
		}
		case Node.TEXT_NODE: {
			String nodeValue = ((Text) aNode).getData();
			newNode = domDocument.createTextNode(nodeValue);
			break;
		}
		case Node.CDATA_SECTION_NODE: {
			String nodeValue = ((CDATASection) aNode).getData();
			newNode = domDocument.createCDATASection(nodeValue);
			break;
		}
		case Node.PROCESSING_INSTRUCTION_NODE: {
			final ProcessingInstruction docNode = (ProcessingInstruction) aNode;
			final String piData = docNode.getData();
			final String piTarget = docNode.getTarget();
			newNode = domDocument.createProcessingInstruction(piTarget, piData);
			break;
		}
		case Node.COMMENT_NODE: {
			String nodeValue = ((Comment) aNode).getData();
			newNode = domDocument.createComment(nodeValue);
			break;
		}
		// Document, document type, entity reference and similar nodes leave newNode null, so
		// nothing is appended and null is returned.
		default:
			break;
		}

		// Attributes are skipped here because they were already set on the element, and
		// appendChild does not accept an Attr as a child.
		if ((newNode != null) && (nodeType != Node.ATTRIBUTE_NODE)) {
			rootNodeNew.appendChild(newNode);
			retNodeNew = newNode;
		}

		return retNodeNew;
	}

	// Recursively copies every child of aSourceElement into aNewParent, appending after any
	// children it already has. Returns the copy of the first element child, or null when there are
	// no element children; text-only content is still copied.
	public static Element copyChildrenManual(Element aSourceElement, Element aNewParent) {
		Element retFirstNode = null;

		Node currNode = aSourceElement.getFirstChild();
		while (currNode != null) {
			Node newNode = copyNodeManual(currNode, aNewParent);
			int nodeType = currNode.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				if (newNode != null) {
					Element sourceElement = (Element) currNode;
					Element destinationElement = (Element) newNode;

					if (retFirstNode == null) {
						retFirstNode = destinationElement;
					}

					// copyNodeManual copies only one level, so the recursion supplies the
					// element's own subtree.
					copyChildrenManual(sourceElement, destinationElement);
				}
			}
			currNode = currNode.getNextSibling();
		}
		return retFirstNode;
	}

	// Returns the element children in document order, skipping text, comments and other node
	// types; returns an empty array when there are none.
	public static Element[] resolveChildElements(Element aNode) {
		Element[] retElements;
 
		List<Element> retVal = new ArrayList<Element>();

		Node currNode = aNode.getFirstChild();
		while (currNode != null) {
			int nodeType = currNode.getNodeType();
			switch (nodeType) {
			case Node.ELEMENT_NODE:
				retVal.add((Element) currNode);
				break;
			}
			currNode = currNode.getNextSibling();
		}
		retElements = retVal.toArray(new Element[retVal.size()]);
		return retElements;
	}

	// Returns the run of non-element siblings directly before aNode, followed by aNode itself, in
	// document order. For [elemA, text, comment, elemB], passing elemB gives [text, comment,
	// elemB]. Without such a run, the list holds aNode alone.
	public static List<Node> getElementAndTextNodesBefore(Element aNode) {
		List<Node> retNoElementNodes = new ArrayList<Node>(16);

		Node firstPreviousNoElementNode = DOMUtils
				.getFirstPreviousNoElementNodeAfterPreviousElement(aNode);

		Node currNode = firstPreviousNoElementNode;

		// The walk starts at aNode or at an earlier sibling of it, so following next siblings
		// always reaches aNode.
		while (!currNode.equals(aNode)) {
			retNoElementNodes.add(currNode);
			currNode = currNode.getNextSibling();
		}
		retNoElementNodes.add(aNode);

		return retNoElementNodes;
	}

	// Returns null only for a null node. A node without a value node yields "", so "element
	// missing" and "element empty" can be told apart.
	public static String getNodeValue(Node aNode) {

		String retVal;

		if (aNode == null) {
			return null;
		}

		Node valueNode = getValueNode(aNode);

		if (valueNode == null) {
			retVal = "";
		} else {
			retVal = valueNode.getNodeValue();
		}

		return retVal;
	}

	// A missing or empty attribute gives aDefValue. Any other value is true only when it equals
	// "true" ignoring case, so "yes" or " true" with a leading space give false.
	public static boolean getBooleanAttrValue(Element aElementNode, String aAttrName, boolean aDefValue) {
		String vAttrVal = null;

		if (aElementNode.hasAttribute(aAttrName)) {
			vAttrVal = aElementNode.getAttribute(aAttrName);
		}

		if ((vAttrVal == null) || StringUtilities.isEmpty(vAttrVal)) {
			return aDefValue;
		}

		return vAttrVal.toLowerCase().equals(XML_VALUE_TRUE);
	}

	// Replaces the value of an element or attribute and returns the previous value. An element
	// that has no text or CDATA first child gets an empty text node appended first, so its old
	// value comes back as "". Other node types produce no value node.
	public static String setNodeValue(Node aNode, String aNewValue) {
		if (aNode == null) {
			return null;
		}
		Node valueNode = getValueNodeSafe(aNode, Node.TEXT_NODE);
		String retOldValue = valueNode.getNodeValue();
		valueNode.setNodeValue(aNewValue);
		return retOldValue;
	}

	// Like getValueNode, but for an element without a value node it creates and appends one: CDATA
	// when aDefaultNodeType is CDATA_SECTION_NODE, text otherwise. Attributes return themselves.
	// Any other node type returns null.
	public static Node getValueNodeSafe(Node aNode, int aDefaultNodeType) {
		Node retVal = null;

		short nodeType = aNode.getNodeType();
		switch (nodeType) {
		case Node.ELEMENT_NODE:
			retVal = getValueNode(aNode);
			if (retVal == null) {
				Element valueParentElement = (Element) aNode;

				if (aDefaultNodeType == Node.CDATA_SECTION_NODE) {
					retVal = createElementCDATAContent(valueParentElement);
				} else {
					retVal = createElementTextContent(valueParentElement);
				}
			}
			break;
		case Node.ATTRIBUTE_NODE:
			retVal = getValueNode(aNode);
			break;
		}
		return retVal;
	}

	// Appends an empty text node to aParentElement.
	public static Node createElementTextContent(Element aParentElement) {
		return createElementTextContent(aParentElement, "");
	}

	// Appends a new text node holding aElementValue after any existing children and returns it;
	// earlier content is not removed.
	public static Node createElementTextContent(Element aParentElement, String aElementValue) {
		Document document = getDocument(aParentElement);
		Node newElementNode = document.createTextNode(aElementValue);
		aParentElement.appendChild(newElementNode);
		return newElementNode;
	}

	// Appends an empty CDATA section to aParentElement.
	public static Node createElementCDATAContent(Element aParentElement) {
		return createElementCDATAContent(aParentElement, "");
	}

	// The value goes through normalizeCDATAValue first, so CDATA content always uses "\n" line
	// breaks, and a null value becomes an empty section.
	public static Node createElementCDATAContent(Element aParentElement, String aElementValue) {
		Document document = getDocument(aParentElement);
		Node newElementNode = document.createCDATASection(normalizeCDATAValue(aElementValue));
		aParentElement.appendChild(newElementNode);
		return newElementNode;
	}

	// Maps null to "". Where the system separator is already "\n", the value is returned
	// unchanged. Otherwise each system separator is replaced, so with "\r\n" the value "a\r\nb"
	// becomes "a\nb".
	public static String normalizeCDATAValue(String aValue) {
		String retVal;

		if ((aValue == null) || NORMALIZED_LINE_SEPARATOR.equals(SYSTEM_LINE_SEPARATOR)) {
			retVal = (aValue == null) ? "" : aValue;
		} else {
			retVal = aValue.replace(SYSTEM_LINE_SEPARATOR, NORMALIZED_LINE_SEPARATOR);
		}
		return retVal;
	}

	// Returns the node itself when it is a Document, because a Document's owner document is null;
	// otherwise returns its owner document.
	public static Document getDocument(Node node) {
		if (node == null) {
			return null;
		}
		if (node instanceof Document) {
			return (Document) node;
		}
		Document ownerDocument = node.getOwnerDocument();
		return ownerDocument;
	}

	// Copies the list into an array. DOM node lists are live, so callers that remove nodes while
	// iterating must work on this snapshot instead.
	public static Node[] toNodes(NodeList nodeList) {
		Node[] retVal = new Node[nodeList.getLength()];
		for (int i = 0, sizei=nodeList.getLength(); i < sizei; i++) {
			retVal[i] = nodeList.item(i);
		}
		return retVal;
	}

	// Array snapshot of a live attribute map, taken so that attributes can be removed or re-added
	// safely while looping.
	public static Node[] toNodes(NamedNodeMap aNamedNodeMap) {
		Node[] retVal = new Node[aNamedNodeMap.getLength()];
		toNodes(aNamedNodeMap, retVal);
		return retVal;
	}

	// Fills nodeBuffer, which must have at least getLength() slots. getAttributes passes an Attr[]
	// here, relying on array covariance.
	private static Node[] toNodes(NamedNodeMap namedNodeMap, Node[] nodeBuffer) {
		for (int i = 0, sizei=namedNodeMap.getLength(); i < sizei; i++) {
			nodeBuffer[i] = namedNodeMap.item(i);
		}
		return nodeBuffer;
	}

	// Builds the path with plain names and no pattern.
	public static String resolveNodePath(Node aSourceNode) {
		return resolveNodePath(aSourceNode, null);
	}

	// Builds a slash path from the document root. With a null pattern an attribute name on
	// <cfg:font-set> under <configuration><fonts> gives "/configuration/fonts/font-set/@name".
	// With XPATH_ELEMENT_NAME_PATTERN each element step becomes *[(local-name()='...')] instead.
	// Attribute steps never use the pattern.
	public static String resolveNodePath(Node aSourceNode, String aElementNamePattern) {
		StringBuffer path = new StringBuffer();
		resolveNodePath(aSourceNode, path, aElementNamePattern);
		return path.toString();
	}

	// Recurses to the parent first, so the path is written from the root down.
	private static void resolveNodePath(Node aNode, StringBuffer path, String aElementNamePattern) {
		int nodeType = aNode.getNodeType();
		String nodeName = aNode.getNodeName();
		// Everything up to the first colon is dropped, including a colon at position 0.
		// getNodeNameWithoutNamespace keeps such a name unchanged.
		int nsIndex = nodeName.indexOf(':');
		if (nsIndex >= 0) {
			nodeName = nodeName.substring(nsIndex + 1);
		}
		Node parent = getParentNode(aNode);

		// Only elements and attributes climb further; a text or other node, and the document
		// itself, contribute nothing, so a text node yields "".
		if (((nodeType == Node.ELEMENT_NODE) || (nodeType == Node.ATTRIBUTE_NODE)) && (parent != null)
				&& !(parent instanceof Document)) {
			resolveNodePath(parent, path, aElementNamePattern);
		}

		switch (nodeType) {
		case Node.ELEMENT_NODE:
			String elementName;
			if (aElementNamePattern != null) {
				elementName = MessageFormat.format(aElementNamePattern, nodeName);
			} else {
				elementName = nodeName;
			}
			path.append('/').append(elementName);
			break;
		case Node.ATTRIBUTE_NODE:
			path.append("/@").append(nodeName);
			break;
		case Node.DOCUMENT_NODE:
		default:
		   break;
		}
	}

	// Attributes have no DOM parent, so their owner element is used instead; a Document has no
	// parent and yields null.
	public static Node getParentNode(Node node) {
		Node parent;
		short nodeType = node.getNodeType();
		switch (nodeType) {
		case Node.ATTRIBUTE_NODE:
			Attr attrNode = (Attr) node;
			parent = attrNode.getOwnerElement();
			break;
		case Node.DOCUMENT_NODE:
			parent = null;
			break;
		default:
			parent = node.getParentNode();
		}

		return parent;
	}


	// Returns aDefaultValue only when the attribute is absent or has a null value; an attribute
	// that is present but empty returns "".
	public static String getAttributeValue(Element element, String attName, String aDefaultValue) {
		String retVal = aDefaultValue;

		final Attr attrAttr = element.getAttributeNode(attName);
		if (attrAttr == null) {
			return retVal;
		}

		String currAttVal = attrAttr.getNodeValue();
		if (currAttVal == null) {
			return retVal;
		}
		return currAttVal;
	}

	// Matches a child element when childName equals either its qualified name or its name without
	// prefix. So "font" matches both <font> and <x:font>, while "x:font" matches only <x:font>.
	// Null arguments give null; no matches give an empty list.
	public static List<Element> getChildElements(Element owner, String childName) {
		if ((owner == null) || (childName == null)) {
			return null;
		}

		List<Element> result = new ArrayList<Element>();

		for (Node currChild = owner.getFirstChild(); currChild != null; currChild = currChild.getNextSibling()) {
			short nodeType = currChild.getNodeType();

			if (nodeType == Node.ELEMENT_NODE) {
				String currName = currChild.getNodeName();
				String currSimpleName = getNodeLocalName(currChild);
				if (currName.equals(childName) || (currSimpleName.equals(childName))) {
					result.add((Element) currChild);
				}
			}
		}
		return result;
	}

	// Returns the first child element found by the same qualified-or-unprefixed name test as
	// getChildElements, or null.
	public static Element getChildElement(Node owner, String childName) {
		if ((owner == null) || (childName == null)) {
			return null;
		}

		for (Node currChild = owner.getFirstChild(); currChild != null; currChild = currChild.getNextSibling()) {
			short nodeType = currChild.getNodeType();

			if (nodeType == Node.ELEMENT_NODE) {
				String currName = currChild.getNodeName();
				String currSimpleName = getNodeLocalName(currChild);
				if (currName.equals(childName) || (currSimpleName.equals(childName))) {
					return (Element) currChild;
				}
			}
		}
		return null;
	}

	// Scans all children of the element's parent, including the element itself, so it returns the
	// element when its own unprefixed name matches. The comparison uses the prefix-stripped name
	// only.
	public static Element getSiblingElement(Element element, String elementName) {
		if ((element == null) || (elementName == null)) {
			return null;
		}

		Node firstChild = element.getParentNode().getFirstChild();

		for (Node currChild = firstChild; currChild != null; currChild = currChild.getNextSibling()) {
			int nodeType = currChild.getNodeType();

			if (nodeType == Node.ELEMENT_NODE) {
				String currentElementName = getNodeLocalName(currChild);
				if ((elementName.equals(currentElementName))) {
					return (Element) currChild;
				}
			}
		}
		return null;
	}

	public static String getNodeLocalName(Node node) {
		return getNodeNameWithoutNamespace(node);
	}

	// Returns nonNullElementValue when no matching child exists. A matching child without a text
	// or CDATA first child gives "" instead.
	public static String getElementValue(Element element, String elementName, String nonNullElementValue) {
		Node found = getChildElement(element, elementName);

		return ((found != null) ? getNodeValue(found) : nonNullElementValue);
	}

	// True only for a TEXT_NODE, not CDATA, whose value is empty after trim, such as indentation
	// between elements.
	public static boolean isEmptyTextNode(Node node) {
		boolean retVal = (node != null) && (node.getNodeType() == Node.TEXT_NODE) && (node.getNodeValue().trim().length() == 0);

		return retVal;
	}

	// Reads the namespace declaration that binds the root element's prefix: "xmlns" for an
	// unprefixed root, "xmlns:cfg" for <cfg:configuration>. An absent declaration yields the empty
	// string that getAttribute returns under DOM.
	public static String getDocumentBaseURI(Node node) {
		Document domDoc = getDocument(node);


		Element docElement = domDoc.getDocumentElement();
		String prefix = docElement.getPrefix();

		String attrNS = XML_NAMESPACE_ATTRIBUTE_NAME_PREFIX;
		if ((prefix != null) && (prefix.trim().length() > 0)) {
			attrNS = attrNS + ":" + prefix;
		}

		String retVal = docElement.getAttribute(attrNS);
		return retVal;
	}

	// Returns the text after the first colon, so "xmlns:cfg" gives "cfg" and "xmlns" gives null.
	public static String extractNamespaceNameFromDeclaration(String aDeclaration) {
		String retVal = null;
		int namePos = aDeclaration.indexOf(':');
		if (namePos > (-1)) {
			retVal = aDeclaration.substring(namePos + 1);
		}
		return retVal;
	}

	// "cfg:font" gives "cfg". A name without a colon, or one starting with a colon, gives null.
	public static String extractNamespacePrefix(String aNodeName) {
		return getNodePrefix(aNodeName);
	}

	// Keeps removing the current first child until none is left, which avoids indexing into a
	// shrinking live list.
	public static void removeAllChildNodes(Element aSelElm) {
		Node currChildNode = aSelElm.getFirstChild();
		while (currChildNode != null) {
			aSelElm.removeChild(currChildNode);
			currChildNode = aSelElm.getFirstChild();
		}
	}

	// Delegates to removeNode; detaching the element takes its subtree with it, and a
	// whitespace-only text node directly before it is removed as well.
	public static void removeNodeAndAllChildren(Element aSelectedNode) {
		removeNode(aSelectedNode);
	}

	// Uses the BASE factory, so namespace awareness is the factory default, unlike the Boolean
	// overload used by the stream, reader and source loaders.
	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory builderFactory = getDocumentBuilderFactory();
		return builderFactory.newDocumentBuilder();
	}

	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		return newDocumentBuilderFactory(null);
	}

	// Builds a factory that turns off external general and parameter entities, external DTD
	// loading, XInclude and entity-reference expansion, and enables secure processing. A feature
	// the parser implementation does not support is skipped silently. A null namespaceAware leaves
	// that setting at the factory default.
	private static DocumentBuilderFactory newDocumentBuilderFactory(Boolean namespaceAware) {
		DocumentBuilderFactory result = DocumentBuilderFactory.newInstance();
		disableFeature(result, "http://xml.org/sax/features/external-general-entities");
		disableFeature(result, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(result, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		try {
			result.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (ParserConfigurationException e) {
		}
		result.setXIncludeAware(false);
		result.setExpandEntityReferences(false);
		
		if (namespaceAware != null) {
			result.setNamespaceAware(namespaceAware.booleanValue());
		}
		return result;
	}

	// The secure-processing feature, set by its URI string, is not wrapped in a try block, so its
	// failure reaches the caller. In the static block that leaves SAX_PARSER_FACTORY null.
	private static SAXParserFactory newSAXParserFactory(Boolean namespaceAware) throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException {
		SAXParserFactory result = SAXParserFactory.newInstance();
		if (namespaceAware != null) {
			result.setNamespaceAware(namespaceAware.booleanValue());
		}
		result.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		disableFeature(result, "http://xml.org/sax/features/external-general-entities");
		disableFeature(result, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(result, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		result.setXIncludeAware(false);
		return result;
	}

	// Turns one feature off, ignoring implementations that do not recognise or support it.
	private static void disableFeature(SAXParserFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
		}
	}

	// DocumentBuilderFactory counterpart of the SAX disableFeature; unsupported features are
	// ignored.
	private static void disableFeature(DocumentBuilderFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
		}
	}

	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		return getDocumentBuilderFactory(null);
	}

	// Returns one of the three shared factories: null selects BASE, TRUE the namespace-aware one
	// and FALSE the non-aware one. No new factory is created.
	public static DocumentBuilderFactory getDocumentBuilderFactory(Boolean namespaceAware) {
		DocumentBuilderFactory builderFactory;

		if (namespaceAware != null) {
			if (namespaceAware.booleanValue()) {
				builderFactory = DOCUMENT_BUILDER_FACTORY_NAMESPACE_AWARE_SET;
			} else {
				builderFactory = DOCUMENT_BUILDER_FACTORY_NAMESPACE_AWARE_RESET;
			}
		} else {
			builderFactory = DOCUMENT_BUILDER_FACTORY_BASE;
		}
		return builderFactory;
	}

	// A new DocumentBuilder on each call, built from the shared factory chosen by namespaceAware.
	public static DocumentBuilder newDocumentBuilder(Boolean namespaceAware) throws ParserConfigurationException {
		DocumentBuilderFactory builderFactory = getDocumentBuilderFactory(namespaceAware);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		return builder;
	}

	private static TransformerFactory getTransformerFactory() {
		return TRANSFORMER_FACTORY;
	}

	// Identity transformer from the shared factory on which secure processing was requested.
	public static Transformer newTransformer() throws TransformerConfigurationException {
		TransformerFactory transformerFactory = DOMUtils.getTransformerFactory();
		Transformer transformer = transformerFactory.newTransformer();
		return transformer;
	}

	private static SAXTransformerFactory getSAXTransformerFactory() {
		return SAX_TRANSFORMER_FACTORY;
	}

	public static Transformer newSAXTransformer() throws TransformerConfigurationException {
		SAXTransformerFactory saxTransformerFactory = DOMUtils.getSAXTransformerFactory();
		Transformer transformer = saxTransformerFactory.newTransformer();
		return transformer;
	}

	// Handler that receives SAX events and forwards them unchanged to whatever Result is set on
	// it.
	public static TransformerHandler newSAXTransformerHandler() throws TransformerConfigurationException {
		SAXTransformerFactory saxTransformerFactory = DOMUtils.getSAXTransformerFactory();
		TransformerHandler transformerHandler = saxTransformerFactory.newTransformerHandler();
		return transformerHandler;
	}

	// The handler applies the stylesheet read from aSource to the SAX events it receives.
	public static TransformerHandler newSAXTransformerHandler(Source aSource) throws TransformerConfigurationException {
		TransformerHandler transformHandler = getSAXTransformerFactory().newTransformerHandler(aSource);
		return transformHandler;
	}

	// Parser from the shared namespace-aware SAX factory that the static block built.
	public static SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		SAXParser retVal = SAX_PARSER_FACTORY.newSAXParser();
		return retVal;
	}

	// Parses the string as a system ID. It uses the BASE factory, so namespace awareness stays at
	// the factory default. Any failure, including I/O and parse errors, is rethrown as a
	// RuntimeException.
	@SuppressFBWarnings("SECXXEDOC")
	public static Document loadDocument(String aFileName) {
		try {
			DocumentBuilder vDocBuilder = newDocumentBuilder();

			Document retVal = vDocBuilder.parse(aFileName);
			return retVal;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Namespace-aware by default, unlike loadDocument(String).
	public static Document loadDocument(InputStream aInputStream) throws IOException, SAXException {
		return loadDocument(aInputStream, Boolean.TRUE);
	}

	// Parse and I/O errors are thrown as they are; only builder configuration failures are wrapped
	// in a RuntimeException.
	@SuppressFBWarnings("SECXXEDOC")
	public static Document loadDocument(InputStream aInputStream, Boolean namespaceAware) throws IOException, SAXException {
		DocumentBuilder vDocBuilder;
		try {
			vDocBuilder = newDocumentBuilder(namespaceAware);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		Document retVal = vDocBuilder.parse(aInputStream);
		return retVal;
	}

	// Namespace-aware by default.
	public static Document loadDocument(Reader aReader) throws IOException, SAXException {
		return loadDocument(aReader, Boolean.TRUE);
	}

	// Wraps the reader in an InputSource, so the characters are parsed as given and any encoding
	// in the XML declaration does not change how they are decoded.
	@SuppressFBWarnings("SECXXEDOC")
	public static Document loadDocument(Reader aReader, Boolean namespaceAware) throws IOException, SAXException {
		DocumentBuilder vDocBuilder;
		try {
			vDocBuilder = newDocumentBuilder(namespaceAware);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		Document retVal = vDocBuilder.parse(new InputSource(aReader));
		return retVal;
	}

	// Namespace-aware by default.
	public static Document loadDocument(Source aSource) throws SAXException, IOException {
		return loadDocument(aSource, Boolean.TRUE);
	}


	// A DOMSource is not parsed: its node's document is returned as is, not copied, and for a
	// subtree node the whole owning document comes back. Other sources are converted with
	// SAXSource.sourceToInputSource and parsed.
	public static Document loadDocument(Source aSource, Boolean namespaceAware) throws SAXException, IOException {
		if (aSource instanceof DOMSource) {
			Node node = ((DOMSource) aSource).getNode();
			if (node instanceof Document) {
				return (Document) node;
			} else {
				return node.getOwnerDocument();
			}
		} else {
			InputSource inputSource = SAXSource.sourceToInputSource(aSource);
			Document retVal = loadDocument(inputSource, namespaceAware);
			return retVal;
		}
	}

	// Namespace-aware by default.
	public static Document loadDocument(InputSource anInputSource) throws SAXException, IOException {
		return loadDocument(anInputSource, Boolean.TRUE);
	}

	// Here a builder configuration failure surfaces as a SAXException, not a RuntimeException as
	// in the stream and reader overloads.
	@SuppressFBWarnings("SECXXEDOC")
	public static Document loadDocument(InputSource anInputSource, Boolean namespaceAware) throws SAXException, IOException {
		DocumentBuilder vDocBuilder;
		try {
			vDocBuilder = newDocumentBuilder(namespaceAware);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		Document retVal = vDocBuilder.parse(anInputSource);
		return retVal;
	}

	// First element child, skipping text, comments and similar nodes; null when there is none.
	public static Element getFirstChildElement(Node aParent) {
		Element retVal = null;
		Node firstChild = aParent.getFirstChild();
		while (firstChild != null) {
			short nodeType = firstChild.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				retVal = (Element) firstChild;
				break;
			}
			firstChild = firstChild.getNextSibling();
		}
		return retVal;
	}

	// Walks backwards from the last child and returns the last element child, or null.
	public static Element getLastChildElement(Node aParent) {
		Element retVal = null;
		Node firstChild = aParent.getLastChild();
		while (firstChild != null) {
			short nodeType = firstChild.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				retVal = (Element) firstChild;
				break;
			}
			firstChild = firstChild.getPreviousSibling();
		}
		return retVal;
	}

	// When aRefNode is the last child, its next sibling is null and insertBefore appends, so the
	// new node still ends up directly after it.
	public static void insertAfter(Node aNewNode, Node aRefNode) {
		Node parentNode = aRefNode.getParentNode();
		Node referenceNodeNext = aRefNode.getNextSibling();
		parentNode.insertBefore(aNewNode, referenceNodeNext);
	}

	public static void insertBefore(Node aNewNode, Node aRefNode) {
		Node parentNode = aRefNode.getParentNode();
		parentNode.insertBefore(aNewNode, aRefNode);
	}

	// Uses the moved node's own parent as the target, so aRefNode must be a sibling of aMovedNode,
	// or null to move it to the end.
	public static void moveBefore(Node aMovedNode, Node aRefNode) {
		Node parentNode = aMovedNode.getParentNode();
		moveBefore(aMovedNode, aRefNode, parentNode);
	}

	// Detaches aMovedNode first and then inserts it before aRefNode under aRefNodeParent, or
	// appends it when aRefNode is null. Detaching first keeps the positions correct when both
	// nodes share a parent.
	public static void moveBefore(Node aMovedNode, Node aRefNode, Node aRefNodeParent) {
		Node movedNodeParent = aMovedNode.getParentNode();
		Node moveAbsoluteControlUISubcladdeModelNode = movedNodeParent.removeChild(aMovedNode);
		if (aRefNode != null) {
			aRefNodeParent.insertBefore(moveAbsoluteControlUISubcladdeModelNode, aRefNode);
		} else {
			aRefNodeParent.appendChild(moveAbsoluteControlUISubcladdeModelNode);
		}
	}

	// Moves the element with its leading whitespace and comments in front of aRefElement's own
	// leading run, so the formatting of both elements is kept. Returns false for a null argument.
	public static boolean moveElementBeforeElement(Element aMovedElement, Element aRefElement) {
		if (aMovedElement == null || aRefElement == null) {
			return false;
		}
		Node refParent = aRefElement.getParentNode();
		boolean retVal = moveElementBeforeElement(aMovedElement, aRefElement, refParent);
		return retVal;
	}

	public static boolean moveElementBeforeElement(Element aMovedElement, Element aRefElement, Node aRefParent) {
		if (aMovedElement == null || aRefElement == null || aRefParent == null) {
			return false;
		}
		// The target position is the start of the reference element's leading non-element run, or
		// the element itself when no such run exists.
		Node refNode = DOMUtils.getFirstPreviousNoElementNodeAfterPreviousElement(aRefElement);
		if (refNode == null || refNode.getNodeType() == Node.ELEMENT_NODE) {
			refNode = aRefElement;
		}

		boolean retVal = moveElementBeforeNode(aMovedElement, refNode, aRefParent);
		return retVal;
	}

	// Moves aMovedElement and the non-element siblings directly before it, one by one in document
	// order, in front of aRefNode. When aRefNode is null they are appended to aRefParent. Returns
	// false only for a null element or parent.
	public static boolean moveElementBeforeNode(Element aMovedElement, Node aRefNode, Node aRefParent) {
		if (aMovedElement == null || aRefParent == null) {
			return false;
		}
		List<Node> movedNodes = getElementAndTextNodesBefore(aMovedElement);

		// Going in document order keeps the moved run in its original order, because each node is
		// inserted in front of the same reference.
		for (int i = 0, sizei = movedNodes.size(); i < sizei; i++) {
			Node currNode = movedNodes.get(i);
			DOMUtils.moveBefore(currNode, aRefNode, aRefParent);
		}
		return true;
	}

	// Inserts before the reference's next sibling; when the reference is the last child that
	// sibling is null and the moved run is appended.
	public static boolean moveElementAfter(Element aMovedElement, Node aRefNode) {
		if (aRefNode == null) {
			return false;
		}

		Node refParent = aRefNode.getParentNode();
		Node refNodeNext = aRefNode.getNextSibling();
		return moveElementBeforeNode(aMovedElement, refNodeNext, refParent);
	}

	// Swaps the positions of two elements, which may have different parents. For adjacent [A, B],
	// nextNode1 would be B itself and is redirected to A: A is appended to give [B, A], then B
	// goes before A, still [B, A]. For [A, x, B], A is appended to give [x, B, A], then B goes
	// before x to give [B, x, A].
	public static void swapElements(Element aElementOne, Element aElementTwo) {
		Node nextNode1 = aElementOne.getNextSibling();
		if (nextNode1 == aElementTwo) {
			nextNode1 = aElementOne;
		}
		Node nextNode2 = aElementTwo.getNextSibling();
		if (nextNode2 == aElementOne) {
			nextNode2 = aElementTwo;
		}
		Node parent1 = aElementOne.getParentNode();
		Node parent2 = aElementTwo.getParentNode();
		
		moveBefore(aElementOne, nextNode2, parent2);
		moveBefore(aElementTwo, nextNode1, parent1);
	}

	// Moves every attribute and every child node, since both filters are null.
	public static void moveChildNodes(Element aDestElement, Element aSourceElement) {
		moveAttributesAndChildNodesOfElement(aDestElement, aSourceElement, (List<String>) null, (List<String>) null);
	}

	// List overload called with fixed-size views of the two arrays.
	public static void moveAttributesAndChildNodesOfElement(Element aDestinationElement, Element aSourceElement, String[] aSourceAttributesNames, String[] aSourceChildsNames) {
		moveAttributesAndChildNodesOfElement(aDestinationElement, aSourceElement, Arrays.asList(aSourceAttributesNames), Arrays.asList(aSourceChildsNames));
	}

	// Every attribute and child is removed from aSourceElement. Only those whose DOM local name is
	// in the matching list move to the destination; the rest are discarded. A null list keeps all
	// of them. Nodes without a local name, such as text, or elements built with createElement,
	// never match a non-null list.
	public static void moveAttributesAndChildNodesOfElement(Element aDestinationElement, Element aSourceElement, List<String> aSourceAttributesNames, List<String> aSourceChildsNames) {
		// Snapshots are needed because removing from the live attribute map and child list would
		// shift their indexes during the loops.
		Node[] attrNodes = toNodes(aSourceElement.getAttributes());

		for (int i = 0; i < attrNodes.length; i++) {
			Attr currAttrNode = (Attr) attrNodes[i];

			aSourceElement.removeAttributeNode(currAttrNode);

			if ((aSourceAttributesNames == null) || aSourceAttributesNames.contains(currAttrNode.getLocalName())) {
				aDestinationElement.setAttributeNode(currAttrNode);
			}
		}

		Node[] childNodes = toNodes(aSourceElement.getChildNodes());
		for (int i = 0, sizei = childNodes.length; i < sizei; i++) {
			Node currChild = childNodes[i];

			aSourceElement.removeChild(currChild);
			if ((aSourceChildsNames == null) || aSourceChildsNames.contains(currChild.getLocalName())) {
				aDestinationElement.appendChild(currChild);
			}
		}
	}

	// Replaces aElement with a new element named aModelNameForExecManager, created without a
	// namespace, that has copies of its attributes and deep clones of its children, at the same
	// position. Returns null and changes nothing when the parent is not an Element, for example
	// for the root element.
	public static Element renameElement(Element aElement, String aModelNameForExecManager) {
		Element retVal = null;

		Node parentNode = aElement.getParentNode();
		if (parentNode instanceof Element) {
			Element newElement = aElement.getOwnerDocument().createElement(aModelNameForExecManager);
			DOMUtils.copyAllChildrenAndAttributesOfElement(newElement, aElement);
			parentNode.insertBefore(newElement, aElement);
			parentNode.removeChild(aElement);
			retVal = newElement;
		}
		return retVal;
	}

	// Copies attributes by qualified name, without namespace URIs, and appends deep clones of all
	// children. The source element is left unchanged.
	public static void copyAllChildrenAndAttributesOfElement(Element aDestinationElement, Element aSourceElement) {

		Node[] attrNodes = toNodes(aSourceElement.getAttributes());
		for (int i = 0; i < attrNodes.length; i++) {
			Attr currAttrNode = (Attr) attrNodes[i];

			aDestinationElement.setAttribute(currAttrNode.getName(), currAttrNode.getNodeValue());
		}

		Node currChild = aSourceElement.getFirstChild();
		while (currChild != null) {

			Node clone = currChild.cloneNode(true);
			aDestinationElement.appendChild(clone);

			currChild = currChild.getNextSibling();
		}
	}


	// Copies the attribute under the same name.
	public static void copyAttribute(Element aSourceObject, String aAttributeName, Element aDestinationObject) {
		copyAttribute(aSourceObject, aAttributeName, aDestinationObject, aAttributeName);
	}


	// Does nothing when the source lacks the attribute; otherwise overwrites any destination
	// attribute of the target name.
	public static void copyAttribute(Element aSourceObject, String aAttributeNameOfSource, Element aDestinationObject,
			String aAttributeNameOfDestination) {

		Attr attrOfSource = aSourceObject.getAttributeNode(aAttributeNameOfSource);
		if (attrOfSource != null) {
			String value = attrOfSource.getNodeValue();
			aDestinationObject.setAttribute(aAttributeNameOfDestination, value);
		}

	}

	// Evaluates the expression as a node set and returns its first node, or null when the set is
	// empty.
	public static Node findNodeByXPath(Node baseNode, String xpathExpression) {
		Object result = evaluateXPath(xpathExpression, baseNode, XPathConstants.NODESET);
      NodeList nodeList = (NodeList) result;
      final int length = nodeList.getLength();
      if (length == 0) {
         return null;
      }
      Node item = nodeList.item(0);
      return item;
	}

	// Dispatches by node type: attributes are taken from their owner element, elements also lose a
	// whitespace-only text node in front of them, and all other nodes are removed from their
	// parent.
	public static void removeNode(Node aNode) {
		short nodeType = aNode.getNodeType();
		switch (nodeType) {
		case Node.ATTRIBUTE_NODE:
			Attr attrNode = (Attr) aNode;
			removeAttribute(attrNode);
			break;
		case Node.ELEMENT_NODE:
			Element elementNode = (Element) aNode;
			removeElement(elementNode);
			break;
		case Node.TEXT_NODE:
		default:
			removeChild(aNode);
			break;
		}
	}

	private static void removeChild(Node aChildNode) {
		Node parentElement = aChildNode.getParentNode();
		parentElement.removeChild(aChildNode);
	}

	// Removing the indentation text node directly before the element stops empty lines from piling
	// up in serialized output; only a whitespace-only TEXT_NODE is removed.
	public static void removeElement(Element aElementNode) {

		Node parentElement = aElementNode.getParentNode();

		Node prevSibling = aElementNode.getPreviousSibling();
		if (prevSibling != null && isEmptyTextNode(prevSibling)) {
			parentElement.removeChild(prevSibling);
		}

		parentElement.removeChild(aElementNode);

	}

	// Detaches the attribute from its owner element.
	public static void removeAttribute(Attr aAttr) {
		Element parentElement = aAttr.getOwnerElement();
		parentElement.removeAttributeNode(aAttr);
	}

	

	// Next sibling that is an element, skipping other node types; null when none follows.
	public static Element getNextElement(Element aCurrentElement) {
		Element retVal = null;
		Node currSibling = aCurrentElement.getNextSibling();
		while (currSibling != null) {
			short nodeType = currSibling.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				retVal = (Element) currSibling;
				break;
			}
			currSibling = currSibling.getNextSibling();
		}
		return retVal;
	}

	// Previous sibling that is an element; null when none precedes.
	public static Element getPreviousElement(Element aCurrentElement) {
		Element retVal = null;
		Node currSibling = aCurrentElement.getPreviousSibling();
		while (currSibling != null) {
			short nodeType = currSibling.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				retVal = (Element) currSibling;
				break;
			}
			currSibling = currSibling.getPreviousSibling();
		}
		return retVal;
	}


	// Compares against the DOM local name, which is null for nodes built without namespace
	// support. For such documents use getChildElement, which strips the prefix from the name
	// string instead.
	public static Element findElementByLocalName(Element aParent, String aLocalName) {
		if (aLocalName == null) {
			return null;
		}
		Node currChild = aParent.getFirstChild();
		while (currChild != null) {
			short nodeType = currChild.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				String currLocalName = currChild.getLocalName();
				if (aLocalName.equals(currLocalName)) {
					return (Element) currChild;
				}
			}
			currChild = currChild.getNextSibling();
		}
		return null;
	}


	
	public static XPathFactory getXPathFactory() {
		return mXpathFactory;
	}

	// Returns a new XPath on each call; only compiled expressions are shared, through the cache.
	public static XPath getXPath() {
		XPathFactory factory = getXPathFactory();
		XPath xpath = factory.newXPath();
		return xpath;
	}

	// Evaluates to a node set and maps each node through getNodeValue, so elements give their
	// first text child and attributes their value.
	public static String[] evaluateXPathAsStringsNodesValues(String  xpathExpression, Node aBaseNode) { 
		Node[] nodes = evaluateXPathAsNodes(xpathExpression, aBaseNode);
		String[] result = getNodeValues(nodes);
		return result;
	}

	// Evaluates the expression as an XPath string and returns true only when that string equals
	// "true" ignoring case. A node holding "TRUE" gives true, but "1" or a true() expression,
	// whose string value is "true", also differ only as strings, so "yes" gives false.
	public static Boolean evaluateXPathAsBoolean(String  xpathExpression, Node aBaseNode) { 
		
		String nodeVal = (String) evaluateXPath(xpathExpression, aBaseNode, XPathConstants.STRING);
		
		Boolean retVal;
		if (nodeVal == null) {
			retVal = null;
		} else {
			retVal =  Boolean.valueOf(XML_VALUE_TRUE.equalsIgnoreCase(nodeVal));
		}
		return retVal;

	}

	public static Number evaluateXPathAsNumber(String  xpathExpression, Node aBaseNode) { 
		
		Number retVal = (Number) evaluateXPath(xpathExpression, aBaseNode, XPathConstants.NUMBER);
		return retVal;

	}

	public static Node evaluateXPathAsNode(String  xpathExpression, Node aBaseNode) { 
		
		Node retVal = (Node) evaluateXPath(xpathExpression, aBaseNode, XPathConstants.NODE);
		return retVal;

	}

	
	// Node-set result turned into an array snapshot.
	public static Node[] evaluateXPathAsNodes(String  xpathExpression, Node aBaseNode) { 
		Object tmpRetVal = evaluateXPath(xpathExpression, aBaseNode, XPathConstants.NODESET);
		NodeList nodeList = (NodeList) tmpRetVal;
		Node[] retVal = toNodes(nodeList);
		nodeList = null;
		return retVal;
	}

	// A BOOLEAN request is routed through evaluateXPathAsBoolean, so the result follows that
	// string comparison, not XPath boolean conversion. Every other type uses a cached compiled
	// expression. Evaluation errors are rethrown as RuntimeException with the expression text in
	// the message.
	@SuppressFBWarnings("SECXPI")
	public static Object evaluateXPath(String  expression, Node aBaseNode, QName returnType) { 
		Object retVal;
		if (XPathConstants.BOOLEAN.equals(returnType)) {
			Boolean vCtxNodeVal = evaluateXPathAsBoolean(expression, aBaseNode);
			retVal = vCtxNodeVal;
		} else {
			XPathExpression xpathExpression = getXpathExpression(expression);
			try {
				retVal = xpathExpression.evaluate(aBaseNode, returnType);
			} catch (XPathExpressionException e) {
				throw new RuntimeException("Invalid XPath expression (" + expression + ").",e);
			}
		}
		return retVal;
	}
	
	
	public static String evaluateXPathAsString(String  expression, Node aBaseNode) { 
		String retVal = (String) evaluateXPath(expression, aBaseNode, XPathConstants.STRING);
		return retVal;
	}

	// Returns the cached compiled expression for this text, or compiles and caches it. Compilation
	// errors surface as RuntimeException from createXpathExpression, and nothing is cached then.
	public static XPathExpression getXpathExpression(String xpathExpression) {
		XPathExpression retVal;
		synchronized (mXPathExpressionCache) {
			retVal = mXPathExpressionCache.get(xpathExpression);
			if (retVal == null) {
				// Lookup, creation and insertion all run under the cache lock.
				retVal = createXpathExpression(xpathExpression);
				mXPathExpressionCache.put(xpathExpression, retVal);
			}
		}
		return retVal;
	}

	// Compiles with a fresh XPath, so no namespace context or variable resolver is set on the
	// expression.
	@SuppressFBWarnings("SECXPI")
	private static XPathExpression createXpathExpression(String xpathExpression) {
		XPath xpath = getXPath();
		try {
			XPathExpression retVal = xpath.compile(xpathExpression);
			return retVal;
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Invalid XPath expression (" + xpathExpression + ").",e);
		}
	}

	// Wraps the stream in a StreamResult.
	public static void writeDOM(Node node, OutputStream outputStream, Boolean createXmlDeclaration) throws TransformerConfigurationException,
			TransformerException {
		Result result = new StreamResult(outputStream);
		writeDOM(node, result, createXmlDeclaration);
	}

	// Wraps the writer in a StreamResult; the writer receives characters, so the UTF-8 encoding
	// setting only affects the declaration text.
	public static void writeDOM(Node node, Writer writer, Boolean createXmlDeclaration) throws TransformerConfigurationException,
			TransformerException {
		Result result = new StreamResult(writer);
		writeDOM(node, result, createXmlDeclaration);
	}

	// Converts the DOM source to a SAXSource with SourceConverter and runs an identity transform
	// with indentation, UTF-8 encoding, the xml method and an indent step of four.
	public static void writeDOM(Node node, Result result, Boolean createXmlDeclaration) throws TransformerConfigurationException,
			TransformerException {
		Source source = new DOMSource(node);
		SAXSource saxSource;
		try {
			saxSource = SourceConverter.toSAXSource(source);
		} catch (SAXException | ParserConfigurationException e) {
			throw new RuntimeException(e);
		}

		SAXTransformerFactory factory = DOMUtils.getSAXTransformerFactory();

		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		// null leaves the declaration to the transformer default, TRUE writes it and FALSE omits
		// it.
		if (createXmlDeclaration != null) {
			String omitString = Boolean.TRUE.equals(createXmlDeclaration) ? "no" : "yes";
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitString);
		}
		// Indent amount under two namespaced property names for different transformer
		// implementations; JAXP only rejects unknown properties that carry no namespace, so a
		// processor that does not know one of these keys does not throw.
		transformer.setOutputProperty( "{http://xml.apache.org/xalan}indent-amount", "4" );
		transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "4" );
		transformer.transform(saxSource, result);
	}

	// null or an empty array gives an empty array.
	public static String[] getNodeValues(Node[] nodes) {
		if ((nodes == null) || (nodes.length == 0)) {
			return new String[0];
		}
		List<Node> nodeList = Arrays.asList(nodes);
		String[] result = getNodeValues(nodeList);
		return result;
	}

	// Keeps positions: a null entry gives a null value, and a node without value gives "".
	public static String[] getNodeValues(List<Node> nodes) {
		int nodeLength = nodes.size();
		String[] result = new String[nodeLength];
		for (int i = 0; i < nodeLength; i++) {
			Node node = nodes.get(i);
			if (node != null) {
				String nodeValue = getNodeValue(node);
				result[i] = nodeValue;
			} else {
				result[i] = null;
			}
		}
		return result;
	}

	// Attributes first, excluding any whose name starts with "xmlns", then element children in
	// document order.
	public static Node[] getChildElementsAndAttributes(Node parentNode) {
		List<Node> result = new ArrayList<Node>(128);
		NamedNodeMap attributes = parentNode.getAttributes();
		if (attributes != null) {
			for (int i = 0, lengthi = attributes.getLength(); i < lengthi; i++) {
				Attr item = (Attr) attributes.item(i);
				String name = item.getNodeName();
				if (!name.startsWith(XML_NAMESPACE_ATTRIBUTE_NAME_PREFIX)) {
					result.add(item);
				}
			}
		}
		Node currChild = parentNode.getFirstChild();
		while (currChild != null) {
			short nodeType = currChild.getNodeType();
			boolean isElementNode = (nodeType == Node.ELEMENT_NODE);
			if (isElementNode) {
				result.add(currChild);
			}
			currChild = currChild.getNextSibling();
		}
		return result.toArray(new Node[result.size()]);
	}

	// Array form of the list-filling overload below.
	public static Element[] getChildElements(Node parentNode) {
		List<Element> result = new ArrayList<Element>(128);
		
		getChildElements(parentNode, result);
		
		return result.toArray(new Element[result.size()]);
	}

	// Appends element children to the caller's list without clearing it first.
	public static void getChildElements(Node parentNode, List<Element> childList) {
		Node currChild = parentNode.getFirstChild();
		while (currChild != null) {
			short nodeType = currChild.getNodeType();
			if ((nodeType == Node.ELEMENT_NODE)) {
				childList.add((Element) currChild);
			}
			currChild = currChild.getNextSibling();
		}
	}


	// One entry per element child, each from getNodeValue, so a child without a leading text or
	// CDATA child gives "".
	public static String[] getChildElementValues(Node parentNode) {
		List<String> result = new ArrayList<String>(128);
		Node currChild = parentNode.getFirstChild();
		while (currChild != null) {
			short nodeType = currChild.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				String nodeValue = getNodeValue(currChild);
				result.add(nodeValue);
			}
			currChild = currChild.getNextSibling();
		}
		return result.toArray(new String[result.size()]);
	}

	// Namespace-aware empty document.
	public static Document createNewDocument() {
		return createNewDocument(true);
	}

	// Empty document from the shared factory that matches namespaceAware; a configuration failure
	// is rethrown unchecked.
	public static Document createNewDocument(boolean namespaceAware) {
		DocumentBuilderFactory factory = getDocumentBuilderFactory(Boolean.valueOf(namespaceAware));
		DocumentBuilder docBuilder;
		try {
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		Document doc = docBuilder.newDocument();
		return doc;
	}

	// Attr array snapshot of the element's attributes.
	public static Attr[] getAttributes(Element element) {
		NamedNodeMap attributes = element.getAttributes();
		Attr[] retVal = new Attr[attributes.getLength()];
		toNodes(attributes, retVal);
		return retVal;
	}

	// Maps each declared prefix to its URI from attributes starting with "xmlns": xmlns:cfg="u"
	// gives "cfg" to "u", and a plain xmlns gives "" as the key.
	public static Map resolveNamespaceAttributes(Element element) {
		Attr[] attributes = DOMUtils.getAttributes(element);

		Map<String,String> result = new HashMap<String,String>();
		for (int i = 0; i < attributes.length; i++) {
			Attr attr = attributes[i];
			String nodeName = attr.getNodeName();

			if (nodeName.startsWith(XML_NAMESPACE_ATTRIBUTE_NAME_PREFIX)) {
				String namespace = (nodeName.length() > XML_NAMESPACE_ATTRIBUTE_NAME_PREFIX.length())
						? nodeName.substring(XML_NAMESPACE_ATTRIBUTE_NAME_PREFIX.length() + 1) : "";
				String uriString = attr.getValue();
				result.put(namespace, uriString);
			}
		}
		return result;
	}

	public static String getNodePrefix(Node node) {
		String nodeName = node.getNodeName();
		String result;

		result = getNodePrefix(nodeName);
		return result;
	}

	// Text before the first colon, and only when the colon is not at position 0, so "cfg:font"
	// gives "cfg" while "font" and ":font" give null.
	public static String getNodePrefix(String nodeName) {
		String result = null;
		int index = nodeName.indexOf(':');
		if (index > 0) {
			result = nodeName.substring(0, index);
		}
		return result;
	}

	public static String getNodeNameWithoutNamespace(Node node) {
		String nodeName = node.getNodeName();
		String result = getNodeNameWithoutNamespace(nodeName);
		return result;
	}

	// Text after the first colon when it is not at position 0: "cfg:font" gives "font", while
	// ":font" stays unchanged.
	public static String getNodeNameWithoutNamespace(String nodeName) {
		String result = nodeName;
		int index = nodeName.indexOf(':');
		if (index > 0) {
			result = nodeName.substring(index + 1);
		}
		return result;
	}

	
	// True when the parent is the Document. An element that has not been attached anywhere has a
	// null parent, so the type check cannot be made on it.
	public static boolean isRootElement(Element aElement) {
		Node parentNode = getParentNode(aElement);
		boolean result = parentNode.getNodeType() == Node.DOCUMENT_NODE;
		return result;
	}

	// Previous siblings come first, nearest first, followed by the following siblings in document
	// order. aFilter is compared with the DOM local name; null accepts every element. A
	// non-element node gets the shared immutable empty list, so callers must not add to it.
	@SuppressWarnings({ "unchecked"})
	public static List<Element> getNodeSiblings(Node aNode, String aFilter) {

		short nodeType = aNode.getNodeType();
		if (nodeType != Node.ELEMENT_NODE) {
			return Collections.EMPTY_LIST;
		}

		List<Element> result = new ArrayList<Element>();
		getPreviousSiblings(aNode, aFilter, result);
		getNextSiblings(aNode, aFilter, result);
		return result;
	}

	private static void getPreviousSiblings(Node aNode, String aFilter, List<Element> result) {
		Node siblingNode = aNode.getPreviousSibling();
		while (siblingNode != null) {
			if (siblingNode instanceof Element) {
            String localName = siblingNode.getLocalName();
            if (aFilter == null || aFilter.equals(localName)) {
               result.add((Element) siblingNode);
            }
			}
			siblingNode = siblingNode.getPreviousSibling();
		}
	}

	private static void getNextSiblings(Node aNode, String aFilter, List<Element> result) {
		Node siblingNode = aNode.getNextSibling();
		while (siblingNode != null) {
			if (siblingNode instanceof Element) {
            String localName = siblingNode.getLocalName();
            if (aFilter == null || aFilter.equals(localName)) {
               result.add((Element) siblingNode);
            }
			}
			siblingNode = siblingNode.getNextSibling();
		}
	}

	// Creates the element with createElementWithoutAppend and appends it as the last child of
	// parent.
	public static Element createElement(Node parent, String newElementName) {
		Element element = createElementWithoutAppend(parent, newElementName);
		parent.appendChild(element);
		return element;
	}

	public static Element createElementWithoutAppend(Node parent, String newElementName) {
		return createElementWithoutAppend(parent, newElementName, null);
	}

	// The namespace comes from namespaceURI or, if that is null, from the parent. A Document
	// parent has a null namespace URI, so a root created this way has no namespace unless one is
	// passed. An empty or null URI selects createElement, any other value createElementNS. Returns
	// null for a null parent, and the element is not attached.
	public static Element createElementWithoutAppend(Node parent, String newElementName, String namespaceURI) {
		if (parent == null) {
			return null;
		}
		
		Document ownerDocument;
		if (parent instanceof Document) {
			ownerDocument = (Document) parent;
		} else {
			ownerDocument = parent.getOwnerDocument();
		}
		
		String elementNamespaceURI;
		if (namespaceURI != null) {
			elementNamespaceURI = namespaceURI;
		} else {
			elementNamespaceURI = parent.getNamespaceURI();
		}
		
		Element element;
		if (StringUtilities.isEmpty(elementNamespaceURI)) {
			element = ownerDocument.createElement(newElementName);
		} else {
			element = ownerDocument.createElementNS(elementNamespaceURI, newElementName);
		}
		return element;
	}
	
	
	
	public static Element createElement(Element parent, String newElementName, String elementValue) {
		return createElement(parent, newElementName, elementValue, false);
	}
		
	

	// The value is added as text, or as normalised CDATA when valueAsCDATA is true, before the
	// element is appended as the last child of parent. A null value creates an element with no
	// content.
	public static Element createElement(Element parent, String newElementName, String elementValue, boolean valueAsCDATA) {
		Element element = createElementWithoutAppend(parent, newElementName);

		if ((element != null) && (elementValue != null)) {
			if (valueAsCDATA) {
				createElementCDATAContent(element, elementValue);
			} else {
				createElementTextContent(element, elementValue);
			}
		}
		parent.appendChild(element);
		return element;
	}

	// Default separators and default declaration handling.
	public static String serializeDocument(Document doc) throws TransformerException, IOException {
		return serializeDocument(doc, (String) null, (Boolean) null);
	}

	// The separator is applied, and the declaration is left to the transformer default.
	public static String serializeDocument(Document doc, String lineSeparator) throws TransformerException, IOException {
		return serializeDocument(doc, lineSeparator, null);
	}

	// Presizes a StringWriter from a walk over all nodes, then writes the document with writeDOM,
	// rewriting line separators when lineSeparator is non-empty.
	public static String serializeDocument(Document doc, String lineSeparator, Boolean createXmlDeclaration) throws TransformerException,
			IOException {
		int initSize;

		// Estimate the serialized size to presize the writer buffer.
		if (doc instanceof DocumentTraversal) {
			initSize = 0;

			DocumentTraversal docT = (DocumentTraversal) doc;
			TreeWalker treeWalker = docT.createTreeWalker(doc, NodeFilter.SHOW_ALL, null, false);
			Node node = treeWalker.nextNode();
			while (node != null) {
				short nodeType = node.getNodeType();
				String nodeValue;

				if (nodeType == Node.TEXT_NODE) {
					nodeValue = node.getNodeValue();
					if (nodeValue != null) {
						initSize += nodeValue.length();
					}
				} else if (nodeType == Node.ELEMENT_NODE) {
					String nodeName = node.getNodeName();
					if (nodeName != null) {
						// Each element adds room for the start and end tags. For <font name="x">,
						// the element adds (4 + 5) * 2 + 24 = 42 and its attribute adds 4 + 10 + 1
						// + 12 = 27, 69 in total.
						initSize += (nodeName.length() + 5) * 2 + 24;
					}
					nodeValue = node.getNodeValue();
					if (nodeValue != null) {
						initSize += node.getNodeValue().length();
					}
					Element element = (Element) node;
					NamedNodeMap attributes = element.getAttributes();
					for (int i = 0, sizei = attributes.getLength(); i < sizei; i++) {
						Node attr = attributes.item(i);

						String attrName = attr.getNodeName();
						if (attrName != null) {
							initSize += attrName.length() + 10;
						}
						String attrValue = attr.getNodeValue();
						if (attrValue != null) {
							initSize += attr.getNodeValue().length() + 12;
						}
					}
				} else if (nodeType == Node.COMMENT_NODE) {
					nodeValue = node.getNodeValue();
					if (nodeValue != null) {
						initSize += nodeValue.length() + 8;
					}
				} else if (nodeType == Node.CDATA_SECTION_NODE) {
					nodeValue = node.getNodeValue();
					if (nodeValue != null) {
						initSize += nodeValue.length() + 16;
					}
				} else {
					nodeValue = node.getNodeValue();
					if (nodeValue != null) {
						initSize += nodeValue.length() + 16;
					}
				}
				node = treeWalker.nextNode();
			}
		} else {
			// Fallback size when the document does not support traversal.
			initSize = 2048;
		}

		StringWriter w;

		// An empty or null separator leaves the transformer output untouched.
		final boolean lineSepSet = !StringUtilities.isEmpty(lineSeparator);
		
		if (lineSepSet) {
			// Character chunks are turned into strings and passed through
			// StringUtilities.replaceLineSeparators before they are stored, so the separators are
			// changed as the output is written, chunk by chunk.
			w = new StringWriter(initSize) {
				@Override
				public void write(char[] cbuf, int off, int len) {
					if (lineSepSet) {
						String str = new String(cbuf, off, len);
						write(str);
					} else {
						super.write(cbuf, off, len);
					}
				}

				@Override
				public void write(String str) {
					if (lineSepSet) {
						str = StringUtilities.replaceLineSeparators(str, lineSeparator);
					}
					super.write(str);
				}
			};
		} else {
			w = new StringWriter(initSize);
		}

		writeDOM(doc, w, createXmlDeclaration);

		String result = w.toString();
		return result;
	}
	
	// Writes directly to the stream in UTF-8 with the given declaration handling; no separator
	// rewriting.
	public static void serializeDocument(Node doc, OutputStream s, Boolean createXmlDeclaration) throws TransformerException,IOException {
		writeDOM(doc, s, createXmlDeclaration);
	}

	private static void addCharRange(int aStartChar, int aEndChar, List<CharRange> list) {
		CharRange charRange;

		charRange = new CharRange(aStartChar, aEndChar);
		list.add(charRange);
	}

	// Changes a string so it can be used as an element name. A first character that is only a name
	// character gets "_" in front, so "-ab" becomes "_-ab". Any other character that is in neither
	// list, or a first character not in the start list, is replaced by "_". Empty or null input is
	// returned as is.
	public static String toXmlElementName(String aName) {
		if (!StringUtilities.isEmpty(aName)) {
			int len = aName.length();
			for (int i = 0; i < len; i++) {
				char c = aName.charAt(i);

				boolean isElementNameChar = DOMUtils.XML_ELEMENT_NAME_CHARS.containsChar(c);
				if (!((i > 0) && isElementNameChar) && !DOMUtils.XML_ELEMENT_NAME_START_CHARS.containsChar(c)) {
					// After prepending, len grows by one and index 1 holds the original first
					// character, which then passes the later-position check.
					if ((i == 0) && isElementNameChar) {
						aName = "_".concat(aName);
						len = aName.length();
					} else {
						StringBuffer buf = new StringBuffer(aName);
						buf.setCharAt(i, '_');
						aName = buf.toString();
					}
				}
			}
		}
		return aName;
	}

	// Parses aSource into aTargetDoc through the decorator chain, or into a new namespace-aware
	// document when aTargetDoc is null, and returns the document that was filled.
	public static Document buildDocument(ContentHandlerDecorator[] aContentHandlerDecorator, InputSource aSource, Document aTargetDoc)
			throws SAXException, IOException, TransformerConfigurationException {
		Document retVal = aTargetDoc;

		if (aTargetDoc == null) {
			retVal = createNewDocument();
		}

		transformXML(aContentHandlerDecorator, aSource, retVal);

		return retVal;
	}

	// Builds a SaxToDomHandler writing into aResult, wraps it with the decorators and parses
	// aSource with a parser from the shared SAX factory.
	@SuppressFBWarnings("SECXXEREAD")
	private static void transformXML(ContentHandlerDecorator[] aMiddleContentHandlerDecorator, InputSource aSource, Document aResult) throws SAXException,
			IOException, TransformerConfigurationException {
		SaxToDomHandler saxToDomHandler = new SaxToDomHandler(aResult);
		saxToDomHandler.setPositionLocation(true);

		ContentHandler contentHandler;
		
		if (aMiddleContentHandlerDecorator != null) {

			ContentHandler prevContentHandlerDecorator = saxToDomHandler;
			// Each decorator forwards to the one before it in the array, and the first forwards to
			// saxToDomHandler. The reader feeds the last decorator, so events pass through the
			// array in reverse order.
			for (int i = 0; i < aMiddleContentHandlerDecorator.length; i++) {
				ContentHandlerDecorator contentHandlerDecorator = aMiddleContentHandlerDecorator[i];

				contentHandlerDecorator.setContentHandler(prevContentHandlerDecorator);
				prevContentHandlerDecorator = contentHandlerDecorator;
			}
			contentHandler = prevContentHandlerDecorator;
		} else {
			contentHandler = saxToDomHandler;
		}
		SAXParser parser;
		try {
			parser = SAX_PARSER_FACTORY.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Can't create SAX parser / DOM builder.", e);
		}
		XMLReader xmlReader = parser.getXMLReader();
		xmlReader.setContentHandler(contentHandler);
		xmlReader.parse(aSource);
	}

	// Same as the full overload with a new document created internally.
	public static Document normalizeConfigurationDocument(StreamSource aSource, Context context, String[] contextSection, Properties aVariables,
			boolean eliminateNamespaces) throws TransformerConfigurationException, SAXException, IOException {
		return normalizeConfigurationDocument(aSource, context, contextSection, aVariables, eliminateNamespaces, null);
	}

	// Parses a configuration with a ContextVariableContentHandler that receives the context,
	// sections and variables, and, when eliminateNamespaces is set, a
	// NamespaceEliminatorContentHandler. Because of the reverse chaining in transformXML, the
	// namespace eliminator sees the events first.
	public static Document normalizeConfigurationDocument(StreamSource aSource, Context context, String[] contextSection, Properties aVariables,
			boolean eliminateNamespaces, Document doc) throws TransformerConfigurationException, SAXException, IOException {

		Map variableMap = new HashMap();
		loadPropertiesEntries(aVariables, variableMap, true);

		final List<ContentHandlerDecorator> contentHandlerDecoratorList = new ArrayList<ContentHandlerDecorator>();
		contentHandlerDecoratorList.add(new ContextVariableContentHandler(null, context, contextSection, variableMap));
		if (eliminateNamespaces) {
			contentHandlerDecoratorList.add(new NamespaceEliminatorContentHandler(null));
		}
		InputSource is = SAXSource.sourceToInputSource(aSource);
		ContentHandlerDecorator[] mContentHandlerDecorators = contentHandlerDecoratorList.toArray(new ContentHandlerDecorator[contentHandlerDecoratorList
				.size()]);

		// A created document is namespace-aware only when namespaces are kept, and has strict
		// error checking turned off. A document passed in is used with its existing settings.
		if (doc == null) {
			doc = DOMUtils.createNewDocument(!eliminateNamespaces);
			doc.setStrictErrorChecking(false);
		}

		Document result = DOMUtils.buildDocument(mContentHandlerDecorators, is, doc);
		return result;
	}

	// Copies the properties into the map, overwriting existing keys when aReplaceExistingEntries
	// is true. A null source is ignored. Keys and values must be Strings; other types cause a
	// ClassCastException.
	private static void loadPropertiesEntries(Properties aPropertiesToLoad, Map aTargetMapToFill, boolean aReplaceExistingEntries) {
		if (aPropertiesToLoad == null) {
			return;
		}

		Set<Map.Entry<Object, Object>> entrySet = aPropertiesToLoad.entrySet();
		Iterator<Map.Entry<Object, Object>> entryNames = entrySet.iterator();
		while (entryNames.hasNext()) {
			Map.Entry<Object, Object> nextEntry = entryNames.next();
			String entryName = (String) nextEntry.getKey();
			String entryValue = (String) nextEntry.getValue();

			if (aTargetMapToFill.containsKey(entryName) && !aReplaceExistingEntries) {
				continue;
			}
			aTargetMapToFill.put(entryName, entryValue);
		}
	}

	// Writes a plain xmlns attribute on the root element. The namespace URIs of nodes already in
	// the tree stay as they are; only serialized output shows the declaration.
	public static void setDocumentNamespace(Document document, String aNamespaceUri) {
		document.getDocumentElement().setAttribute("xmlns", aNamespaceUri);
	}

	// The handler gets both content and error callbacks, so its error methods decide whether parse
	// errors stop the parse.
	@SuppressFBWarnings("SECXXEREAD")
	public static void parseXML(InputSource inputSource, DefaultHandler aHandler) throws SAXException, IOException {
		SAXParser parser;
		try {
			parser = SAX_PARSER_FACTORY.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Can't create SAX parser / DOM builder.", e);
		}
		XMLReader myReader = parser.getXMLReader();
		myReader.setContentHandler(aHandler);
		myReader.setErrorHandler(aHandler);
		myReader.parse(inputSource);
	}

	// Identity-transforms the whole source document into resultDocument, whose existing content
	// takes the new nodes.
	public static void copyDocument(Document document, Document resultDocument) throws IOException, SAXException, TransformerFactoryConfigurationError,
			TransformerException {
		DOMSource domSource = new DOMSource(document);
		DOMResult saxResult = new DOMResult(resultDocument);

		Transformer newTransformer = newTransformer();
		newTransformer.transform(domSource, saxResult);
	}

	// Concatenates the text of all direct text and CDATA children, ignoring other children:
	// <d>a<![CDATA[b]]><x/>c</d> gives "abc". An element without children gives null; one with
	// only non-text children gives "".
	public static String getElementCDATAContent(Element anNode) {
		StringBuffer sb = new StringBuffer();
		Node child = anNode.getFirstChild();
		if (child == null) {
			return null;
		}
		while (child != null) {
			if (child.getNodeType() == Node.CDATA_SECTION_NODE || child.getNodeType() == Node.TEXT_NODE) {
				sb.append(child.getTextContent());
			}
			child = child.getNextSibling();
		}
		String description = sb.toString();
		return description;
	}

	
	public static String convertXPathElementNames(String aExpressionText) {
		if (StringUtilities.isEmpty(aExpressionText)) {
			return aExpressionText;
		}

		StringBuffer result = new StringBuffer(aExpressionText.length() * 3);
		int len = aExpressionText.length();
		int prevPos = 0;
		int pos = aExpressionText.indexOf("/");
		while (pos >= 0) {
			String vBeforePath = aExpressionText.substring(prevPos, pos + 1);

			result.append(vBeforePath);

			prevPos = pos + 1;

			char nextChar = 0;
			// Advances pos past the name characters; when the end of the text is reached, nextChar
			// becomes 0 so that the end counts as a step boundary.
			do {
				if (++pos >= len) {
					nextChar = 0;
					break;
				}

				nextChar = aExpressionText.charAt(pos);
			} while (Character.isLetterOrDigit(nextChar) || (nextChar == '-') || (nextChar == '_'));

			String middle = aExpressionText.substring(prevPos, pos);
			String newMiddle;

			switch (nextChar) {
			case '[':
			case '/':
			case '\'':
			case 0:
				if (StringUtilities.isEmpty(middle)) {
					newMiddle = middle;
				} else {
					newMiddle = "*[local-name()='" + middle + "']";
				}
            break;
			// For "child::item" the axis "child" is copied unchanged and the loop restarts at the
			// first colon, so "::" is copied as the text before the next step and "item" is
			// rewritten there, giving "child::*[local-name()='item']". A single colon falls
			// through to the default case and leaves a prefixed name unchanged.
			case ':':
				char charAfter = aExpressionText.charAt(pos + 1);
				if (charAfter == ':') {
					String str3 = aExpressionText.substring(prevPos, pos);
					result.append(str3);
					prevPos = pos;
					pos++;
					continue;
				}
			default:
				newMiddle = middle;
				break;
			}
			result.append(newMiddle);
			prevPos = pos;
			// The search for the next slash starts at the character that ended the step; the text
			// in between is copied at the start of the next iteration or by the tail step below.
			pos = aExpressionText.indexOf("/", prevPos);
		}
		if (prevPos < len) {
			String zbytek = aExpressionText.substring(prevPos);
			result.append(zbytek);
		}

		return result.toString();
	}

	// Unlike getBooleanAttrValue, whitespace-only values, as judged by
	// StringUtilities.isEmptyWithIgnoreWhiteSpace, also give the default. Otherwise only "true",
	// ignoring case, is true.
	public static boolean getAttributeBooleanValue(Element aElementNode, final String aAttributeName, boolean aDefaultValue) {
		String attributeValueStr = getAttributeValue(aElementNode, aAttributeName, null);

		if (StringUtilities.isEmptyWithIgnoreWhiteSpace(attributeValueStr)) {
			return aDefaultValue;
		}

		return "true".equalsIgnoreCase(attributeValueStr);
	}

	// Orders attributes by qualified name using String.compareTo, so uppercase sorts before
	// lowercase: "b", "A", "a" become "A", "a", "b". When the order changes, every attribute is
	// removed and re-added in that order, so an attribute map that keeps insertion order lists
	// them sorted.
	public static void sortAttributesByName(Element aElement, final boolean aRecursive) {
		NamedNodeMap attributes = aElement.getAttributes();
		Node[] nodes = toNodes(attributes);

		Node[] nodesOrig = nodes.clone();

		Arrays.sort(nodes, new Comparator<Node>() {
			@Override
			public int compare(Node o1, Node o2) {
				return o1.getNodeName().compareTo(o2.getNodeName());
			}
		});

		// Leaves the element untouched when its attributes are already in order.
		if (!Arrays.equals(nodesOrig, nodes)) {

			for (int i = 0, sizei = nodes.length; i < sizei; i++) {
				Attr attrNode = (Attr) nodes[i];

				String nodeName = attrNode.getNodeName();
				attributes.removeNamedItem(nodeName);
				aElement.setAttributeNode(attrNode);
			}
		}

		if (aRecursive) {
			Element[] childElements = DOMUtils.getChildElements(aElement);
			for (int i = 0, sizei = childElements.length; i < sizei; i++) {
				Element child = childElements[i];
				sortAttributesByName(child, aRecursive);
			}
		}
	}

	// Removes the named attribute from aElement and, when aRecursive is true, from all of its
	// descendant elements; a null element is ignored.
	public static void removeAttribute(Element aElement, String aAttributeName, boolean aRecursive) {
		if (aElement == null) {
			return;
		}
		if (aElement.hasAttribute(aAttributeName)) {
			aElement.removeAttribute(aAttributeName);
		}
		if (aRecursive) {
			Element[] childElements = getChildElements(aElement);
			for (int i = 0, size = childElements.length; i < size; i++) {
				Element child = childElements[i];
				removeAttribute(child, aAttributeName, aRecursive);
			}
		}
	}

	// Looks for the first line separator in text near aNode: first by walking backwards with
	// NodeIterator.previousNode, then, if nothing is found, by walking forward with a new
	// iterator. An attribute is replaced by its owner element as the starting point. Returns null
	// when no separator is found.
	public static String getLineSeparatorDOM(Node aNode) {
		String retlineSeparator = null;

		Node rootNode = (aNode instanceof Attr) ? ((Attr) aNode).getOwnerElement() : aNode;

		NodeIterator domIterator = new NodeIterator(rootNode);
		Node currNode;

		currNode = domIterator.previousNode();
		while (currNode != null) {
			retlineSeparator = getLineSeparatorNode(currNode);
			if (retlineSeparator != null) {
				break;
			}
			currNode = domIterator.previousNode();
		}

		// A null currNode means the backward walk ran out without a match, so only then is the
		// forward walk done.
		if (currNode == null) {
			domIterator = new NodeIterator(rootNode);
			currNode = domIterator.nextNode();
			while (currNode != null) {
				retlineSeparator = getLineSeparatorNode(currNode);
				if (retlineSeparator != null) {
					break;
				}
				currNode = domIterator.nextNode();
			}
		}

		return retlineSeparator;
	}

	// Returns the first match of StringUtilities.LINE_SEPARATOR_PATERN in the value of an Element
	// or Text node, or null.
	private static String getLineSeparatorNode(Node currNode) {
		String retlineSeparator = null;

		if ((currNode instanceof Element) || (currNode instanceof Text)) {
			String nodeValue = currNode.getNodeValue();
			if (!StringUtilities.isEmpty(nodeValue)) {
				Matcher matcher = StringUtilities.LINE_SEPARATOR_PATERN.matcher(nodeValue);
				if (matcher.find()) {
					retlineSeparator = matcher.group();
				}
			}
		}
		return retlineSeparator;
	}

	// Prints the subtree into a UTF-8 byte buffer and decodes it again with the same charset.
	public static String print(Node aNode) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(bos, false, StandardCharsets.UTF_8);
		print(aNode, printStream);
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void print(Node aNode, PrintStream aOut) {
		print(aNode, aOut, "");
	}

	// One line per element: the indent, the name, the value for elements that have no child
	// elements, then the attributes in parentheses. Child elements follow with two more spaces of
	// indent. Values longer than ten characters are cut to seven plus "...", so "configuration"
	// prints as "configu...".
	@SuppressWarnings("PMD.NPathComplexity")
	private static void print(Node aNode, PrintStream aOut, String indent) {
		aOut.print(indent);
		aOut.print(aNode.getNodeName());

		Element[] childElements = DOMUtils.getChildElements(aNode);

		String nodeValue = null;

		// Elements with child elements print no value, so text mixed with child elements is not
		// shown.
		if ((childElements == null) || (childElements.length == 0)) {
			nodeValue = DOMUtils.getNodeValue(aNode);
		}

		if ((nodeValue != null) && (!StringUtilities.isEmpty(nodeValue))) {
			aOut.print(" = \"");
			if (nodeValue.length() <= 10) {
				aOut.print(nodeValue);
			} else {
				aOut.print(nodeValue.substring(0, 7));
				aOut.print("...");
			}
			aOut.print("\"");
		}

		NamedNodeMap attributes = aNode.getAttributes();

		if (attributes != null) {
			int length = attributes.getLength();

			if (length > 0) {
				aOut.print(" (");

				for (int i = 0; i < length; i++) {
					Node item = attributes.item(i);
					if (i > 0) {
						aOut.print(", ");
					}
					aOut.print(item.getNodeName());

					String itemValue = item.getNodeValue();
					aOut.print(" = \"");
					if (itemValue.length() <= 10) {
						aOut.print(itemValue);
					} else {
						aOut.print(itemValue.substring(0, 7));
						aOut.print("...");
					}
					aOut.print("\"");
				}
				aOut.print(")");
			}
		}

		aOut.println("");

		if (childElements != null) {
			for (int i = 0, sizei = childElements.length; i < sizei; i++) {
				Element child = childElements[i];
				print(child, aOut, indent + "  ");
			}
		}

	}

	// Replaces every character outside letters, digits, '_', ':', '.' and '-' with '_'. A leading
	// '.', '-' or ':' is then replaced by '_' as well. "my item" becomes "my_item", ".cfg" becomes
	// "_cfg", "-" becomes "_". A leading digit is kept. Empty or null input is returned as is.
	public static String normalizeNodeName(String nodeName) {
		if (StringUtilities.isEmpty(nodeName)) {
			return nodeName;
		}
		String result = nodeName.replaceAll("[^a-zA-Z0-9_:.-]", "_");
		char char0 = result.charAt(0);
		switch (char0) {
		case '.':
		case '-':
		case ':':
			if (result.length() > 1) {
				result = "_" + result.substring(1);
			} else {
				result = "_";
			}
			break;
		default:
		   break;
		}

		return result;
	}


	static {
		// Fills the two character lists read by toXmlElementName. The start list gets ':' and '_'
		// as single characters plus the code ranges below. The name list gets '-', '.', one more
		// single code and a few ranges that count only after the first position.
		XML_ELEMENT_NAME_START_CHARS = new CharRangeList();
		XML_ELEMENT_NAME_CHARS = new CharRangeList();

		XML_ELEMENT_NAME_START_CHARS.add(new SingleChar(':'));
		XML_ELEMENT_NAME_START_CHARS.add(new SingleChar('_'));
		addCharRange(65, 90, XML_ELEMENT_NAME_START_CHARS);
		addCharRange(97, 122, XML_ELEMENT_NAME_START_CHARS);
		
		
		
		addCharRange(192, 214, XML_ELEMENT_NAME_START_CHARS);
		addCharRange(216, 246, XML_ELEMENT_NAME_START_CHARS);
		addCharRange(248, 767, XML_ELEMENT_NAME_START_CHARS);
		addCharRange(248, 767, XML_ELEMENT_NAME_START_CHARS);
		addCharRange(880, 893, XML_ELEMENT_NAME_START_CHARS);
		
		addCharRange(895, 8191, XML_ELEMENT_NAME_START_CHARS);
		
		addCharRange(8304, 8591, XML_ELEMENT_NAME_START_CHARS);
		addCharRange(11264, 12271, XML_ELEMENT_NAME_START_CHARS);
		addCharRange(12289, 55295, XML_ELEMENT_NAME_START_CHARS);
		addCharRange(63744, 64975, XML_ELEMENT_NAME_START_CHARS);
		addCharRange(65008, 65533, XML_ELEMENT_NAME_START_CHARS);

		addCharRange(65536, 983039, XML_ELEMENT_NAME_START_CHARS);
		
		
		XML_ELEMENT_NAME_CHARS.add(new SingleChar('-'));
		XML_ELEMENT_NAME_CHARS.add(new SingleChar('.'));
		addCharRange(48, 57, XML_ELEMENT_NAME_CHARS);
		XML_ELEMENT_NAME_CHARS.add(new SingleChar(0xB7));
		addCharRange(768, 879, XML_ELEMENT_NAME_CHARS);
		
		addCharRange(8255, 8256, XML_ELEMENT_NAME_CHARS);
	}
}
