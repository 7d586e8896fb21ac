package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeQueryNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeQueryRootNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Load and save insertion point rules definitions
 *
 */
public class InsertionPointLoader
{
    /**
     * These attribute names are read by loadModelTree and written by saveModelTreeNode, so a file
     * round-trips only while both sides use the same constants.
     */
    private static final String ATTRIBUTE_NAMESPACE = "xmlns";
    private static final String ATTRIBUTE_ALLOW_TEXT = "allowTextInsertion";
    private static final String ATTRIBUTE_ALLOW_MODELS = "allowModelInsertion";

    private static final String ATTRIBUTE_NAME = "name";

    private static final String ATTRIBUTE_OPERATOR = "operator";

    private static final String ATTRIBUTE_VALUE = "value";

    private static final String ATTRIBUTE_SHOWTREE = "showModelSearchTree";

    /**
     * Load a model tree document from an {@link IFile} resource.
     * 
     * @param file {@link IFile} containing the model tree
     * @return Model tree node representing the document
     * @throws CoreException The file could not be refreshed from workspace resources
     * @throws IOException Stream from {@link IFile} could not be opened
     * @throws SAXException Document could not be parsed
     */
    public static TreeNode loadModelTreeDocument(IFile file, IResourceProvider resourceProvider)
            throws CoreException, IOException, SAXException
    {
        // Refresh a stale workspace copy first, because IFile.getContents() without force fails on
        // a file that is out of sync with the file system.
        boolean isSynced = file.isSynchronized(org.eclipse.core.resources.IResource.DEPTH_ONE);
        if (!isSynced) {
            file.refreshLocal(org.eclipse.core.resources.IResource.DEPTH_ZERO, null);
        }

        InputStream contents = file.getContents();
        TreeNode node;
        // The stream is closed in finally, so it is released even when parsing throws SAXException
        // or IOException.
        try {
            node = loadModelTree(contents, resourceProvider);
        }
        finally {
            contents.close();
        }

        // Always returns a document node. If parsing failed with a runtime error, node is null and
        // the document node stays childless.
        return wrapModelTree(node, file.getName(), null, null);
    }

    /**
     * Load a model tree document through the given resource provider.
     * 
     * @param path Document name to be loaded
     * @return Model tree node representing the document
     * @throws ProviderException The document could not be loaded
     * @throws IOException Native IO error
     */
    public static TreeNode loadModelTreeDocument(String path, IResourceProvider resourceProvider)
            throws ProviderException, IOException
    {
        DocumentName documentName = DocumentName.fromPath(path);
        IResource loadResource = resourceProvider.loadResource(null, documentName, ResourceType.MODEL_SEARCH_TREE);
        TreeNode node = null;
        // A null resource is not treated as an error. The result is then a document node with no
        // children.
        if (loadResource != null) {
            Source source = loadResource.getSource();
            node = loadModelTree(source, resourceProvider);
        }

        return wrapModelTree(node, path, null, null);
    }

    /**
     * Load a model tree fragment from an {@link InputStream}.
     * 
     * @param inputStream Inputstream containing the model tree definition
     * @return Model tree node representing a document node, or null if loading failed with a runtime error
     * @throws IOException Native IO error
     * @throws SAXException Document could not be parsed
     */
    private static TreeNode loadModelTree(InputStream inputStream, IResourceProvider resourceProvider)
            throws IOException, SAXException
    {
        TreeNode result;
        Document doc;
        try {
            doc = DOMUtils.loadDocument(inputStream);
        }
        catch (RuntimeException e) {
            Debug.reportException(e.getMessage(), e);
            return null;
        }
        result = loadModelTree(doc, resourceProvider);
        return result;
    }

    /**
     * Load a model tree fragment from an {@link Source}.
     * 
     * @param source Source containing the model tree definition
     * @return Model tree node representing a document node
     * @throws IOException Native IO error
     * @throws ProviderException Document could not be parsed
     */
    private static TreeNode loadModelTree(Source source, IResourceProvider resourceProvider)
            throws IOException, ProviderException
    {
        Document doc;
        try {
            doc = DOMUtils.loadDocument(source);
        }
        catch (RuntimeException e) {
            Debug.reportException(e.getMessage(), e);
            throw new ProviderException(e);
        }
        catch (SAXException e) {
            throw new ProviderException(e);
        }

        return loadModelTree(doc, resourceProvider);
    }

