package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeEditor.SortOrder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Loads and saves the mtext model tree and the query node tree as an XML document.
 * 
 */
public class ModelTreeLoader {

	/**
	 * These strings are the XML attribute names in saved files; changing one makes existing files
	 * load without that attribute.
	 */
	public static final String ATTRIBUTE_ID = "id"; // used in FOLDER and MODEL nodes
	public static final String ATTRIBUTE_NAME = "name"; // used in FOLDER, VIRTUALFOLDER, MODEL and QUERYATOM nodes
	public static final String ATTRIBUTE_DESCRIPTION = "dsc"; // used in FOLDER and QUERYATOM nodes
	public static final String ATTRIBUTE_EMPTY = "empty"; // used in FOLDER nodes
	public static final String ATTRIBUTE_REF = "ref"; // used in FOLDER nodes
	public static final String ATTRIBUTE_SORTORDER = "sortorder"; // used in FOLDER nodes
	public static final String ATTRIBUTE_OPERATOR = "operator"; // used in QUERYATOM nodes
	public static final String ATTRIBUTE_VALUE = "value"; // used in QUERYATOM nodes
	public static final String ATTRIBUTE_INHERIT = "inherit"; // used in QUERY nodes
	public static final String ATTRIBUTE_USERS = "users"; // used in DOCUMENTQUERY nodes

	/**
	 * Load a model tree document from a file.
	 */
	public static ModelTreeNode loadModelTreeDocument(IFile file, IResourceProvider resourceProvider)
			throws CoreException, IOException, SAXException {
		// Refresh first, because reading an out-of-sync workspace file fails with a CoreException.
		boolean synced = file.isSynchronized(IFile.DEPTH_ONE);
		if (!synced) {
			file.refreshLocal(IFile.DEPTH_ZERO, null);
		}
		InputStream contents = file.getContents();
		TreeNode node;
		try {
			node = loadModelTree(contents, resourceProvider);
		} finally {
			// The stream is closed even when parsing throws.
			contents.close();
		}

		// The result is always a document node named after the file; if parsing failed it has no
		// child.
		return wrapModelTree(node, file.getName(), null, null);
	}

	public static ModelTreeNode loadModelTreeDocument(String path, IResourceProvider resourceProvider)
			throws ProviderException, IOException {
		DocumentName documentName = DocumentName.fromPath(path);
		// If the provider returns null, the result is an empty document node named by the path.
		IResource loadResource = resourceProvider.loadResource(null, documentName, ResourceType.MODEL_SEARCH_TREE);
		TreeNode node = null;
		if (loadResource != null) {
			Source source = loadResource.getSource();
			node = loadModelTree(source, resourceProvider);
		}

		return wrapModelTree(node, path, null, null);
	}

	/**
	 * By default, a document search query made of one empty AND-query.
	 */
	public static ModelTreeNode createEmptyModelListDocument() {

		ModelTreeQueryRootNode node = new ModelTreeQueryRootNode(NodeType.query, null, null);
		node.appendChild(new ModelTreeNode(NodeType.queryAnd, null, null, null));
		return wrapModelTree(node, null, null, null);
	}

	/**
	 * By default, a document right query made from one empty AND-query.
	 */
	public static ModelTreeNode createEmptyDocumentQueryDocument() {

		DocumentTreeNode node = new DocumentTreeNode(null, null);
		node.appendChild(new ModelTreeNode(NodeType.queryAnd, null, null, null));
		return wrapModelTree(node, null, null, null);
	}

	/**
	 * Wraps a node into a document node.
	 */
	private static ModelTreeNode wrapModelTree(TreeNode node, String name, String description, String id) {

		ModelTreeNode resultDocument = new ModelTreeNode(NodeType.document, name, description, id);
		if (node != null) {
			resultDocument.appendChild(node);
		}
		return resultDocument;
	}

	/**
	 * Unwraps a document node into the enclosed node.
	 */
	private static TreeNode unwrapModelTree(TreeNode node) {

		// Only the first child of a document node is kept, so further children are never saved.
		if (node.getType() == NodeType.document) {
			return node.getFirstChild();
		}
		return node;
	}

