/*
 * Builds a copy of a configuration DOM with namespace prefixes stripped. Each element whose name
 * is in a fixed set gets a numeric tmpDomNodeId attribute, and the resolver keeps a map from each
 * number to the matching element of the original tree. Callers then pass in either a model node's
 * id or an element of the copy, and the resolver finds the original element and, on request, one
 * of its attributes or child elements. The copy and the id map are filled only by the constructor
 * that takes a root node. The no-argument constructor leaves both empty, so every lookup then
 * yields null.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.model.Configuration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class NodeResolver {
	/**
	 * Element names, with or without a namespace prefix, that get a node id in the copy. Names
	 * listed twice collapse to one set entry, and elements with unlisted names are copied without
	 * an id.
	 */
	public static final Set<String> MAPPED_CLASSES_ELEMENT_NODE_NAMES = new HashSet<>(Arrays.asList("Configuration",
			"DocumentProcessor", "OnlineEraser", "Parameter", "PersistentParameter", "PreviewFormat",
			"PreviewFormatOutput", "SplitDocumentState", "StackGroupID", "EraserParametersDocuments",
			"EraserParametersStackRuns", "EraserParametersCollectFiles", "PrintingParameters", "PrinterQueues",
			"PrinterQueue", "PrintTypes", "PrintType", "Between", "Compound", "Equal", "Greater", "GreaterEqual", "In",
			"IsNotNull", "IsNull", "Less", "LessEqual", "Like", "NotBetween", "NotEqual", "NotIn", "NotLike", "SQL",
			"Select", "Condition", "StackExtension", "SplitterExtension", "CommonStackExtensionConfiguration",
			"SortParameter", "Stack", "InstantStack", "BarcodeMarkingFormat", "Command", "CommandContainer",
			"Marking", "MarkingConfiguration", "OutputMarkingFormat", "TextMarkingFormat", "DateParsePattern",
			"ReprintStackName", "ReprintStackName", "PlaceHolderParameter", "ExtensionConfiguration", "FTP-directory",
			"FTP-resource", "FTP-file", "FTPServer", "FTPServerUser", "SFTPServer", "SFTPServerUser", "Authentication",
			"Marking", "Command", "ExtensionConfiguration", "MomsAspect", "ConstAspect", "ProcessCallConfiguration",
			"ConstParameter", "MomsParameter", "PrintConfiguration", "DbInsertConfiguration", "ConstDbInsertParameter",
			"MomsDbInsertParameter", "D3ArchiveConfiguration", "BasicAspect", "BasicAspectDefault",
			"MomsD3ArchiveParameter", "SaperionArchiveConfiguration", "FileNamePartDefault", "AttachmentFileName",
			"FileNamePartDefault", "FileNamePart", "Aspect", "XmlFileConfiguration", "FileNameRoot",
			"CsvFileConfiguration", "CsvFileContentRoot", "FileAspectRoot", "FileBasicAspects", "FileBasicAspect",
			"FileBasicAspectsDefault", "FileBasicAspectDefault", "AttributeFileContentRoot",
			"AttributeFileConfiguration", "FramingRoot", "FramingHeader", "FramingLine", "FramingLinePartsDefault",
			"FramingLineParts", "FramingLinePart", "FramingLinePartsDefault", "FramingLinePartDefault",
			"StackStarterConfiguration", "StackToStart", "StackStarterParameters", "StackStarterParameter",
			"ChannelSortConfiguration", "SourceSelect", "TargetSelect", "ChannelFields", "ChannelField",
			"ImageExtensionConfiguration", "PagePositionConfiguration", "GroupPagePositionConfiguration",
			"StartAndInterval", "Group", "XmlFileContentRoot", "XmlFileNameSpaces", "XmlFileNameSpace",
			"XmlFileElement", "XmlFileElementAttribute", "XmlFileElementValue", "PersistenterConfiguration",
			"MailServer", "EmailConfiguration", "EmailExtensionConfiguration", "BaseParameter",
			"RuntimeParameterName", "PossibleValues", "PossibleValue", "PossibleValueProvider",
			"PossibleValueLists", "PossibleValueList", "PossibleValueListReference", "ValueSources", "ValueSource",
			"DocumentModifierExtensionConfiguration", "Modification", "ExistingResource", "MailServerUser",
			"CustomMultiHeaderInfo", "PrintSystemParameterRef", "PrintSystemParameterRefConfiguration",
			"PrintSystemParameter", "ExtensionPack", "ExtensionPackReference", "ResourceToReturn",
			"PersistenceConfig", "ISPersistenceConfig", "Persist", "NewPass", "MimeTypeMapping", "KafkaServer",
			"KafkaProducerConfig", "KafkaProducerConfigProperty", "Header", "ComputedHeader",
			"URLConfiguration", "PathParameter", "QueryParameter", "Header", "MultiPart"));

	/**
	 * Name of the attribute written onto tagged elements of the copy; its value is the decimal id
	 * that keys elementMap.
	 */
	public static final String XML_ATTR_DOMNODEID = "tmpDomNodeId";

	private Configuration configuration;
	/**
	 * Every value is an element of the original tree, never of the copy, so resolved elements and
	 * attributes belong to the caller's original document.
	 */
	private Map<Integer, Element> elementMap = new HashMap<Integer, Element>(); // Key = id, Value = Element
	/**
	 * Next id to hand out: ids start at 0 and rise by one for each tagged element.
	 */
	private int nodeIdCounter = 0;
	private Node originalRootElement;
	private Node updatedRootElement;

	/**
	 * Returns a new empty document from the default JAXP factory and wraps a factory configuration
	 * failure in a ConfigurationException.
	 */
	private static Document createDocument() throws ConfigurationException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.newDocument();
		} catch (ParserConfigurationException e) {
			throw new ConfigurationException("Could not copy configuration dom", e);
		}
	}

	public NodeResolver(Node rootElement) throws ConfigurationException {
		this.originalRootElement = rootElement;
		// The copy goes into a fresh document, so construction only reads the original tree.
		this.updatedRootElement = cloneAndAddNodeIdAttributes(rootElement, createDocument());
	}

	public Node getUpdatedRootElement() {
		return updatedRootElement;
	}

	void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public NodeResolver() {

	}

	/**
	 * A Document yields the new document with the cloned root appended. A bare Element yields a
	 * clone owned by the new document but not attached to it. Any other node type is returned as
	 * it is, uncopied and with no ids assigned.
	 */
	private Node cloneAndAddNodeIdAttributes(Node originalNode, Document document) throws ConfigurationException {
		if (originalNode.getNodeType() == Node.DOCUMENT_NODE) {
			document.appendChild(cloneElement(((Document) originalNode).getDocumentElement(), document));
			return document;
		} else if (originalNode.getNodeType() == Node.ELEMENT_NODE) {
			return cloneElement((Element) originalNode, document);
		}
		return originalNode;
	}

	/**
	 * Children are copied before the parent is tagged, so ids are assigned in post-order. For
	 * Configuration containing one Parameter, Parameter gets 0 and Configuration gets 1.
	 */
	private Element cloneElement(Element orginalElement, Document document) {
		String elementName = orginalElement.getTagName();
		String elementNameWithoutNS = getElementNameWithoutNamespacePrefix(elementName);
		Element newElement = document.createElement(elementNameWithoutNS);
		copyElementChildrenAndAttributes(orginalElement, newElement, document);
		// Both the raw and the stripped name are checked, so ns:Stack and Stack are both tagged.
		if (MAPPED_CLASSES_ELEMENT_NODE_NAMES.contains(elementName)
				|| MAPPED_CLASSES_ELEMENT_NODE_NAMES.contains(elementNameWithoutNS)) {
			newElement.setAttribute(XML_ATTR_DOMNODEID, "" + nodeIdCounter);
			elementMap.put(nodeIdCounter, orginalElement);
			nodeIdCounter++;
		}
		return newElement;
	}

	private void copyElementChildrenAndAttributes(Element orginalElement, Element newElement, Document document) {
		NodeList originalChildren = orginalElement.getChildNodes();
		for (int i = 0; i < originalChildren.getLength(); i++) {
			Node originalChild = originalChildren.item(i);
			// Comment and text children are recreated too, so sibling order in the copy matches
			// the original. findOriginalNode depends on that matching order.
			switch (originalChild.getNodeType()) {
			case Node.ELEMENT_NODE:
				newElement.appendChild(cloneElement((Element) originalChild, document));
				break;
			case Node.COMMENT_NODE:
				newElement.appendChild(document.createComment(((Comment) originalChild).getData()));
				break;
			case Node.TEXT_NODE:
				newElement.appendChild(document.createTextNode(((Text) originalChild).getData()));
				break;
			default:
				// CDATA sections, processing instructions or entity references abort the whole
				// copy with this unchecked exception, which reaches the constructor's caller.
				throw new UnsupportedOperationException("Copy " + originalChild.getNodeType());
			}
		}
		NamedNodeMap originalAttributes = orginalElement.getAttributes();
		for (int i = 0; i < originalAttributes.getLength(); i++) {
			Attr originalAttribute = (Attr) originalAttributes.item(i);
			// Only an attribute named exactly xmlns is dropped. Prefixed declarations such as
			// xmlns:x are copied as plain attributes.
			if (!"xmlns".equals(originalAttribute.getName())) {
				newElement.setAttribute(originalAttribute.getName(), originalAttribute.getValue());
			}
		}
	}

	private void removeNodeIdAttributes() {
		for (Element element : elementMap.values()) {
			element.removeAttribute(XML_ATTR_DOMNODEID);
		}
	}

	Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Strips the prefix before the first colon: ns:Stack gives Stack. A name without a colon, or
	 * one ending in its only colon such as ns:, comes back unchanged.
	 */
	private static String getElementNameWithoutNamespacePrefix(String elementName) {
		if (elementName == null) {
			return null;
		}
		int i = elementName.indexOf(":");
		if (i != -1 && i != elementName.length() - 1){
			return elementName.substring(i + 1);
		}
		return elementName;
	}
	public enum SubElementType {
		ATTRIBUT, ELEMENT
	}

	/**
	 * Looks up the model node's id in elementMap. An unknown id or a null node gives null;
	 * otherwise the original element is resolved to an attribute or a child element.
	 */
	public Node resolveNode(de.dorrevia.moms.configuration.model.Node node, String attributeOrSubelementName,
			SubElementType subElementType, String subElementTextContent) {
		if (node == null) {
			return null;
		}

		Node _node = elementMap.get(node.getId());
		if (_node == null) {
			return null;
		}

		// ATTRIBUT selects attribute lookup; any other value, meaning ELEMENT, selects
		// child-element lookup.
		switch (subElementType) {
		case ATTRIBUT:
			return resolveNodeAttribute(_node, attributeOrSubelementName);
		default:
			return resolveSubElementNode(_node, attributeOrSubelementName, subElementTextContent);
		}
	}

	/**
	 * The element must come from the copy. Its own tmpDomNodeId is tried first. If it has none,
	 * the optional tagged parent is used to locate the element's original by walking both trees.
	 */
	public Node resolveElement(Element element, String attributeOrSubelementName,
			SubElementType subElementType, String subElementTextContent,
			Element parentElementWithNodeId) {
		if (element == null) {
			return null;
		}
		Node _node = getElementByNodeId(element);
		if (_node == null && parentElementWithNodeId != null) {
			_node = findNodeInOriginalTree(element, parentElementWithNodeId);
		}

		if (_node == null) {
			return null;
		}
		
		switch (subElementType) {
		case ATTRIBUT:
			return resolveNodeAttribute(_node, attributeOrSubelementName);
		default:
			return resolveSubElementNode(_node, attributeOrSubelementName, subElementTextContent);
		}
	}

	/**
	 * Reads the copy element's tmpDomNodeId and returns the original element stored under it. It
	 * returns null when the attribute is missing or the id is unknown.
	 */
	private Element getElementByNodeId(Element elementWithNodeId) {
		Node nodeIdAttribute = elementWithNodeId.getAttributeNode(XML_ATTR_DOMNODEID);
		if (nodeIdAttribute == null) {
		    return null;
		}
		String str = nodeIdAttribute.getNodeValue();
		try {
			int nodeId = Integer.parseInt(str);
			return elementMap.get(nodeId);
		} catch (Exception e) {
			return null;
		}
	}
	

	/**
	 * Maps the tagged parent back to its original element and then searches both subtrees together
	 * for the given copy element.
	 */
	private Node findNodeInOriginalTree(Element element, Element parentElementWithNodeId) {
		Element originalParentElementWithNodeId = getElementByNodeId(parentElementWithNodeId);
		if (originalParentElementWithNodeId == null) {
			return null;
		}

		Node node = findOriginalNode(originalParentElementWithNodeId, parentElementWithNodeId, element);
		return node;
	}

	/**
	 * Writes each node's name and value to standard output, then its attributes indented with a
	 * tab, then its children recursively. Any Throwable silently ends printing of that subtree.
	 */
	public static void printTree(Node doc) {
		if (doc == null)
			return;
		try {
			System.out.println(doc.getNodeName() + "  " + doc.getNodeValue());

			NamedNodeMap cl = doc.getAttributes();

			for (int i = 0; i < cl.getLength(); i++) {
				Node node = cl.item(i);
				System.out.println("\t" + node.getNodeName() + " ->" + node.getNodeValue());
			}
			NodeList nl = doc.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				printTree(node);
			}
		} catch (Throwable e) {

		}
	}

	/**
	 * Walks the copy and original subtrees in step and returns the original node at the position
	 * where copyElement is elementToFind, compared by identity. The n-th element child of one tree
	 * is paired with the n-th element child of the other.
	 */
	private Node findOriginalNode(Element originalElement, Element copyElement, Element elementToFind) {

		if (copyElement == elementToFind) {
			return originalElement;
		}

		NodeList originalNodeList = originalElement.getChildNodes();
		NodeList copyNodeList = copyElement.getChildNodes();
		int j = -1;
		for (int i = 0; i < originalNodeList.getLength(); i++) {
			Node originalNode = originalNodeList.item(i);
			if (originalNode.getNodeType() == Node.ELEMENT_NODE) {
				Node copyNode = null;
				// j steps past the previously paired copy child, and the inner loop skips
				// non-element nodes. Example: copy children [text, A, comment, B] pair original A
				// with index 1 and original B with index 3.
				j++;
				for (; j < copyNodeList.getLength(); j++) {
					Node _copyNode = copyNodeList.item(j);
					if (_copyNode.getNodeType() == Node.ELEMENT_NODE) {
						copyNode = _copyNode;
						break;
					}
				}

				if (copyNode != null) {
					Node _node = findOriginalNode((Element) originalNode, (Element) copyNode, elementToFind);
					if (_node != null) {
						return _node;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Attribute lookup; a null or missing attribute name yields the element itself.
	 */
	public Node resolveNode(de.dorrevia.moms.configuration.model.Node node, String attributeName) {
		return resolveNode(node, attributeName, SubElementType.ATTRIBUT, null);
	}

	/**
	 * Returns the original element for the model node, or null when the node is null or its id is
	 * not mapped.
	 */
	public Node resolveNode(de.dorrevia.moms.configuration.model.Node node) {
		return this.resolveNode(node, null);
	}

	/**
	 * The cast holds because child-element lookup returns only elements taken from elementMap or
	 * their children.
	 */
	public Element resolveNode(de.dorrevia.moms.configuration.model.Node node, String subElementNodeName,
			String subElementTextContent) {
		return (Element) this.resolveNode(node, subElementNodeName, SubElementType.ELEMENT, subElementTextContent);
	}

	/**
	 * Finds the first child element whose prefix-stripped name matches and resolves the attribute
	 * on it. With no match, or a null name, it returns the mapped element itself.
	 */
	public Node resolveSubNodeAttribute(de.dorrevia.moms.configuration.model.Node node, String subElementNodeName,
			String subElementAttributeName) {
		if (node == null) {
			return null;
		}

		Node _node = elementMap.get(node.getId());
		if (_node == null) {
			return null;
		}

		if (subElementNodeName != null && _node.getChildNodes() != null) {
			for (int i = 0; i < _node.getChildNodes().getLength(); i++) {
				Node childNode = _node.getChildNodes().item(i);
				String childNodeName = getElementNameWithoutNamespacePrefix(childNode.getNodeName());
				if (childNode.getNodeType() == Node.ELEMENT_NODE && childNodeName != null
						&& childNodeName.equals(subElementNodeName)) {
					return resolveNodeAttribute(childNode, subElementAttributeName);
				}
			}
			return _node;
		} else {
			return _node;
		}
	}

	/**
	 * Follows a path of child names down from the mapped element and resolves the attribute on the
	 * element matched by the last name. Example: names A, B and attribute x give B's x, or B if it
	 * has no x.
	 */
	public Node resolveSubNodeAttribute(de.dorrevia.moms.configuration.model.Node node,
			List<String> subElementNodeNames, String subElementAttributeName) {
		if (node == null) {
			return null;
		}

		Node _node = elementMap.get(node.getId());
		if (_node == null) {
			return null;
		}

		if (subElementNodeNames != null && subElementNodeNames.size() != 0) {
			for (int j = 0; j < subElementNodeNames.size(); j++) {
				String subElementNodeName = subElementNodeNames.get(j);
				for (int i = 0; i < _node.getChildNodes().getLength(); i++) {
					Node childNode = _node.getChildNodes().item(i);
					String childNodeName = getElementNameWithoutNamespacePrefix(childNode.getNodeName());
					if (childNode.getNodeType() == Node.ELEMENT_NODE && childNodeName != null
							&& childNodeName.equals(subElementNodeName)) {
						if (j == subElementNodeNames.size() - 1) {
							return resolveNodeAttribute(childNode, subElementAttributeName);
						} else {
							// If a name does not match, the search for the next name stays under
							// the same node. The deepest node reached is returned when the last
							// name never matches.
							_node = childNode;
							break;
						}
					}
				}
			}
			return _node;
		} else {
			return _node;
		}
	}

	public Node resolveElement(Element element, String attributeName) {
		return resolveElement(element, attributeName, SubElementType.ATTRIBUT, null, null);
	}

	public Element resolveElement(Element element, String subElementNodeName, String subElementTextContent) {
		return (Element) this.resolveElement(element, subElementNodeName, SubElementType.ELEMENT,
				subElementTextContent, null);
	}

	public Node resolveElement(Element element, String attributeName,
			Element parentElementWithNodeId) {
		return resolveElement(element, attributeName, SubElementType.ATTRIBUT, null, parentElementWithNodeId);
	}

	public Element resolveElement(Element element, String subElementNodeName,
			String subElementTextContent, Element parentElementWithNodeId) {
		return (Element) this.resolveElement(element, subElementNodeName, SubElementType.ELEMENT,
				subElementTextContent, parentElementWithNodeId);
	}

	/**
	 * Attribute names are matched exactly, prefix included. A null name or a missing attribute
	 * returns the node itself rather than null.
	 */
	private static Node resolveNodeAttribute(Node _node, String attributeName) {
		if (attributeName == null) {
			return _node;
		}

		Node attributeNode = _node.getAttributes().getNamedItem(attributeName);
		if (attributeNode != null) {
			return attributeNode;
		}
		return _node;
	}

	/**
	 * Returns the first child element whose prefix-stripped name equals the given name. If text
	 * content is given, the child's text must also match. With no match, the parent element is
	 * returned.
	 */
	private static Element resolveSubElementNode(Node _node, String subElementNodeName,
			String subElementTextContent) {
		if (subElementNodeName != null && _node.getChildNodes() != null) {
			for (int i = 0; i < _node.getChildNodes().getLength(); i++) {
				Node childNode = _node.getChildNodes().item(i);
				String childNodeName = getElementNameWithoutNamespacePrefix(childNode.getNodeName());
				if (childNode.getNodeType() == Node.ELEMENT_NODE && childNodeName != null
						&& childNodeName.equals(subElementNodeName)) {
					if (subElementTextContent == null) {
						return (Element) childNode;
					} else if (subElementTextContent.equals(getTextContent(childNode))) {
						return (Element) childNode;
					}
				}
			}
			return (Element) _node;
		} else {
			return (Element) _node;
		}

	}

	/**
	 * Returns the empty string for a node without children. Otherwise it returns the value of the
	 * first text child only: for an element holding a comment followed by abc, it returns abc. It
	 * returns null when there are children but none is text.
	 */
	private static String getTextContent(Node node) {
		if (node.getChildNodes().getLength() == 0) {
			return "";
		}

		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node childNode = node.getChildNodes().item(i);
			if (childNode.getNodeType() == Node.TEXT_NODE) {
				return childNode.getNodeValue();
			}
		}
		return null;
	}

}
