package de.dorrevia.tools.xml.model.modelquery;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.util.CollectionUtils;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.util.xml.FormatProcessorXML;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorPageSettings;
import de.dorrevia.tools.xml.model.IElementDeclaration;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.PrefferredTextDataType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.wst.sse.core.internal.format.IStructuredFormatProcessor;
import org.eclipse.wst.sse.core.internal.provisional.INodeNotifier;
import org.eclipse.wst.xml.core.internal.contentmodel.CMAttributeDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQueryAction;
import org.eclipse.wst.xml.core.internal.contentmodel.util.DOMContentBuilder;
import org.eclipse.wst.xml.core.internal.contentmodel.util.DOMContentBuilderImpl;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDElementDeclaration;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Utility methods to get instances based on the model query for xml schemas.
 * 
 * @see ModelQuery
 */
public class XMLSchemaQueryUtil {

	/**
	 * The name of the element carrying the additional gui info within
	 * application information of xsd annotations.
	 */
	public static final String GUI_ELEMENT_NAME = "gui-info";

	/**
	 * The document manager to be used to create document stuff.
	 */
	static public class DocumentManager {

		/**
		 * Insert the specified node with the given index into the parent node.
		 */
		public Node insert(Node parent, CMNode cmnode, int index) {
			// check and maybe create whitespace text node before inserting a
			// new node at end of parent without any existing whitespace text node
			// we have to make sure this is suitably formatted
			Document document = (parent.getNodeType() == Node.DOCUMENT_NODE) ? (Document) parent : parent.getOwnerDocument();

			int nodeType = cmnode.getNodeType();
			if (nodeType != Node.ATTRIBUTE_NODE) {
				// When the parent has no children yet, a copy of the parent's preceding whitespace
				// is put inside it. New content then starts on an indented line instead of
				// directly after the start tag.
				Node firstChild = parent.getFirstChild();
				Node previousSibling = parent.getPreviousSibling();
				// check if text node is a previous sibling of parent
				if (firstChild == null && previousSibling != null) {
					short spsNodeType = previousSibling.getNodeType();
					if (spsNodeType == Node.TEXT_NODE) {
						// add a text node to the parent
						String nodeText = previousSibling.getNodeValue();
						Text newTextNode = document.createTextNode(nodeText);
						parent.appendChild(newTextNode);
					}
				}
			}

			DOMContentBuilder builder = createDOMContentBuilder(document);
			builder.build(parent, cmnode);
			// get the first node in result list
			List result = builder.getResult();
			insertNodesAtIndex(parent, result, index);
			// The builder must have produced at least one node, or get(0) throws.
			Node node = (Node) result.get(0);

			// check to append a new empty text node to this node
			if (cmnode instanceof CMElementDeclaration) {
				CMElementDeclaration cme = (CMElementDeclaration) cmnode;
				boolean appendText = ContentModelUtils.isTextAllowed(cme);
				if (appendText) {
					// The empty text node gives elements that allow text an editable text child
					// from the start.
					Node textNode = document.createTextNode("");
					node.appendChild(textNode);
				}
			}

			return node;
		}

		/**
		 * Insert the result nodes between preceeding and trailing whitespace
		 * nodes at the specified index.
		 */
		public void insertNodesAtIndex(Node parent, List list, int index) {
			insertNodesAtIndex(parent, list, index, true);
		}