	/**
	 * Load a model tree document from an input stream.
	 */
	private static TreeNode loadModelTree(InputStream inputStream, IResourceProvider resourceProvider)
			throws IOException, SAXException {
		// Runtime parse errors are reported and turned into a null tree, while a SAXException
		// still propagates to the caller.
		Document doc;
		try {
			doc = DOMUtils.loadDocument(inputStream);
		} catch (RuntimeException e) {
			Debug.reportException(e.getMessage(), e);
			return null;
		}
		return loadModelTree(doc, resourceProvider);
	}

	private static TreeNode loadModelTree(Source source, IResourceProvider resourceProvider)
			throws IOException, ProviderException {
		// Unlike the stream variant, every parse failure here becomes a ProviderException.
		Document doc;
		try {
			doc = DOMUtils.loadDocument(source);
		} catch (RuntimeException e) {
			Debug.reportException(e.getMessage(), e);
			throw new ProviderException(e);
		} catch (SAXException e) {
			throw new ProviderException(e);
		}
		return loadModelTree(doc, resourceProvider);
	}

	private static TreeNode loadModelTree(Document doc, IResourceProvider resourceProvider) throws IOException {
		Element documentElement = doc.getDocumentElement();
		TreeNode result = loadModelTree(documentElement, resourceProvider);
		return result;
	}

	/**
	 * Converts old query and model node types into new ones (camel case after the "query" or "model" prefix).
	 */
	private static String convertNodeType(String oldTypeName) {

		// Older files use lower-case element names. For example, "queryand" becomes "queryAnd" and
		// "modellist" becomes "modelList". Names that are already camel case, and "query" and
		// "model" themselves, are returned unchanged.
		if (oldTypeName.startsWith("query") && oldTypeName.length() > 5) {
			return "query" + Character.toUpperCase(oldTypeName.charAt(5)) + oldTypeName.substring(6);
		} else if (oldTypeName.startsWith("model") && oldTypeName.length() > 5) {
			return "model" + Character.toUpperCase(oldTypeName.charAt(5)) + oldTypeName.substring(6);
		}
		return oldTypeName;
	}