    /**
     * Load a model tree from a {@link Document}.
     * 
     * @param doc Document
     * @return Model tree node representing a document node
     * @throws IOException Native IO error
     */
    private static TreeNode loadModelTree(Document doc, IResourceProvider resourceProvider) throws IOException
    {
        // The root element's name decides the node type. A root whose type has no case in the
        // switch yields null.
        Element documentElement = doc.getDocumentElement();
        TreeNode result = loadModelTree(documentElement, resourceProvider);
        return result;
    }

    /**
     * Load a model tree from a element node.
     * 
     * @param element Model tree element node
     * @return Model tree node
     * @throws IOException Native IO error
     */
    private static TreeNode loadModelTree(Element element, IResourceProvider resourceProvider) throws IOException
    {
        TreeNode result = null;
        short nodeType = element.getNodeType();

        String typeName = element.getNodeName();
        // Element names must equal a NodeType constant exactly, including case. Otherwise valueOf
        // throws IllegalArgumentException. This runs after the parse step's runtime-exception
        // catch, so it reaches the caller unchecked.
        NodeType localNodeType = NodeType.valueOf(typeName);
        if (nodeType == Node.ELEMENT_NODE) {
            // There is no default branch. A NodeType without a case here yields null, and the
            // parent loops drop null children, so such elements are skipped together with their
            // subtrees.
            switch (localNodeType) {
                case modelList:
                    // getTextContent concatenates the text of all descendants, including text
                    // inside child elements, not only the direct text.
                    result = new ModelListNode(localNodeType, element.getTextContent(), null);
                    // Only element children are loaded. Text, comment and whitespace nodes between
                    // them are ignored.
                    for (Node childNode = element.getFirstChild(); childNode != null; childNode =
                            childNode.getNextSibling())
                    {
                        if (Node.ELEMENT_NODE == childNode.getNodeType()) {
                            Element childElement = (Element) childNode;
                            TreeNode node = loadModelTree(childElement, resourceProvider);
                            if (node != null) {
                                result.appendChild(node);
                            }
                        }
                    }
                    break;

                case model:
                    // <model name="sdfdf" />
                    String modelName = element.getAttribute(ATTRIBUTE_NAME);
                    // A missing name attribute gives "" rather than null, because DOM getAttribute
                    // returns an empty string for absent attributes.
                    result = new TreeNode(localNodeType, modelName, null);
                    break;

                case modelQuery:
                    result = new ModelTreeQueryRootNode(localNodeType, null, null);
                    for (Node childNode = element.getFirstChild(); childNode != null; childNode =
                            childNode.getNextSibling())
                    {
                        if (Node.ELEMENT_NODE == childNode.getNodeType()) {
                            Element childElement = (Element) childNode;
                            TreeNode node = loadModelTree(childElement, resourceProvider);
                            if (node != null) {
                                result.appendChild(node);
                            }
                        }
                    }
                    break;

                case rules:
                    // <rules
                    // allowTextInsertion="allow|more|within|deny"
                    // allowModelInsertion="allow|deny" >
                    String namespace = element.getAttribute(ATTRIBUTE_NAMESPACE);
                    // Missing attributes come back as "", never null. On save, setAttribute drops
                    // empty values, so absent attributes stay absent after a round trip.
                    String allowText = element.getAttribute(ATTRIBUTE_ALLOW_TEXT);
                    String allowModels = element.getAttribute(ATTRIBUTE_ALLOW_MODELS);

                    String showTreeAttr = element.getAttribute(ATTRIBUTE_SHOWTREE);
                    InsertionPointRules.ShowModelSearchTree showTree;
                    // An absent or empty showModelSearchTree falls back to DEFAULT, so a loaded
                    // rules node never has a null showTree. Any other value must match a
                    // ShowModelSearchTree constant name exactly, or valueOf throws
                    // IllegalArgumentException.
                    if (StringUtilities.isEmpty(showTreeAttr)) {
                        showTree = InsertionPointRules.ShowModelSearchTree.DEFAULT;
                    }
                    else {
                        showTree = InsertionPointRules.ShowModelSearchTree.valueOf(showTreeAttr);
                    }

                    result = new InsertionPointRulesNode(localNodeType, namespace, allowText, allowModels, showTree);
                    for (Node childNode = element.getFirstChild(); childNode != null; childNode =
                            childNode.getNextSibling())
                    {
                        if (Node.ELEMENT_NODE == childNode.getNodeType()) {
                            Element childElement = (Element) childNode;
                            TreeNode node = loadModelTree(childElement, resourceProvider);
                            if (node != null) {
                                result.appendChild(node);
                            }
                        }
                    }
                    break;

                case description:
                    // <description xml:lang=""> -> Steht im Feld "context:locale"? oder sind verschiedene nodes
                    // einzusetzen?
                    result = new InsertionPointDescriptionNode(localNodeType, element.getTextContent());
                    // The node keeps the full text content, and the element's child elements are
                    // still loaded as child nodes.
                    for (Node childNode = element.getFirstChild(); childNode != null; childNode =
                            childNode.getNextSibling())
                    {
                        if (Node.ELEMENT_NODE == childNode.getNodeType()) {
                            Element childElement = (Element) childNode;
                            TreeNode node = loadModelTree(childElement, resourceProvider);
                            if (node != null) {
                                result.appendChild(node);
                            }
                        }
                    }
                    break;

                case queryAtom:
                    // <queryAtom name="false" value="true" operator="equal" />
                    // TODO: Prüfen, ob wert gültig und entsprechender Enum-Wert vorhanden ist
                    String fieldName = element.getAttribute(ATTRIBUTE_NAME);
                    String fieldValue = element.getAttribute(ATTRIBUTE_VALUE);
                    // The operator must be a ListFilterComparison constant name, exactly as saving
                    // writes it via name(). A missing attribute gives valueOf(""), which throws
                    // IllegalArgumentException, as does any unmatched name.
                    ListFilterComparison op = ListFilterComparison.valueOf(element.getAttribute(ATTRIBUTE_OPERATOR));
                    result = new ModelTreeQueryNode(fieldName, op, fieldValue);
                    break;

                case queryAnd:
                case queryOr:
                    // QueryAtoms (und/oder untergeordnete AND/OR-Queries) als Kindknoten sammeln
                    result = new InsertionPointRulesNode(localNodeType, null, null, null, null);
                    // Query groups reuse InsertionPointRulesNode with all rule fields null. Saving
                    // reads those fields only for type rules, so these nulls are never
                    // dereferenced there.
                    for (Node childNode = element.getFirstChild(); childNode != null; childNode =
                            childNode.getNextSibling())
                    {
                        if (Node.ELEMENT_NODE == childNode.getNodeType()) {
                            Element childElement = (Element) childNode;
                            TreeNode node = loadModelTree(childElement, resourceProvider);
                            if (node != null) {
                                result.appendChild(node);
                            }
                        }
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Save a model tree document to an {@link IFile} resource.
     * 
     * @param root Root node to save
     * @param file {@link IFile} to save the model tree document to
     * @return true, if the tree has been saved successfully
     * @throws IOException I/O error while saving the document
     */
    public static boolean saveInsertionPointDocument(InsertionPointRulesNode root, IFile file)
            throws IOException, CoreException
    {
        return saveModelTreeDocument(root, file, Arrays.asList(NodeType.values()));
    }

    /**
     * Save a model tree document to an {@link IFile} resource.
     * 
     * @param root Root node to save
     * @param file {@link IFile} to save the model tree document to
     * @param nodeFilter Node types to save
     * @return true, if the tree has been saved successfully
     * @throws IOException I/O error while saving the document
     * @throws CoreException
     */
    public static boolean saveModelTreeDocument(InsertionPointRulesNode root, IFile file, List<NodeType> nodeFilter)
            throws IOException, CoreException
    {
        // The tree is serialized into memory before the file is touched, so a serialization
        // failure leaves the existing file unchanged.
        ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();

        TreeNode node = unwrapModelTree(root);
        saveModelTreeNode(node, stream, nodeFilter);

        // Refresh before writing, because setContents without FORCE fails on a file that is out of
        // sync with the file system.
        boolean isSynced = file.isSynchronized(org.eclipse.core.resources.IResource.DEPTH_ONE);
        if (!isSynced) {
            file.refreshLocal(org.eclipse.core.resources.IResource.DEPTH_ZERO, null);
        }

        // Prüfen, ob Datei schreibbar ist.
        IStatus validation = CommonPlugin.validateEdit(file);
        // If validation does not report OK, nothing is written and false is returned.
        if (validation.isOK()) {
            ByteArrayInputStream inputStream = stream.toInputStream();
            // An existing file gets new contents and a missing one is created. KEEP_HISTORY keeps
            // the previous contents in local history.
            if (file.exists()) {
                file.setContents(inputStream, org.eclipse.core.resources.IResource.KEEP_HISTORY, null);
            }
            else {
                file.create(inputStream, org.eclipse.core.resources.IResource.KEEP_HISTORY, null);
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Save the model tree document of the given document node.
     * 
     * @param root Document node to get the model tree from
     * @param outputStream Stream for output
     * @return true, if the model tree has been saved successfully
     * @throws IOException Native IO error
     */
    public static boolean saveModelTreeDocument(TreeNode root, OutputStream outputStream)
            throws IOException, CoreException
    {
        TreeNode node = unwrapModelTree(root);
        return saveModelTreeNode(node, outputStream, Arrays.asList(NodeType.values()));
    }

    /**
     * Save the model tree document of the given document node.
     * 
     * @param root Root node to save
     * @param outputStream Stream for output
     * @return true, if the tree has been saved successfully
     * @throws IOException Native IO error
     * @throws CoreException
     */
    public static boolean saveModelTreeNode(TreeNode root, OutputStream outputStream, List<NodeType> nodeFilter)
            throws IOException, CoreException
    {
        Document document = DOMUtils.createNewDocument();
        // TransformerException and IOException raised inside the try are rethrown unchecked.
        // Whenever the method returns normally, it returns true.
        try {
            saveModelTreeNode(root, document, nodeFilter);
            DOMUtils.serializeDocument(document, outputStream, true);
            return true;
        }
        catch (TransformerException e) {
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Save the model tree rooted by the given node.
     * 
     * @param node Root node to save
     * @param documentParent Node representing the document
     * @param nodeFilter Node types to save
     * @throws IOException
     * @throws CoreException
     */
    private static void saveModelTreeNode(TreeNode node, Node documentParent, List<NodeType> nodeFilter)
            throws IOException, CoreException
    {
        // A node whose type is not in the filter is dropped with its whole subtree, even when
        // descendants have allowed types.
        if (!nodeFilter.contains(node.getType())) {
            return;
        }

        NodeType type = node.getType();
        // The element name is the enum constant name, matching NodeType.valueOf on load.
        String elementName = node.getType().name();
        // The element is created unattached so the rules case can swap it for a namespaced
        // element. It is appended only after its attributes are set.
        Element element = DOMUtils.createElementWithoutAppend(documentParent, elementName);
        switch (type) {
            case model:
                // <model name="sdfdf" />
                setAttribute(element, ATTRIBUTE_NAME, node.getName());
                break;

            case queryAtom:
                // <queryAtom name="false" value="true" operator="equal" />
                setAttribute(element, ATTRIBUTE_NAME, node.getName());
                // name() mirrors valueOf on load. A null operator throws NullPointerException
                // here.
                setAttribute(element, ATTRIBUTE_OPERATOR, ((ModelTreeQueryNode) node).getOperator().name());
                setAttribute(element, ATTRIBUTE_VALUE, ((ModelTreeQueryNode) node).getValue());
                break;

            case rules:
                // <rules
                // allowTextInsertion="allow|more|within|deny"
                // allowModelInsertion="allow|deny" >
                InsertionPointRulesNode rules = (InsertionPointRulesNode) node;
                String namespace = rules.getNamespace();
                String allowText = rules.getAllowText();
                String allowModels = rules.getAllowModels();

                // With a non-empty namespace, the element is recreated in that namespace,
                // replacing the one created above. The attributes below are then set on the new
                // element.
                if (!StringUtilities.isEmpty(namespace)) {
                    element = DOMUtils.createElementWithoutAppend(documentParent, elementName, namespace);
                }
                setAttribute(element, ATTRIBUTE_ALLOW_TEXT, allowText);
                setAttribute(element, ATTRIBUTE_ALLOW_MODELS, allowModels);
                // showTree is always written, DEFAULT included, so a rules element loaded without
                // the attribute gains showModelSearchTree="DEFAULT" on save. getShowTree must not
                // return null for type rules.
                setAttribute(element, ATTRIBUTE_SHOWTREE, rules.getShowTree().name());

                break;

            case description:
                String description = ((InsertionPointDescriptionNode) node).getDescription();
                // The text is set on the still-empty element, and children are appended
                // afterwards, so the description text precedes any child elements.
                element.setTextContent(description);
                break;
        }

        // The element is appended before recursing, so children land under it in list order.
        documentParent.appendChild(element);

        List<TreeNode> children = node.getChildren();
        for (TreeNode child: children) {
            // Process all children
            saveModelTreeNode(child, element, nodeFilter);
        }
    }

    /**
     * Set an attribute value of an element of the target document.
     * 
     * @param element Target element
     * @param attributeName Name of the attribute to set or delete
     * @param value Value to set, null or empty string deletes the attribute
     */
    private static void setAttribute(Element element, String attributeName, String value)
    {
        // A null or empty value removes the attribute, so attr="" is never written.
        if ((value == null) || StringUtilities.isEmpty(value)) {
            element.removeAttribute(attributeName);
        }
        else {
            element.setAttribute(attributeName, value);
        }
    }

    /**
     * Wrap a model tree node into a document node.
     * 
     * @param node Model tree node
     * @param name The name of the document
     * @param description Document description
     * @param id Document ID
     * @return Wrapped model tree document node
     */
    private static TreeNode wrapModelTree(TreeNode node, String name, String description, String id)
    {
        // The document node is created even when node is null, so callers get a childless document
        // instead of null.
        TreeNode resultDocument = new TreeNode(NodeType.document, name, null);
        if (node != null) {
            resultDocument.appendChild(node);
        }

        return resultDocument;
    }

    /**
     * Unwrap a model tree from the given document node.
     * 
     * @param node Document node containing a model tree
     * @return The model tree or null
     */
    private static TreeNode unwrapModelTree(TreeNode node)
    {
        TreeNode result = node;
        // Non-document nodes are returned unchanged. For a document node, only the first child is
        // taken and any others are ignored.
        if (node.getType() == NodeType.document) {
            result = node.getFirstChild();
        }

        return result;
    }

    /**
     * Search for the description node of an model tree documet.
     * 
     * @param node A model tree node
     * @return The description node found or null
     */
    private static InsertionPointDescriptionNode getDescriptionNode(TreeNode node)
    {
        // A document node is unwrapped to its first child before searching.
        if (NodeType.document.equals(node.getType())) {
            return getDescriptionNode(unwrapModelTree(node));
        }
        InsertionPointDescriptionNode dscNode = null;
        // This also matches queryAnd and queryOr nodes, which are InsertionPointRulesNode
        // instances too. Only direct children are searched, and the first description found wins.
        if (node instanceof InsertionPointRulesNode) {
            InsertionPointRulesNode root = (InsertionPointRulesNode) node;
            for (int i = 0; i < root.getChildCount(); i++) {
                TreeNode child = root.getChild(i);
                if (NodeType.description.equals(child.getType())) {
                    dscNode = (InsertionPointDescriptionNode) child;
                    break;
                }
            }
        }
        else if (node instanceof InsertionPointDescriptionNode) {
            dscNode = (InsertionPointDescriptionNode) node;
        }
        return dscNode;
    }

    /**
     * Get the description of the given insertion point rule.
     * 
     * @param mipr {@link TreeNode}
     * @return The description or null
     */
    public static String getInsertionPointDescription(TreeNode mipr)
    {
        InsertionPointDescriptionNode node = getDescriptionNode(mipr);
        if (node != null) {
            return node.getDescription();
        }
        return null;
    }

    /**
     * Convert the document description into a international label (or dynamic label).
     * 
     * @param node Node to convert
     */
    public static void createInternationalLabels(TreeNode node)
    {
        InsertionPointDescriptionNode dscNode = getDescriptionNode(node);

        if (dscNode != null) {
            String desc = dscNode.getDescription();
            // check for empty descriptions
            if (desc == null || desc.equals("")) {
                return;
            }
            String descResKey = CommonPlugin.getResourceKey(desc);
            // A non-null resource key means the description is already in label form. It is left
            // as is, so calling this again does not wrap it a second time.
            if (descResKey != null) {
                // description format is correct, do nothing
                return;
            }

            // Create new dynamic label: Encoded resource key + default value
            dscNode.setDescription(getLabel(desc));
        }
    }

    private static String getLabel(String desc)
    {
        String resKey = InsertionPointEditor.getFreeTanslationResourceKey();

        // The label is key and description joined by a semicolon, e.g. key K and description
        // Address give "K;Address".
        String label = String.format("%s;%s", resKey, desc);
        return label;
    }

}