		/**
		 * Insert the specified nodes in parent at indicated index. If format is
		 * true then formatting is performed
		 */
		public void insertNodesAtIndex(Node parent, List list, int index, boolean format) {
			NodeList children = parent.getChildNodes();
			if (index == -1) {
				index = children.getLength();
			}
			// An index at or past the end leaves refChild null, so insertBefore appends. An index
			// of -1 is first turned into the child count, which puts new nodes at the end.
			Node refChild = (index < children.getLength()) ? children.item(index) : null;
			int prevIndex = index - 1;
			Node preNode = (prevIndex < children.getLength()) ? children.item(prevIndex) : null;
			// check if the previous node is a whitespace node before
			// we put new content
			if (isWhitespaceTextNode(preNode)) {
				refChild = preNode;
			}

			Iterator i = list.iterator();
			while (i.hasNext()) {
				Node node = (Node) i.next();
				if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
					// Attribute results are set on the parent, so the parent must be an Element
					// here or the cast fails.
					Element e = (Element) parent;
					e.setAttributeNode((Attr) node);
				}
				else {
					parent.insertBefore(node, refChild);
				}
			}
			// Once an element has been seen, formatDeep stays true for every later node in the
			// list.
			boolean formatDeep = false;
			Iterator ite = list.iterator();
			while (ite.hasNext()) {
				Node node = (Node) ite.next();
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					formatDeep = true;
				}
				if (format) {
					reformat(node, formatDeep);
				}
			}
		}

		/**
		 * Reformat the new node. TODO make this respect deep property
		 */
		public void reformat(Node newElement, boolean deep) {
			// A new format processor is created for each call.
			IStructuredFormatProcessor fp = new FormatProcessorXML();
			fp.formatNode(newElement);
		}

	}

	/**
	 * Create a model query for the file represented by the specified DOM
	 * document.
	 * 
	 * @param aDocument
	 *          the DOM document which should be based on the file for which the
	 *          model query should be created
	 * @return the newly created model query.
	 */
	public static IXMLSchemaQuery createXMLSchemaQuery(Document aDocument) {
		XMLSchemaQuery xmlSchemaQuery = new XMLSchemaQuery(aDocument);
		return xmlSchemaQuery;
	}

	/**
	 * Get the model query for the document referenced by the specified node.
	 * 
	 * @see #getXMLSchemaQuery(Document)
	 * @param node
	 *          the node whose document is the basis for the model query
	 * @return the model query of the document
	 */
	public static IXMLSchemaQuery getXMLSchemaQuery(Node node) {
		Document document = DOMUtils.getDocument(node);
		IXMLSchemaQuery modelQuery = getXMLSchemaQuery(document);
		return modelQuery;
	}

	/**
	 * Answer the declaration of the specified node.
	 * 
	 * @param node
	 *          the node whose declaration is returned
	 * @return the declaration or null if no declaration exists (e.g. document
	 *         nodes)
	 */
	public static INodeDeclaration getNodeDeclaration(Node node) {
		if (node == null) {
			return null;
		}
		IXMLSchemaQuery modelQuery = getXMLSchemaQuery(node);
		INodeDeclaration aDeclaration = modelQuery.getNodeDeclaration(node);
		return aDeclaration;
	}

	/**
	 * Get the schema query whose document matches the specified document.
	 * 
	 * @param document
	 *          the document to which returned model query should match
	 * @return the model query or null if the document has no model query adapter
	 */
	public static IXMLSchemaQuery getXMLSchemaQuery(Document document) {
		IModelQueryAdapter mqa = getModelQueryAdapter(document);
		return mqa != null ? mqa.getModelQuery() : null;
	}

	/**
	 * Get the model query adapter of the specified document.
	 * 
	 * @param document
	 *          the document we want to get the model query from
	 * @return the model query adapter of the document
	 */
	public static IModelQueryAdapter getModelQueryAdapter(Document document) {
		// An adapter stored as user data takes precedence over the notifier adapter. The result is
		// null if neither exists.
		Object mqaObj = document.getUserData("ModelQueryAdapter");
		IModelQueryAdapter mqa = null;

		// prefer the adapter stored as user data, else ask the node notifier
		if (mqaObj != null) {
			mqa = (IModelQueryAdapter) mqaObj;
		}
		else if (document instanceof INodeNotifier) {
			INodeNotifier nn = (INodeNotifier) document;
			mqa = (IModelQueryAdapter) nn.getAdapterFor(IModelQueryAdapter.class);
		}
		return mqa;
	}

	/**
	 * Answer the index of this element among all its sibling nodes.
	 * 
	 * @param element
	 *          the element from which the index is evaluated
	 * @return the index value
	 */
	public static int getElementIndex(Element element) {
		Node node = element;
		int index = 0;
		// Every preceding node counts, including text and comments, so this is the child-node
		// index, consistent with the two-argument overload.
		while ((node = node.getPreviousSibling()) != null) {
			++index;
		}
		return index;
	}

	/**
	 * Answer the index of nested element in parent. This method is the same as
	 * {@link #getElementIndex(Element)} but uses different approach to find the
	 * index.
	 * 
	 * @param parent
	 *          the parent of element to find the index in
	 * @param element
	 *          the child of parent
	 * @return the index of element in parent - -1 if element is not a child of
	 *         parent.
	 */
	public static int getElementIndex(Element parent, Element element) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node childNode = children.item(i);
			// The result is -1 when element is not a direct child of parent.
			if (childNode.equals(element)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Create a new node below the specified parent element.
	 * 
	 * @param parentElement
	 *          the parent below which the new node is created
	 * @param parentDeclaration
	 *          the declaration of the parent element
	 * @param nodeDeclaration
	 *          the declaration of the node to create
	 */
	public static Node createNewNode(Element parentElement, IElementDeclaration parentDeclaration, INodeDeclaration nodeDeclaration) {
		CMNode parentCMNode = parentDeclaration.getCMNode();
		CMElementDeclaration cmParentElement = (CMElementDeclaration) parentCMNode;
		CMNode cmnode = nodeDeclaration.getCMNode();
		Node createdNode = createNewNode(parentElement, cmParentElement, cmnode);
		PrefferredTextDataType prefferedTextDataType = nodeDeclaration.getGuiInfo().getPrefferedTextDataType();
		// createdNode must not be null, and the declaration must supply GUI info. Only element
		// nodes preferring CDATA get CDATA content.
		if (createdNode.getNodeType() == Node.ELEMENT_NODE && PrefferredTextDataType.CDATA == prefferedTextDataType) {
			DOMUtils.createElementCDATAContent((Element) createdNode);
		}
		return createdNode;
	}

	/**
	 * Create a new node below the specified parent.
	 * 
	 * @param parentElement
	 *          the parent below which the new node is created
	 * @param parentElementDeclaration
	 *          the declaration of the parent element
	 * @param cmNode
	 *          the node to create
	 */
	public static Node createNewNode(Element parentElement, CMElementDeclaration parentElementDeclaration, CMNode cmNode) {
		int nodeType = cmNode.getNodeType();

		Node newNode = null;
		switch (nodeType) {
			case CMNode.ATTRIBUTE_DECLARATION: {
				CMAttributeDeclaration cmattr = (CMAttributeDeclaration) cmNode;
				Attr newAttr = createNewAttribute(parentElement, parentElementDeclaration, cmattr);
				newNode = newAttr;
				break;
			}
			case CMNode.ELEMENT_DECLARATION: {
				// try several strategies in turn until one creates the node
				newNode = createNewNode3(parentElement, parentElementDeclaration, cmNode);

				if (newNode == null) {
					newNode = createNewNode4(parentElement, parentElementDeclaration, cmNode);
				}
				if (newNode == null) {
					newNode = createNewNode1(parentElement, parentElementDeclaration, cmNode);
				}
				break;
			}
		}
		// Node types other than attributes and elements yield null.
		return newNode;
	}

	private static Node createNewNode1(Element parentElement, CMElementDeclaration parentElementDeclaration,
			CMNode cmNode) {
		Node newNode;
		// append first occurence of elementDeclaration as node after the last node
		// in parent.
		String nodeName = cmNode.getNodeName();
		Document document = parentElement.getOwnerDocument();
		int nodeType = cmNode.getNodeType();
		switch (nodeType) {
			case CMNode.ATTRIBUTE_DECLARATION: {
				Attr newAttr = document.createAttribute(nodeName);
				parentElement.setAttributeNode(newAttr);
				newNode = newAttr;
				break;
			}
			case CMNode.ELEMENT_DECLARATION: {
				newNode = DOMUtils.createElementWithoutAppend(parentElement, nodeName);
				Node firstChild = parentElement.getFirstChild();
				Node lastChild = parentElement.getLastChild();
				if (firstChild == null) {
					// parent element is still empty - check, if previous sibling is
					// whitespace
					Node previousSibling = parentElement.getPreviousSibling();
					// If the parent is empty and its preceding sibling is text, that text is the
					// parent's own indentation. The new child gets it plus four spaces before it,
					// and the plain indentation after it as the closing line break. For "\n  "
					// this gives "\n      ", new node, "\n  ".
					short sNodeType = (previousSibling == null) ? -1 : previousSibling.getNodeType();
					if (sNodeType == Node.TEXT_NODE) {
						// append a copy of the last text node to the element before
						// appending the new node
						Text newB = createTextNode((Text) previousSibling, "    "); //$NON-NLS-1$
						Text newL = createTextNode((Text) previousSibling, ""); //$NON-NLS-1$
						parentElement.appendChild(newB);
						parentElement.appendChild(newNode);
						parentElement.appendChild(newL);
					}
					else {
						parentElement.appendChild(newNode);
					}
				}
				else {
					// parent element is not empty - insert the new node as last element
					// but keep the trailing whitespace
					short fNodeType = firstChild.getNodeType();
					short lNodeType = lastChild.getNodeType();
					// If the parent starts with text, the trailing text node is detached and
					// re-added last. The new node then goes after a copy of the leading whitespace
					// but before the closing whitespace. When the only child is one text node,
					// first and last are the same node and this still works.
					if (fNodeType == Node.TEXT_NODE) {
						// append a copy of the last text node to the element before
						// appending the new node
						Text newB = createTextNode((Text) firstChild, ""); //$NON-NLS-1$
						if (lNodeType == Node.TEXT_NODE) {
							parentElement.removeChild(lastChild);
						}
						parentElement.appendChild(newB);
						parentElement.appendChild(newNode);
						if (lNodeType == Node.TEXT_NODE) {
							parentElement.appendChild(lastChild);
						}
					}
					else {
						parentElement.appendChild(newNode);
					}
				}
				break;
			}
			default:
				// Declarations that are neither attributes nor elements create nothing.
				return null;
		}
		if (newNode != null) {
			INodeGuiInfo guiInfo = getGUIInfo(newNode);
			if (guiInfo != null) {
				String initialValue = guiInfo.getInitialValue();
				// The initial value is applied only when it holds non-whitespace text. Otherwise
				// the node keeps its default content.
				if (initialValue != null && !StringUtilities.isEmptyWithIgnoreWhiteSpace(initialValue)) {
					DOMUtils.setNodeValue(newNode, initialValue);
				}
			}
		}

		return newNode;
	}

	private static Node createNewNode2(Element parentElement, CMElementDeclaration parentElementDeclaration,
			CMNode cmNode) {

		DocumentManager documentManager = new DocumentManager();
		Node insert = documentManager.insert(parentElement, cmNode, -1);
		return insert;
	}

	private static Node createNewNode3(Element parentElement, CMElementDeclaration parentElementDeclaration,
			CMNode cmNode) {
		// The document must carry a model query adapter, because the query is dereferenced without
		// a null check.
		IXMLSchemaQuery xmlSchemaQuery = getXMLSchemaQuery(parentElement);
		ModelQuery modelQuery = xmlSchemaQuery.getModelQuery();
		Node newNode = null;
		// search using XMLSchemaModelQuery
		int includeOptions = 0;
		int nodeType = cmNode.getNodeType();
		switch (nodeType) {
			case CMNode.ATTRIBUTE_DECLARATION:
				includeOptions |= ModelQuery.INCLUDE_ATTRIBUTES;
				break;
			case CMNode.ELEMENT_DECLARATION:
				// include child nodes
				includeOptions |= 2;
				break;
		}
		int indexToInsert = -1;
		int validityChecking = ModelQuery.VALIDITY_STRICT;
		List<ModelQueryAction> modelQueryActionList = new ArrayList<ModelQueryAction>();
		modelQuery.getInsertActions(parentElement, parentElementDeclaration, indexToInsert, includeOptions,
				validityChecking, modelQueryActionList);
		int sizei = modelQueryActionList.size();
		for (int i = 0; i < sizei; i++) {
			ModelQueryAction action = modelQueryActionList.get(i);
			Node parent = action.getParent();
			CMNode actionCMNode = action.getCMNode();
			int index = action.getStartIndex();
			// Actions are matched to the requested declaration by identity, and the first match
			// wins. The result is null when the model query offers no action for cmNode.
			if (actionCMNode == cmNode) {
				newNode = ContentModelUtils.insert(parent, actionCMNode, index);
				break;
			}
		}
		return newNode;

	}

	private static Node createNewNode4(Element parentElement, CMElementDeclaration parentElementDeclaration,
			CMNode cmNode) {
		List<CMElementDeclaration> childrenOfElement = ContentModelUtils.getChildrenOfElement(parentElementDeclaration);
		int index = getIndex(childrenOfElement, cmNode);
		// This inserts cmNode before the first existing child element whose declaration comes
		// later in the parent's declared child order. For declared order a,b,c and children
		// [ws,a,ws,c], inserting b goes before c at child index 3. The index counts all child
		// nodes, including text.
		if (index >= 0) {
			NodeList childNodes = parentElement.getChildNodes();
			Node[] childElements = DOMUtils.toNodes(childNodes);
			for (int i = 0; i < childElements.length; i++) {
				Node node = childElements[i];
				if (node instanceof Element) {
					Element element = (Element) node;
					INodeDeclaration nodeDeclaration = getNodeDeclaration(element);
					if (nodeDeclaration != null) {
						CMNode nodeDeclarationCMNode = nodeDeclaration.getCMNode();
						int indexChild = getIndex(childrenOfElement, nodeDeclarationCMNode);
						// Children whose declaration is not in the list get -1 and are never
						// chosen as the insertion point.
						if (index < indexChild) {
							Node newNode = ContentModelUtils.insert(parentElement, cmNode, i);
							return newNode;
						}
					}
				}
			}
			// The result is null if cmNode is not a declared child or no later sibling exists, and
			// the caller then falls back to appending.
			return null;

		}
		else {
			return null;
		}
	}

	private static Attr createNewAttribute(Element parentElement, CMElementDeclaration parentElementDeclaration,
			CMAttributeDeclaration cmNode) {
		// An attribute with the same node name is reused, so the attribute is never duplicated.
		// Otherwise an empty one is created and attached.
		String nodeName = cmNode.getNodeName();
		Attr attributeNode = null;
		NamedNodeMap attributes = parentElement.getAttributes();
		int sizei = attributes.getLength();
		for (int i = 0; i < sizei; i++) {
			Attr attr = (Attr) attributes.item(i);
			String attrName = attr.getNodeName();
			if (attrName.equals(nodeName)) {
				attributeNode = attr;
				break;
			}
		}
		if (attributeNode == null) {
			Document ownerDocument = parentElement.getOwnerDocument();
			attributeNode = ownerDocument.createAttribute(nodeName);
			parentElement.setAttributeNode(attributeNode);
		}
		return attributeNode;
	}

	private static int getIndex(List<CMElementDeclaration> childrenOfElement, CMNode cmNode) {
		// cmNode must be an element declaration, or the cast fails. Its XSD declaration must also
		// resolve, because the result is dereferenced directly.
		XSDElementDeclaration xmlElementDeclaration = ContentModelUtils
				.resolveElementDeclaration((CMElementDeclaration) cmNode);
		xmlElementDeclaration = xmlElementDeclaration.getResolvedElementDeclaration();
		int index = -1;
		int sizei = childrenOfElement.size();
		for (int i = 0; i < sizei; i++) {
			CMElementDeclaration elementDeclaration = childrenOfElement.get(i);
			XSDElementDeclaration xmlElementDeclarationChild = ContentModelUtils
					.resolveElementDeclaration(elementDeclaration);
			xmlElementDeclarationChild = xmlElementDeclarationChild.getResolvedElementDeclaration();
			// Declarations are compared by identity after resolving references. An element
			// reference and the global declaration it points to therefore count as the same child.
			if (xmlElementDeclaration == xmlElementDeclarationChild) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Create a text node with the same value of aTextNode with additional text
	 * aAddText.
	 * 
	 * @param aTextNode
	 *          the text node from which the new text node should be created
	 * @param aAddText
	 *          the text added to the value of aTextNode
	 * @return the new text node
	 */
	private static Text createTextNode(Text aTextNode, String aAddText) {
		Document ownerDocument = aTextNode.getOwnerDocument();
		String nodeValue = aTextNode.getNodeValue();
		// For a node value of "\n  " and added text "    ", the new node holds "\n      ".
		nodeValue += aAddText;
		Text createTextNode = ownerDocument.createTextNode(nodeValue);
		return createTextNode;
	}

	/**
	 * Ask if a node of cmNode can be inserted as last child to parent.
	 * 
	 * @param parent
	 *          the parent element where the new node is added
	 * @param cmNode
	 *          the element declaration of the added node
	 */
	public static boolean canInsert(Element parent, CMNode cmNode) {
		// Passing the child count asks whether the node may be appended as the last child.
		int length = parent.getChildNodes().getLength();
		return canInsert(parent, cmNode, length);
	}
	
	/**
	 * @see #canInsert(Element, CMNode)
	 */
	public static boolean canInsert(Element parent, CMNode cmNode, int index) {
		IXMLSchemaQuery schemaQuery = getXMLSchemaQuery(parent);
		ModelQuery modelQuery = schemaQuery.getModelQuery();
		boolean canInsert = modelQuery.canInsert(parent, cmNode, index, ModelQuery.VALIDITY_STRICT);
		return canInsert;
	}

	/**
	 * Indicate that node is a text node that contains only whitespace.
	 * 
	 * @param node
	 *          the node that may be a text node with only whitespace.
	 * @return true if node is a text node containing only whitespace
	 */
	private static boolean isWhitespaceTextNode(Node node) {
		if (node != null && node.getNodeType() == Node.TEXT_NODE) {
			String nodeValue = node.getNodeValue();
			// An empty text value also counts as whitespace.
			if (nodeValue.trim().length() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get a DOM content builder.
	 * 
	 * @param document
	 *          the document for which the DOM content builder is used
	 * @return the DOM content builder
	 */
	public static DOMContentBuilder createDOMContentBuilder(Document document) {
		DOMContentBuilderImpl builder = new DOMContentBuilderImpl(document);
		return builder;
	}

	public static INodeEditorPageSettings getAvailableContentsForElement(Element element) {
		IXMLSchemaQuery schemaQuery = getXMLSchemaQuery(element);
		return getAvailableContentsForElement(schemaQuery, element);
	}

	private static INodeEditorPageSettings getAvailableContentsForElement(IXMLSchemaQuery schemaQuery,
			Element element) {
		INodeEditorPageSettings availableContentsForElement = schemaQuery.getAvailableContentsForElement(element);
		return availableContentsForElement;
	}

	/**
	 * Resolve the gui element of the specified declaration.
	 * 
	 * @param aNodeDeclaration
	 *          the declaration whose gui element should be resolved
	 * @return the resolved gui element or null if no gui element was found
	 */
	public static Element resolveGuiElement(INodeDeclaration aNodeDeclaration) {
		XSDAnnotation annotation = aNodeDeclaration.getXSDAnnotation();
		return resolveGuiElement(annotation);
	}

	/**
	 * Resolve the gui element of the specified Annotation.
	 * 
	 * @param aXsdAnnotation
	 *          the annotation whose gui element should be resolved
	 * @return the resolved gui element or null if no gui element was found
	 */
	public static Element resolveGuiElement(XSDAnnotation aXsdAnnotation) {
		if (aXsdAnnotation == null) {
			return null;
		}
		EList<Element> applicationInformationElementList = aXsdAnnotation.getApplicationInformation();
		if (applicationInformationElementList.isEmpty()) {
			return null;
		}
		// Only the first appinfo element is searched. gui-info is matched by local name, so any
		// namespace prefix is accepted.
		Element applicationInformationElement = CollectionUtils.getFirst(applicationInformationElementList);
		Element guiElement = DOMUtils.findElementByLocalName(applicationInformationElement, GUI_ELEMENT_NAME);
		return guiElement;
	}

	/**
	 * Get the gui information for the specified node.
	 * 
	 * @param node
	 *          the node whose gui information should be queried
	 * @return the gui information or null if no gui info can be found
	 */
	public static INodeGuiInfo getGUIInfo(Node node) {
		INodeDeclaration nodeDeclaration = getNodeDeclaration(node);
		if (nodeDeclaration == null) {
			return null;
		}
		INodeGuiInfo guiInfo = nodeDeclaration.getGuiInfo();
		return guiInfo;
	}

	/**
	 * Resolve the parent element to be shown for the specified node.
	 * <ul>
	 * <li>If the specified node is not an element then the node itself is
	 * returned.</li>
	 * <li>If no first child element of node exists then the node is returned.</li>
	 * <li>If the first child element has xsd properties for show parent then the
	 * first child element is returned.</li>
	 * <li>Else the node itself is returned.</li>
	 * </ul>
	 * 
	 * @param node
	 *          the node whose parent to be show is resolved
	 * @return the node which parent element must be shown
	 */
	public static Node resolveShowAsParentElement(Node node) {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return node;
		}
		// Only the first child element is checked for show-as-parent.
		Element firstChildElement = DOMUtils.getFirstChildElement(node);
		if (firstChildElement != null) {
			INodeGuiInfo guiInfo = XMLSchemaQueryUtil.getGUIInfo(firstChildElement);
			if (guiInfo != null && guiInfo.isShowAsParent()) {
				return firstChildElement;
			}
		}
		return node;
	}

	/**
	 * Indicates whether the specified node can be removed
	 * 
	 * @param node
	 *          the node to be removed
	 * @return true if it is possible to remove the node
	 */
	public static boolean canRemove(Node node) {
		Node parentNode = node.getParentNode();
		// Detached nodes and the document's root element are never removable.
		if (parentNode == null || parentNode.getNodeType() == Node.DOCUMENT_NODE) {
			return false;
		}
		IXMLSchemaQuery schemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(node);
		INodeGuiInfo nodeGuiInfo = schemaQuery.getNodeGuiInfo(node);
		boolean result = false;
		if (nodeGuiInfo != null) {
			boolean canRemove = nodeGuiInfo.getPropertyBoolean("canRemove");
			if (canRemove) {
				// With minOccursAfterRemove of 2, removal is allowed only when getNodeSiblings
				// returns at least two elements of the same local name.
				int minOccursAfterRemove = nodeGuiInfo.getPropertyInteger("minOccursAfterRemove");
				if (minOccursAfterRemove > 0) {
					String localName = node.getLocalName();
					List<Element> nodeSiblings = DOMUtils.getNodeSiblings(node, localName);
					if (nodeSiblings.size() >= minOccursAfterRemove) {
						result = true;
					}
				}
				else {
					result = true;
				}
			}
		}
		// GUI info can only widen removability. If it does not allow removal, the strict schema
		// check still decides.
		if (!result) {
			ModelQuery modelQuery = schemaQuery.getModelQuery();
			result = modelQuery.canRemove(node, ModelQuery.VALIDITY_STRICT);
		}
		return result;
	}

	/**
	 * Get the flag, whether this node should be shown in a tree representation or
	 * not.
	 */
	public static Boolean isShowInTree(Node node) {
		// The result is null, not false, when the node has no GUI info, so callers can tell
		// "unspecified" apart from an explicit setting.
		Boolean showInTree = null;
		INodeGuiInfo guiInfo = getGUIInfo(node);
		if (guiInfo != null) {
			showInTree = guiInfo.isShowInTree();
		}
		return showInTree;
	}
}