	/**
	 * Reads model tree from a DOM element.
	 * 
	 * @return new model tree node.
	 * @throws IOException
	 *             in case of any error on loading the node or part of the model tree
	 */
	private static TreeNode loadModelTree(Element element, IResourceProvider resourceProvider) throws IOException {

		TreeNode resultNode = null;
		short nodeType = element.getNodeType();
		String typeName = element.getNodeName();
		String newTypeName = convertNodeType(typeName);
		// An unknown element name throws IllegalArgumentException here, which aborts the whole
		// load.
		NodeType localNodeType = NodeType.valueOf(newTypeName);
		if (nodeType == Node.ELEMENT_NODE) {
			switch (localNodeType) {
				case modelList :
					resultNode = new ModelTreeNode(localNodeType, null, null, null);
					// Only element children are read, so whitespace and comment nodes are skipped.
					// Children whose type yields no node are dropped.
					for (Node childNode = element.getFirstChild(); childNode != null; childNode =
							childNode.getNextSibling()) {
						if (Node.ELEMENT_NODE == childNode.getNodeType()) {

							Element childElement = (Element) childNode;
							TreeNode node = loadModelTree(childElement, resourceProvider);
							if (node != null) {
								resultNode.appendChild(node);
							}
						}
					}
					break;

				case folder :
					String nameStr = element.getAttribute(ATTRIBUTE_NAME);
					String dscStr = element.getAttribute(ATTRIBUTE_DESCRIPTION);
					String idStr = element.getAttribute(ATTRIBUTE_ID);
					String refFileNameStr = element.getAttribute(ATTRIBUTE_REF);
					String sortOrderStr = element.getAttribute(ATTRIBUTE_SORTORDER);
					String emptyStr = element.getAttribute(ATTRIBUTE_EMPTY);

					// A non-empty ref attribute makes a lazy reference node. Its children are not
					// stored in this file, because saving writes only the ref.
					boolean isReference = !StringUtilities.isEmpty(refFileNameStr);
					if (isReference) {
						resultNode = new ModelTreeNodeRefLazy(localNodeType, nameStr, dscStr, idStr, resourceProvider);
						((ModelTreeNodeRefLazy) resultNode).setRefFile(refFileNameStr);
					} else {
						resultNode = new ModelTreeNode(localNodeType, nameStr, dscStr, idStr);
					}

					// An unknown sort order name throws IllegalArgumentException.
					if (!StringUtilities.isEmpty(sortOrderStr)) {
						((ModelTreeNode) resultNode).setSortOrder(SortOrder.valueOf(sortOrderStr));
					}
					// Any value other than "true" (ignoring case) loads as false.
					if (!StringUtilities.isEmpty(emptyStr)) {
						((ModelTreeNode) resultNode).setEmpty(Boolean.valueOf(emptyStr));
					}

					for (Node childNode = element.getFirstChild(); childNode != null; childNode =
							childNode.getNextSibling()) {
						if (Node.ELEMENT_NODE == childNode.getNodeType()) {

							Element childElement = (Element) childNode;
							TreeNode node = loadModelTree(childElement, resourceProvider);
							if (node != null) {
								resultNode.appendChild(node);
							}
						}
					}
					break;

				case query :
					String attr = element.getAttribute(ATTRIBUTE_INHERIT);
					resultNode = new ModelTreeQueryRootNode(localNodeType, null, null);
					// DOM returns an empty string for a missing attribute, so a query without
					// inherit loads with inherit set to false.
					if (attr != null) {
						((ModelTreeQueryRootNode) resultNode).setInherit("true".equals(attr));
					}
					for (Node childNode = element.getFirstChild(); childNode != null; childNode =
							childNode.getNextSibling()) {
						if (Node.ELEMENT_NODE == childNode.getNodeType()) {

							Element childElement = (Element) childNode;
							TreeNode node = loadModelTree(childElement, resourceProvider);
							if (node != null) {
								resultNode.appendChild(node);
							}
						}
					}
					break;

				case queryAnd :
				case queryOr :
					resultNode = new ModelTreeNode(localNodeType, null, null, null);
					for (Node childNode = element.getFirstChild(); childNode != null; childNode =
							childNode.getNextSibling()) {
						if (Node.ELEMENT_NODE == childNode.getNodeType()) {

							Element childElement = (Element) childNode;
							TreeNode node = loadModelTree(childElement, resourceProvider);
							if (node != null) {
								resultNode.appendChild(node);
							}
						}
					}
					break;

				case queryAtom :
					String fieldName = element.getAttribute(ATTRIBUTE_NAME);
					String fieldValue = element.getAttribute(ATTRIBUTE_VALUE);
					String dsc = element.getAttribute(ATTRIBUTE_DESCRIPTION);
					// A missing or unknown operator throws IllegalArgumentException and aborts the
					// load.
					ListFilterComparison op = ListFilterComparison.valueOf(element.getAttribute(ATTRIBUTE_OPERATOR));
					// Atoms are leaves; nested elements are not read.
					resultNode = new ModelTreeQueryNode(fieldName, op, fieldValue, dsc);
					break;

				// Only name and id are read for models; any saved description and child elements
				// are ignored.
				case model :
					String modelName = element.getAttribute(ATTRIBUTE_NAME);
					String modelId = element.getAttribute(ATTRIBUTE_ID);
					resultNode = new ModelTreeNode(localNodeType, modelName, null, modelId);
					break;

				case virtualfolder :
					String folderName = element.getAttribute(ATTRIBUTE_NAME);
					resultNode = new ModelTreeNode(NodeType.virtualfolder, folderName, null, null);
					break;

				case documentQuery :

					String users = element.getAttribute(ATTRIBUTE_USERS);

					resultNode = new DocumentTreeNode(users);

					for (Node childNode = element.getFirstChild(); childNode != null; childNode =
							childNode.getNextSibling()) {
						if (Node.ELEMENT_NODE == childNode.getNodeType()) {

							Element childElement = (Element) childNode;
							TreeNode node = loadModelTree(childElement, resourceProvider);
							if (node != null) {
								resultNode.appendChild(node);
							}
						}
					}
					break;

				// Other types, including document, yield null, and the parent drops them.
				default :
					break;
			}
		}
		return resultNode;
	}

	/**
	 * Saves a documenttree document.
	 * 
	 * @param root
	 *            document tree node
	 * @param file
	 *            file to save the document to
	 */
	public static boolean saveModelTreeDocument(TreeNode root, IFile file) throws IOException, CoreException {

		// No filter is applied: every node type is written.
		return saveModelTreeDocument(root, file, Arrays.asList(NodeType.values()));
	}

	/**
	 * Saves a documenttree document.
	 * 
	 * @param root
	 *            document tree node
	 * @param file
	 *            file to save the document to
	 * @param nodeFilter
	 *            defines which node types are to be written
	 */
	public static boolean saveModelTreeDocument(TreeNode root, IFile file, List<NodeType> nodeFilter)
			throws IOException, CoreException {

		// The tree is serialized into memory first, so a serialization error leaves the existing
		// file untouched.
		ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();

		TreeNode node = unwrapModelTree(root);
		saveModelTreeNode(node, stream, nodeFilter);

		// Refresh so that setContents does not fail on an out-of-sync file.
		boolean synced = file.isSynchronized(IFile.DEPTH_ONE);
		if (!synced) {
			file.refreshLocal(IFile.DEPTH_ZERO, null);
		}

		ByteArrayInputStream inputStream = stream.toInputStream();

		if (file.exists()) {

			// update file content
			file.setContents(inputStream, IFile.KEEP_HISTORY, null);

		} else {

			file.create(inputStream, IFile.KEEP_HISTORY, null);
		}

		// This method always returns true; failures surface as exceptions.
		return true;
	}

	/**
	 * Saves a documenttree document.
	 * 
	 * @param root
	 *            document tree node
	 * @param outputStream
	 *            stream to save the document to
	 */
	public static boolean saveModelTreeDocument(TreeNode root, OutputStream outputStream) throws IOException,
			CoreException {

		TreeNode node = unwrapModelTree(root);
		return saveModelTreeNode(node, outputStream, Arrays.asList(NodeType.values()));
	}

	/**
	 * Saves a model tree into an output stream.
	 * 
	 * @param root
	 *            model tree node
	 * @param outputStream
	 *            stream to save the document to
	 * @throws IOException
	 *             in case of any error on storing the root or part of tree into an output stream.
	 * @throws CoreException
	 *             if this method fails.
	 */
	public static boolean saveModelTreeNode(TreeNode root, OutputStream outputStream, List<NodeType> nodeFilter)
			throws IOException, CoreException {

		// TransformerException and IOException are rethrown as RuntimeException, so callers get an
		// unchecked exception rather than the declared IOException.
		Document document = DOMUtils.createNewDocument();
		try {
			saveModelTreeNode(root, document, nodeFilter);
			DOMUtils.serializeDocument(document, outputStream, null);
			return true;
		} catch (TransformerException e) {
			// wrap me into a runtime exception because we can not work with it.
			throw new RuntimeException(e);
		} catch (IOException e) {
			// wrap me into a runtime exception because we can not work with it.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Saves model tree into an output node (parented by the documentParent node)
	 * 
	 * @param node
	 *            model tree node
	 * @param documentParent
	 *            parents the node
	 * @throws IOException
	 *             in case of any error on storing the root or part of tree into a document.
	 * @throws CoreException
	 *             if this method fails.
	 */
	private static void saveModelTreeNode(TreeNode node, Node documentParent, List<NodeType> nodeFilter)
			throws IOException, CoreException {

		NodeType nodeType = node.getType();
		// A node whose type is not in the filter is skipped together with its whole subtree.
		if (!nodeFilter.contains(nodeType)) {
			return;
		}
		// Elements are named after the enum constant, so saved files use camel-case names that
		// convertNodeType leaves unchanged.
		String elementName = nodeType.name();
		Element element = DOMUtils.createElementWithoutAppend(documentParent, elementName);

		if (node instanceof ModelTreeNode) {

			ModelTreeNode modelTreeNode = (ModelTreeNode) node;

			String name = modelTreeNode.getName();
			String description = modelTreeNode.getDescription();
			String id = modelTreeNode.getId();

			SortOrder sortOrder = modelTreeNode.getSortOrder();
			String sort = sortOrder == null ? null : sortOrder.name();
			// Only a true flag is written. False and null are both omitted, and on load a missing
			// flag leaves the node's empty flag unset.
			String empty = Boolean.TRUE.equals(modelTreeNode.isEmpty()) ? Boolean.TRUE.toString() : null;
			setAttribute(element, ATTRIBUTE_NAME, name);
			setAttribute(element, ATTRIBUTE_DESCRIPTION, description);
			setAttribute(element, ATTRIBUTE_ID, id);
			setAttribute(element, ATTRIBUTE_SORTORDER, sort);
			setAttribute(element, ATTRIBUTE_EMPTY, empty);

		} else if (node instanceof DocumentTreeNode) {
			String rights = ((DocumentTreeNode) node).getChildrenAsString();

			// An empty user list is not written, so it loads back as an empty string.
			if (rights.length() > 0) {

				setAttribute(element, ATTRIBUTE_USERS, rights);
			}

		} else if (node instanceof ModelTreeQueryRootNode) {
			Boolean inherit = ((ModelTreeQueryRootNode) node).getInherit();
			if (inherit != null) {
				setAttribute(element, ATTRIBUTE_INHERIT, inherit.toString());
			}
		} else if (node instanceof ModelTreeQueryNode) {
			setAttribute(element, ATTRIBUTE_NAME, ((ModelTreeQueryNode) node).getName());
			// Every query atom must have an operator; a null operator throws here.
			setAttribute(element, ATTRIBUTE_OPERATOR, ((ModelTreeQueryNode) node).getOperator().name());
			setAttribute(element, ATTRIBUTE_VALUE, ((ModelTreeQueryNode) node).getValue());

			String description = ((ModelTreeQueryNode) node).getDescription();
			if (description != null) {
				setAttribute(element, ATTRIBUTE_DESCRIPTION, description);
			}
		}

		// the attribute REF is only written for reference nodes
		if (!node.isReferenceNode()) {
			// write node and call for children
			documentParent.appendChild(element);
			// Children are written in list order, which is the order they load back in.
			List<TreeNode> children = node.getChildren();
			for (TreeNode child : children) {
				saveModelTreeNode(child, element, nodeFilter);
			}

		} else {
			// node is a reference node: write it with its reference file, but don't process the children

			String refFile = node.getRefFile();

			// Reference nodes keep only the ref; their children are loaded from the referenced
			// file.
			setAttribute(element, ATTRIBUTE_REF, refFile);
			documentParent.appendChild(element);
		}

	}

	/**
	 * Null or empty values remove the attribute, so saved files never contain empty attributes.
	 */
	private static void setAttribute(Element element, String attributeName, String value) {
		if (!StringUtilities.isEmpty(value)) {
			element.setAttribute(attributeName, value);
		} else {
			element.removeAttribute(attributeName);
		}

	}

	/**
	 * Replace orphaned folder names and descriptions by labels with a language key.
	 */
	public static void createInternationalLabels(ModelTreeNode node, ModelTreeNode root) {

		// Children are processed before the node itself, recursing through every ModelTreeNode
		// regardless of its type.
		Iterator<TreeNode> children = node.getChildren().iterator();
		while (children.hasNext()) {
			TreeNode child = (TreeNode) children.next();
			if (child instanceof ModelTreeNode) {
				createInternationalLabels((ModelTreeNode) child, root);
			}

		}
		// Only folders get language keys, although the recursion above passes through all node
		// types.
		if (node.getType() != NodeType.folder) {
			return;
		}
		String desc = node.getDescription();
		String name = node.getName();

		// Text that already carries a resource key is left as it is.
		if (desc != null && !desc.equals("")) {
			String descResKey = CommonPlugin.getResourceKey(desc);
			if (descResKey == null) {
				// The description is labelled before the name. Each label rescans the tree from
				// root, so the name then gets a different key.
				node.setDescription(getLabel(desc, root));
			}
		}

		if (name != null && !name.equals("")) {
			String nameResKey = CommonPlugin.getResourceKey(name);
			if (nameResKey == null) {
				node.setName(getLabel(name, root));
			}
		}

	}

	/**
	 * Return string for node.Description and node.Name.
	 * 
	 * @return string that can be set as node.Description
	 */
	protected static String getLabel(String desc, ModelTreeNode root) {

		String resKey = getFreeResourceKey(root);

		// The result has the form "key;text".
		String label = String.format("%s;%s", resKey, desc);
		return label;
	}

	/**
	 * @return An unused resource key.
	 */
	protected static String getFreeResourceKey(ModelTreeNode modelTreeNode) {

		BitSet labelSet = new BitSet();
		collectResourceKeys(modelTreeNode, labelSet);
		// Key indices start at 1. For example, if keys 1, 2 and 4 are in use this picks 3; with
		// none in use it picks 1.
		int index = labelSet.nextClearBit(1);
		return CommonPlugin.formatResourceKey(index);
	}

	/**
	 * @param collectedKeys
	 *            collect resource key indices over a whole model tree
	 */
	protected static void collectResourceKeys(ModelTreeNode node, BitSet collectedKeys) {
		Iterator<TreeNode> children = node.getChildren().iterator();
		while (children.hasNext()) {
			TreeNode child = children.next();
			if (child instanceof ModelTreeNode) {
				collectResourceKeys((ModelTreeNode) child, collectedKeys);
			}
		}

		int index = CommonPlugin.getResourceKeyIndex(node.getName());
		// Text without a key gives a non-positive index and is not counted.
		if (index > 0) {
			collectedKeys.set(index);
		}
		index = CommonPlugin.getResourceKeyIndex(node.getDescription());
		if (index > 0) {
			collectedKeys.set(index);
		}

	}

	protected static void collectTranslatedEntries(ModelTreeNode node,
			Map<String, InternationalLabel> translatedEntriesMap) {
		Iterator<TreeNode> children = node.getChildren().iterator();

		while (children.hasNext()) {
			TreeNode child = children.next();
			if (child instanceof ModelTreeNode) {
				collectTranslatedEntries((ModelTreeNode) child, translatedEntriesMap);
			}
		}

		String value = node.getName();
		String resourceKey = CommonPlugin.getResourceKey(value);
		if (resourceKey != null) {
			// The map is keyed by resource key. Children are visited first, so a node's entry
			// overwrites a child's entry that has the same key.
			translatedEntriesMap.put(resourceKey,
					new InternationalLabel(resourceKey, CommonPlugin.trimResourceKeyLabel(value)));
		}

		extractTranslatedEntry(node.getName(), translatedEntriesMap);
		extractTranslatedEntry(node.getDescription(), translatedEntriesMap);

	}

	private static void extractTranslatedEntry(String value, Map<String, InternationalLabel> translatedEntriesMap) {
		String resourceKey = CommonPlugin.getResourceKey(value);
		if (resourceKey != null) {
			translatedEntriesMap.put(resourceKey,
					new InternationalLabel(resourceKey, CommonPlugin.trimResourceKeyLabel(value)));
		}
	}

	/**
	 * A new map is built on each call from the whole subtree.
	 */
	public static Map<String, InternationalLabel> getTranslatedEntriesMap(ModelTreeNode modelTreeNode) {
		Map<String, InternationalLabel> translatedEntriesMap = new HashMap<String, InternationalLabel>();

		collectTranslatedEntries(modelTreeNode, translatedEntriesMap);

		return translatedEntriesMap;
	}

}
