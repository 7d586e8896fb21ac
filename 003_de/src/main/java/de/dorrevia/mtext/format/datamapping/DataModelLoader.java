/*
 * Reads data model XML into a tree of DataModelNode objects and writes such trees back to XML,
 * with loading done by instance methods and saving by static ones. Loading goes from a provider
 * lookup and a per-resource cache, through DOM parsing, into a recursive walk over Node elements.
 * Each node's attributes and its Settings children (Validation, Format, Description, Subtype,
 * Script) are copied onto it, while names ending in ".metadata" are handed to MetadataBuilder
 * instead. The instance keeps a stack of context nodes that checkRecursion searches, together with
 * parent chains, to flag references pointing back into a model being loaded. Saving uses the same
 * element and attribute names and value encodings that the loader parses.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.BinaryContentData;
import de.dorrevia.mtext.docstore.content.XMLContentData;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.config.FormatterConfigurationParser;
import de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType;
import de.dorrevia.mtext.format.datamapping.DataModelNode.FormatType;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.CurrentDateTimeValue;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.DataModelNodeFieldType;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationOperator;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationType;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue;
import de.dorrevia.mtext.format.datamapping.DateValueFormat.DateValueType;
import de.dorrevia.mtext.format.datamapping.NumberValueFormat.CurrencyFormatType;
import de.dorrevia.mtext.format.datamapping.NumberValueFormat.NumberValueFormatType;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IReferencableResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.SpecialCharacters;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Loads the data model.
 */

public class DataModelLoader {

    /**
     * Element names of the data model XML, shared by the reading and writing code so that both
     * sides agree on the vocabulary.
     */
    public static final String ELEMENT_SCRIPT = "Script";
    public static final String ELEMENT_DATA_MODEL = "DataModel";
    public static final String ELEMENT_NODE = "Node";
    public static final String ELEMENT_SETTINGS = "Settings";
    public static final String ELEMENT_VALIDATION = "Validation";
    public static final String ELEMENT_VALIDATION_VALUE = "Value";
    public static final String ELEMENT_VALIDATION_VALUES = "Values";

    public static final String ELEMENT_DESCRIPTION = "Description";
    public static final String ELEMENT_ERROR_MESSAGE = "ErrorMessage";
    public static final String ELEMENT_FORMAT = "Format";
    public static final String ELEMENT_INPUT = "Input";
    public static final String ELEMENT_OUTPUT = "Output";
    public static final String ELEMENT_EDIT = "Edit";
    public static final String ELEMENT_SUBTYPE = "Subtype";

    /**
     * Attribute names read from and written to Node elements; boolean ones are applied on load
     * only when present and non-empty.
     */
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_MULTIPLE = "multiple";
    public static final String ATTRIBUTE_REFERENCE = "ref";
    public static final String ATTRIBUTE_SEARCHABLE = "searchable";
    public static final String ATTRIBUTE_DATA_TYPE = "data-type";
    public static final String ATTRIBUTE_CONTENT = "content";
    public static final String ATTRIBUTE_CURRENT_DATE_TIME = "currentDateTime";
    public static final String ATTRIBUTE_DESCRIPTION = "description";
    public static final String ATTRIBUTE_HIDDEN = "hidden";
    public static final String ATTRIBUTE_HIERARCHICAL = "hierarchical";
    public static final String ATTRIBUTE_REQUIRES_JVM = "requires-jvm";
    public static final String ATTRIBUTE_DEPRECATION = "deprecation";

    /**
     * Attributes of a Validation element; static loadValidation reads them and
     * saveDataModelNodeValidation writes them.
     */
    public static final String ATTRIBUTE_VALIDATION_TYPE = "validation-type";
    public static final String ATTRIBUTE_DIALOG_FIELD = "dialog-field";
    public static final String ATTRIBUTE_LABEL = "label";
    public static final String ATTRIBUTE_OPERATOR = "operator";
    public static final String ATTRIBUTE_ALLOW_EMPTY_VALUE = "allow-empty-value";
    public static final String ATTRIBUTE_DATAMODELNODE_NAME = "datamodel-node-name";
    public static final String ATTRIBUTE_VAL_ID = "valId";

    /**
     * Attributes of Input, Output and Edit format elements; which of them apply depends on the
     * node's data type.
     */
    public static final String ATTRIBUTE_TRUE_VALUE = "true-value";
    public static final String ATTRIBUTE_FALSE_VALUE = "false-value";
    public static final String ATTRIBUTE_DATE_FORMAT = "date-format";
    public static final String ATTRIBUTE_DATE_TYPE = "date-type";
    public static final String ATTRIBUTE_DATE_STYLE = "date-style";
    public static final String ATTRIBUTE_USE_CURRENT_LOCALE = "use-current-locale";
    public static final String ATTRIBUTE_FORMATTING_TYPE = "formatting-type";
    public static final String ATTRIBUTE_DECIMAL_SEPARATOR = "decimal-separator";
    public static final String ATTRIBUTE_THOUSAND_SEPARATOR = "thousand-separator";
    public static final String ATTRIBUTE_FRACTIONAL_DIGITS = "fractional-digits";
    public static final String ATTRIBUTE_LEADING_ZEROS = "leading-zeros";
    public static final String ATTRIBUTE_CURRENCY_SYMBOL = "currency-symbol";
    public static final String ATTRIBUTE_CURRENCY_FORMAT = "currency-format";
    public static final String ATTRIBUTE_TEXT_PREFIX = "text-prefix";
    public static final String ATTRIBUTE_TEXT_SUFFIX = "text-suffix";
    /**
     * Escape options come either as an integer bit mask in this attribute or as the child element
     * below; on load the child element wins, and on save only the element form is written.
     */
    public static final String ATTRIBUTE_ESCAPE_OPTIONS = "escape-options";
    public static final String ELEMENT_ESCAPE_OPTIONS = "EscapeOptions";
    /**
     * Boolean attributes of the EscapeOptions element, one per flag bit; the saver maps them in
     * order to bits 1, 2, 4, 8, 16, 32 and 64.
     */
    public static final String ATTRIBUTE__RETAIN_CARET = "retain-caret";
    public static final String ATTRIBUTE__RETAIN_UNDERSCORE = "retain-underscore";
    public static final String ATTRIBUTE__RETAIN_SEMICOLON = "retain-semicolon";
    public static final String ATTRIBUTE__RETAIN_HASH = "retain-hash";
    public static final String ATTRIBUTE__RETAIN_STARTING_DOT = "retain-starting-dot";
    public static final String ATTRIBUTE__RETAIN_APOSTROPHE = "retain-apostrophe";
    public static final String ATTRIBUTE__RETAIN_LEFT_ANGLE_BRACKET = "retain-left-angle-bracket";


    /**
     * Extra attributes written and read only for MetadataNode instances; the two resource-type
     * values are parsed as integers.
     */
    public static final String ATTRIBUTE_CAN_OVERWRITE = "can-overwrite";
    public static final String ATTRIBUTE_METADATA_RESOURCE_TYPE = "meta-restype";
    public static final String ATTRIBUTE_METADATA_INSERT_TO_DOC_RESOURCE_TYPE = "meta-restype-docinst";

    /**
     * A data model resource name ending with this suffix is built as a MetaDataModel from a
     * regular data model document rather than through MetadataBuilder, and it is not cached on its
     * resource.
     */
    public static final String EMBEDDED_METADATA_DATAMODEL_SUFFIX = ".metadataembedded";

    /**
     * Stack of context nodes; the loader pushes a reference node while its attributes load and
     * pops it right after, and checkRecursion scans every entry.
     */
    private Stack<DataModelNode> mContext = new Stack<>();
    /**
     * Provider used to look up data model resources and to build the subtype registry.
     */
    private IResourceProvider mResourceProvider;
    /**
     * Subtype registry searched by name when a Settings element contains a Subtype child.
     */
    private DataNodeSubtypes mSubtypes;

    /**
     * Creates a new <tt>DataModelLoader</tt>.
     */
    public DataModelLoader(final IResourceProvider resourceProvider) {
        // The same provider feeds both resource loading and the subtype registry, so subtype names
        // resolve against the same store as the models.
        mResourceProvider = resourceProvider;
        mSubtypes = new DataNodeSubtypes(mResourceProvider);
    }

    /**
     * Pushes onto mContext; every push must be matched by removeContextNode with the same node, in
     * reverse order.
     */
    void addContextNode(final DataModelNode node) {
        mContext.push(node);
    }

    /**
     * Pops only if the given node is on top of the stack, which keeps pushes and pops strictly
     * nested.
     */
    boolean removeContextNode(final DataModelNode node) {
        // Stack.peek throws EmptyStackException when nothing has been pushed.
        DataModelNode peek = mContext.peek();
        if (peek.equals(node)) {
            mContext.pop();
            return true;
        } else {
            // A node other than the top one means pushes and pops went out of order; the stack is
            // left unchanged.
            throw new RuntimeException();
        }
    }

    /**
     * Derives a model name from the document part of a resource name by dropping the last
     * extension.
     */
    public final String getDataModelName(final String resourceName) {
        DocumentName docName = DocumentName.fromResourceName(resourceName);
        String name = docName.getName();
        // Only a dot after the first character counts. For example, "Invoice.v2.xml" becomes
        // "Invoice.v2", while ".hidden" and "Invoice" are returned unchanged because lastIndexOf
        // yields 0 and -1.
        int lastIndexOf = name.lastIndexOf('.');
        String result;
        if (lastIndexOf > 0) {
            result = name.substring(0, lastIndexOf);
        } else {
            result = name;
        }
        return result;
    }

    /**
     * Loads the data model with the specified name from the specified folder.
     *
     * @param base    the base folder
     * @param resourceName  the resource name
     * @return the data model
     * @throws ProviderException any exception thrown by the provider
     * @throws IOException       if there was an IO error during reading
     */
    public DataModel loadDataModel(final FolderName base,
                                   String resourceName) throws ProviderException,
            IOException {
        // Rejects null or empty names before any provider call; the same localized text is passed
        // as both message arguments.
        if (StringUtilities.isEmpty(resourceName)) {
            String msg = Messages.getString("DataModelLoader.DATA_MODEL_IS_EMPTY"); //$NON-NLS-1$
            throw new ProviderException(msg, msg);
        }
        // The path is parsed once and used for both the metadata container lookup and the data
        // model lookup.
        DocumentName documentName = DocumentName.fromPath(resourceName);

        // A trailing ".metadata" selects the metadata container path; ".metadataembedded" does not
        // end with it, so such names take the data model path below.
        boolean isTopleveMetadata = resourceName.endsWith(".metadata");
        IResource resource = null;
        if (isTopleveMetadata) {
            try {
                // A missing metadata container is not an error: the catch builds the metadata
                // through MetadataBuilder with a null resource and returns it directly, bypassing
                // the cache.
                resource = mResourceProvider.loadResource(base, documentName,
                        ResourceType.METADATA_CONTAINER);
            } catch (ResourceNotFoundException e) {
                //no top level resource
                MetadataNodeInstance metadataDataModel = MetadataBuilder.loadMetadata(
                        resource, null, mResourceProvider, documentName,
                        -1, -1, false, false, false, false);
                // A null result from MetadataBuilder is returned as null rather than raising an
                // error.
                DataModel dataModel = metadataDataModel != null ? (DataModel) metadataDataModel.getNode() : null;
                return dataModel;
            }
        } else {
            // Non-metadata names are looked up as DATA_MODEL resources; provider exceptions
            // propagate to the caller.
            resource = mResourceProvider.loadResource(base, documentName, ResourceType.DATA_MODEL);
        }

        // The result is cached as DataModelUserData on the resource itself, so repeated loads of
        // the same resource object return the same DataModel instance.
        if (resource != null) {
            // The unsynchronized check avoids locking on the common cached path; the check inside
            // the lock handles two threads that both missed here.
            if (isDataModelNodeCached(resource)) {
                return ((DataModelUserData) resource.getUserData()).getNode();
            }
            // Locking on the resource serializes concurrent first loads of one resource while
            // loads of different resources proceed in parallel.
            synchronized (resource) {
                if (isDataModelNodeCached(resource)) { //re-check, another thread may have loaded it meanwhile
                    return ((DataModelUserData) resource.getUserData())
                            .getNode();
                }
                // Metadata is rebuilt from the resource through MetadataBuilder and, unlike the
                // data model branch, is cached without a validity check.
                if (isTopleveMetadata) {
                    DataModelNodeInstance metadataDataModel = MetadataBuilder.loadMetadata(resource,
                            mResourceProvider, -1, -1, false, false, false, false);
                    // With no metadata in the container, an empty metadata model is created and
                    // given the requested resource name, so callers get a non-null model.
                    if (metadataDataModel == null) {
                        //no metadata, create an empty metadata
                        metadataDataModel = MetadataBuilder.createEmptyMetadata();
                        ((MetaDataModel) metadataDataModel.getNode()).setRealResourceName(resourceName);
                    }
                    DataModel dataModel = (DataModel)metadataDataModel.getNode();
                    // An existing DataModelUserData holder is reused and only its node replaced;
                    // any other user data on the resource is overwritten with a new holder.
                    if (resource.getUserData() instanceof DataModelUserData) {
                        ((DataModelUserData) resource.getUserData()).setNode(dataModel);
                    } else {
                        resource.setUserData(new DataModelUserData(dataModel));
                    }
                    return dataModel;
                } else {
                    // The resource's XML source is parsed by the private Source overload, which
                    // reuses an already built DOM Document when there is one.
                    Source source = resource.getSource();

                    // Embedded metadata names make the document load as a MetaDataModel with
                    // MetadataNode children.
                    boolean isMetadata = resourceName
                            .endsWith(EMBEDDED_METADATA_DATAMODEL_SUFFIX);
                    String resourceFullName = resource.getName().getFullName();
                    // The full resource name is stored as the model's resource name, which
                    // checkRecursion later compares against referenced files.
                    DataModel dataModel = loadDataModel(source, mResourceProvider,
                            resourceFullName, isMetadata);
                    // A null result means the document root was not a DataModel element; the
                    // resource stays uncached.
                    if (dataModel == null) {
                        return null;
                    }
                    // The model is named after the file, for example "Invoice.datamodel" becomes
                    // the node-name form of "Invoice", since saved documents do not carry a name
                    // on the root element.
                    String fileName = getDataModelName(resourceName);
                    if (dataModel instanceof DataModel || StringUtilities.isEmpty(dataModel.getName())) {
                        dataModel.setName(DataModelNodeNameMatcher.toDataModelNodeName(fileName));
                    }
                    // Only a regular model that passes checkValidity is cached; an invalid one is
                    // still returned but parsed again on the next call, and embedded metadata is
                    // never cached here.
                    if (!isMetadata) {
                        try {
                            // A DataModelProviderException from checkValidity is swallowed, so
                            // callers receive the invalid model without an error.
                            dataModel.checkValidity();
                            resource.setUserData(new DataModelUserData(dataModel));
                        } catch (DataModelProviderException e) {
                            // ignore
                        }
                    }

                    // Resources that track their referrers pass that information on to the model.
                    if (resource instanceof IReferencableResource) {
                        if (dataModel instanceof DataModel) {
                            dataModel.setReferencedBy(
                                    ((IReferencableResource)resource).getReferencedBy());
                        }
                    }
                    return dataModel;
                }
            }
        } else {
            // A null resource from the provider yields null, not an exception.
            return null;
        }
    }

    /**
     * The holder counts as cached only if it exists and holds a node, since the metadata branch
     * can leave a holder whose node is replaced later.
     */
    private boolean isDataModelNodeCached(final IResource resource) {
        if (resource.getUserData() instanceof DataModelUserData && ((DataModelUserData) resource.getUserData()).getNode() != null) {
            return true;
        }
        return false;
    }

    /**
     * Loads the data model for the specified input stream
     *
     * @param is       the input stream
     * @param resourceProvider     the resource store
     * @param resourceName the name of the data model file; names ending with
     *                     ".metadata" are loaded as metadata
     * @return the data model
     * @throws IOException       if there is an IO error
     * @throws SAXException      if there is an error parsing the XML data
     * @throws ProviderException any exception thrown by the provider
     */
    public DataModel loadDataModel(final InputStream is,
                                   final IResourceProvider resourceProvider,
                                   final String resourceName) throws IOException,
            SAXException, ProviderException {
        // Unlike the folder-based load, this path neither caches nor renames the model, and a
        // ".metadataembedded" name loads here as a plain DataModel.
        DataModel dataModel;
        // The ".metadata" test is case-sensitive; MetadataBuilder reads the stream itself, so the
        // stream is not parsed as DOM first.
        if (resourceName.endsWith(".metadata")) {
            DataModelNodeInstance buildMetadataDataModel = MetadataBuilder.loadMetadata(is, resourceProvider,
                    new DocumentName(resourceName),
                    -1, -1, false, false, false);
            dataModel = buildMetadataDataModel != null ? (DataModel) buildMetadataDataModel.getNode() : null;
        } else {
            // The stream is parsed into a DOM document; parse errors propagate as SAXException and
            // the stream is not closed here.
            Document doc = DOMUtils.loadDocument(is);
            dataModel = loadDataModel(doc, resourceProvider, resourceName, false);
        }
        return dataModel;
    }

    /**
     * Converts a Source to a DOM Document and hands it to the Document overload.
     */
    private DataModel loadDataModel(final Source s,
                                    final IResourceProvider resourceProvider,
                                    final String resourceName, final boolean loadMetadata)
            throws IOException, ProviderException {
        // A DOMSource wrapping a whole Document is used as is without reparsing; a DOMSource
        // wrapping some other node falls through to DOMUtils.loadDocument.
        if (s instanceof DOMSource) {
            Node n = ((DOMSource) s).getNode();
            if (n != null && n instanceof Document) {
                DataModel dataModel = loadDataModel((Document) n, resourceProvider, resourceName, loadMetadata);
                return dataModel;
            }
        }

        Document doc;
        try {
            // Any other kind of Source is parsed through DOMUtils.loadDocument.
            doc = DOMUtils.loadDocument(s);
        } catch (SAXException e) {
            // Parse errors are wrapped so that callers only deal with ProviderException and
            // IOException.
            throw new ProviderException(e);
        }
        DataModel dataModel = loadDataModel(doc, resourceProvider, resourceName, loadMetadata);
        return dataModel;
    }

    /**
     * Builds the model object for a parsed document and fills it from the root element.
     */
    private DataModel loadDataModel(final Document doc,
                                    final IResourceProvider resourceProvider,
                                    final String resourceName, final boolean loadMetadata)
            throws IOException {
        Element documentElement = doc.getDocumentElement();
        String nodeName = documentElement.getNodeName();
        // Any root element other than DataModel yields null instead of an exception; the
        // comparison uses the qualified node name.
        if (!ELEMENT_DATA_MODEL.equals(nodeName)) {
            return null;
        }
        DataModel dataModel;
        // The flag selects the root type here and the child node type in loadDataModelNode, so a
        // whole tree is either metadata or plain.
        if (loadMetadata) {
            dataModel = new MetaDataModel(resourceName);
        } else {
            dataModel = new DataModel(resourceName);
        }
        // The root element goes through the same routine as inner nodes, so hidden and deprecation
        // written on the DataModel root element are applied to the model itself.
        loadDataModelNode(documentElement, dataModel, resourceProvider,
                loadMetadata);
        return dataModel;
    }

    /**
     * Applies an element's attributes and settings to an existing node, then creates and attaches
     * one child per Node element, recursing into each non-reference child.
     */
    private void loadDataModelNode(final Element element,
                                   final DataModelNode parentNode, final IResourceProvider resourceProvider,
                                   final boolean loadMetadata) throws IOException {

        // Attributes, including the data type, are applied before any children are created, so
        // each node is fully described before its subtree is read.
        loadDataModelNodeAttributes(parentNode, element);
        // The metadata-only attributes are read for MetadataNode instances, including a
        // MetaDataModel root if it is one.
        if (parentNode instanceof MetadataNode) {
            loadMetadataNodeAttributes((MetadataNode) parentNode, element);
        }

        // Only direct children are scanned; text, comments and elements other than Node are
        // skipped here, while Settings is handled inside loadDataModelNodeAttributes.
        for (Node childNode = element.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
            short nodeType = childNode.getNodeType();
            String localName = childNode.getNodeName();
            if (nodeType == Node.ELEMENT_NODE && ELEMENT_NODE.equals(localName)) {

                Element childElement = (Element) childNode;
                // getAttribute returns an empty string for a missing attribute, so only a
                // non-empty ref value makes the element a reference.
                String refFileName = childElement.getAttribute(ATTRIBUTE_REFERENCE);
                if (!StringUtilities.isEmpty(refFileName)) {
                    //Read data model reference
                    boolean recursive = checkRecursion(refFileName, parentNode);
                    // A reference child never has its own Node children read; only its attributes
                    // and Settings are applied.
                    DataModelNode child;
                    // A recursive reference is still added to the tree, carrying a localized
                    // invalid-reference message instead of a loader, so the model loads and the
                    // problem stays visible on that node.
                    if (recursive) {
                        String refInvalidMessage = Messages.getString("DataModel.RecursiveReference");
                        // The empty name is a placeholder that the element's name attribute
                        // replaces in loadDataModelNodeAttributes when it yields a non-empty node
                        // name.
                        child = new DataModelNodeRef("", refFileName, refInvalidMessage);
                    } else {
                        // A non-recursive reference receives this loader so it has access to the
                        // loader while it is being set up.
                        child = new DataModelNodeRef("", refFileName, this);
                    }
                    // The reference sits on mContext while its attributes load and it is appended,
                    // so a checkRecursion run in that window sees it.
                    addContextNode(child);
                    // The finally block pops the reference and clears its loader even when
                    // attribute parsing throws, for example on an unknown data-type, keeping
                    // mContext balanced for later loads.
                    try {
                        loadDataModelNodeAttributes(child, childElement);
                        parentNode._appendChild(child);
                    } finally {
                        removeContextNode(child);
                        ((DataModelNodeRef) child).clearDataModelLoader();
                    }
                } else {
                    // For a plain child the order is reversed: it is appended to its parent first
                    // and its own attributes and children are read afterwards.
                    DataModelNode child;
                    if (loadMetadata) {
                        child = new MetadataNode();
                    } else {
                        child = new DataModelNode();
                    }
                    parentNode._appendChild(child);
                    // Recursion depth equals the nesting depth of Node elements in the document.
                    loadDataModelNode(childElement, child, resourceProvider, loadMetadata);
                }
            }
        }
    }

    /**
     * Checks for recursive reference
     */
    private boolean checkRecursion(final String refFileName, final DataModelNode parentNode) {
        // The referenced path is parsed once and compared through DocumentName.equals, not as raw
        // strings.
        DocumentName refFile = DocumentName.fromPath(refFileName);
        // The candidates are the direct parent plus every context node, each then walked up to its
        // root.
        List<DataModelNode> nodeList = new ArrayList<>();
        nodeList.add(parentNode);
        // Adding the whole stack covers references that are still being set up and whose own ref
        // file must also count.
        nodeList.addAll(mContext);
        Iterator iterator = nodeList.iterator();
        while (iterator.hasNext()) {
            DataModelNode contextParentNode = (DataModelNode) iterator.next();
            // Each chain is followed through getParentNode until it returns null, so every
            // ancestor of the parent and of each context node is checked.
            for (DataModelNode iContextParentNode = contextParentNode; iContextParentNode != null; iContextParentNode = iContextParentNode.getParentNode()) {
                // A reference ancestor matches when its ref file names the same document as the
                // new reference.
                if (iContextParentNode instanceof DataModelNodeRef) {
                    DataModelNodeRef dataModelNodeRef = (DataModelNodeRef) iContextParentNode;
                    String parentRefFile = dataModelNodeRef.getRefFile();
                    DocumentName parentRefFileName = DocumentName.fromPath(parentRefFile);
                    // For example, a node inside a model that is reached through
                    // ref="Address.datamodel" and itself refers to "Address.datamodel" is flagged
                    // here.
                    if (refFile.equals(parentRefFileName)) {
                        return true;
                    }
                } else if (iContextParentNode instanceof DataModel) {
                    DataModel dataModel = (DataModel) iContextParentNode;
                    String parentRefFile = dataModel.getResourceName();
                    DocumentName dataModelResourceName = DocumentName.fromResourceName(parentRefFile);
                    // The root's name is parsed with fromResourceName while the reference path
                    // uses fromPath, so the two forms meet only through DocumentName.
                    if (refFile.equals(dataModelResourceName)) {
                        return true;
                    }
                }
            }
        }
        // No ancestor of any candidate matched, so the reference is treated as non-recursive.
        return false;
    }

    /**
     * Each attribute is applied only when present and non-empty, so missing ones keep the node's
     * current values.
     */
    private void loadMetadataNodeAttributes(final MetadataNode node, final Element element) {
        String s = element.getAttribute(ATTRIBUTE_CAN_OVERWRITE);
        if (!StringUtilities.isEmpty(s)) {
            // Boolean.valueOf yields true only for "true" in any letter case; every other text
            // gives false.
            node.setCanBeOverWritten(Boolean.valueOf(s));
        }
        s = element.getAttribute(ATTRIBUTE_METADATA_RESOURCE_TYPE);
        if (!StringUtilities.isEmpty(s)) {
            // Integer.valueOf throws NumberFormatException for non-numeric text, which ends the
            // whole load.
            Integer val = Integer.valueOf(s);
            node.setMetadataResourceType(val == null ? 0 : val);
        }
        s = element.getAttribute(ATTRIBUTE_METADATA_INSERT_TO_DOC_RESOURCE_TYPE);
        if (!StringUtilities.isEmpty(s)) {
            Integer val = Integer.valueOf(s);
            node.setMetadataInsertToDocResourceType(val == null ? 0 : val);
        }
        // Runs after the three attributes have been applied, whether or not any of them were
        // present.
        node.computeIsSystemNode();
    }

    /**
     * Copies a Node element's attributes onto a node and then processes each Settings child.
     */
    private void loadDataModelNodeAttributes(final DataModelNode node, final Element element) {
        String name = element.getAttribute(ATTRIBUTE_NAME);
        // The raw name is converted to node-name form; if that result is empty, the node keeps the
        // name it already had.
        String dataModelNodeName = DataModelNodeNameMatcher.toDataModelNodeName(name);
        if (!StringUtilities.isEmpty(dataModelNodeName)) {
            node.setName(dataModelNodeName);
        }
        String s = element.getAttribute(ATTRIBUTE_DATA_TYPE);
        // A missing data type falls back to TEXT, so this setter always runs and resets any
        // earlier type; an unknown name makes valueOf throw IllegalArgumentException, which is not
        // caught.
        DataModelNodeDataType dataType = StringUtilities.isEmpty(s) ? DataModelNodeDataType.TEXT
                : DataModelNodeDataType.valueOf(s);
        // The data type must be set before Settings are read, because validation values and
        // formats are converted according to it.
        node.setDataType(dataType);

        // The boolean flags below follow the same rule: set only when the attribute is present,
        // parsed with Boolean.valueOf.
        s = element.getAttribute(ATTRIBUTE_MULTIPLE);
        if (!StringUtilities.isEmpty(s)) {
            node.setMultiple(Boolean.valueOf(s));
        }

        s = element.getAttribute(ATTRIBUTE_SEARCHABLE);
        if (!StringUtilities.isEmpty(s)) {
            node.setSearchable(Boolean.valueOf(s));
        }

        s = element.getAttribute(ATTRIBUTE_HIDDEN);
        if (!StringUtilities.isEmpty(s)) {
            node.setHiddenInternal(Boolean.valueOf(s));
        }

        s = element.getAttribute(ATTRIBUTE_REQUIRES_JVM);
        if (!StringUtilities.isEmpty(s)) {
            node.setRequiresJVM(Boolean.valueOf(s));
        }

        s = element.getAttribute(ATTRIBUTE_DEPRECATION);
        if (!StringUtilities.isEmpty(s)) {
            node.setDeprecation(s);
        }

        // The hierarchical setting is read only for MetadataNode instances, even though the saver
        // writes it for every node that can have a value.
        if (node instanceof MetadataNode) {
            s = element.getAttribute(ATTRIBUTE_HIERARCHICAL);
            if (!StringUtilities.isEmpty(s)) {
                try {
                    // Unlike data-type, an unknown value here is logged and ignored, leaving the
                    // node's current setting.
                    DataModelNode.Hierarchical value = DataModelNode.Hierarchical.valueOf(s);
                    node.setHierarchical(value);
                } catch (IllegalArgumentException e) {
                    Debug.message("Invalid value '" + s + "' found in the attribute '" + ATTRIBUTE_HIERARCHICAL +
                        "'", 3);
                }
            }
        }

        // Every Settings child is processed in document order, so a later one can override values
        // from an earlier one.
        Node childNode = element.getFirstChild();
        while (childNode != null) {
            short nodeType = childNode.getNodeType();
            String localName = childNode.getNodeName();

            if (nodeType == Node.ELEMENT_NODE && ELEMENT_SETTINGS.equals(localName)) {
                loadSettings(childNode, node);
            }

            childNode = childNode.getNextSibling();
        }
    }

    /**
     * Dispatches the typed children of one Settings element, then reads its Script child.
     */
    private void loadSettings(final Node settingsNode, final DataModelNode node) {

        Node childNode = settingsNode.getFirstChild();
        while (childNode != null) {
            short nodeType = childNode.getNodeType();
            String localName = childNode.getNodeName();

            // Unknown element names inside Settings are skipped without an error.
            if (nodeType == Node.ELEMENT_NODE) {
                if (ELEMENT_VALIDATION.equals(localName)) {
                    loadValidation((Element) childNode, node);
                } else if (ELEMENT_FORMAT.equals(localName)) {
                    loadFormat((Element) childNode, node);
                } else if (ELEMENT_DESCRIPTION.equals(localName)) {
                    loadDescription((Element) childNode, node);
                } else if (ELEMENT_SUBTYPE.equals(localName)) {
                    loadSubtype((Element) childNode, node);
                }
            }

            childNode = childNode.getNextSibling();
        }
        // The node's script is always set, to null when the Settings element has no Script child.
        node.setScript(DOMUtils.getElementValue((Element) settingsNode,
                ELEMENT_SCRIPT, null));
    }

    /**
     * Looks up a subtype by the CDATA content of the Subtype element.
     */
    private void loadSubtype(Element childNode, DataModelNode node) {
        // Empty content leaves the node's subtype as it was.
        String name = DOMUtils.getElementCDATAContent(childNode);
        if (name != null && !name.isEmpty()) {
            // Look for the subtype
            DataNodeSubtype subtype = mSubtypes.findSubtypeByName(name);
            // An unknown subtype name is ignored silently.
            if (subtype != null) {
                node.setSubtype(subtype);
            }
        }
    }

    /**
     * The description is set unconditionally, so an empty element can clear it.
     */
    private void loadDescription(final Element element, final DataModelNode node) {
        String description = DOMUtils.getElementCDATAContent(element);
        node.setDescription(description);
    }

    /**
     * Fills the node's existing validation object in place and then notifies the node.
     */
    private void loadValidation(final Element element, final DataModelNode node) {
        // The data type passed in is the one set by loadDataModelNodeAttributes, which ran before
        // Settings were read.
        loadValidation(element, node.getValidationValue(), node.getDataType());
        // The notification comes after all fields and values are set.
        node.validationLoaded();
    }

    /**
     * Fills a validation object from a Validation element; also reachable without a node by
     * passing the validation and data type directly.
     */
    public static void loadValidation(final Element element,
                                      DataModelNodeValidation validation, DataModelNodeDataType dataType) {
        // The validation type is read first because the value conversion below switches on it; a
        // missing attribute keeps the object's current type.
        String attribute = element.getAttribute(ATTRIBUTE_VALIDATION_TYPE);
        if (!StringUtilities.isEmpty(attribute)) {
            validation.setValidationType(ValidationType.valueOf(attribute));
        }

        attribute = element.getAttribute(ATTRIBUTE_DIALOG_FIELD);
        if (!StringUtilities.isEmpty(attribute)) {
            validation.setDialogField(DataModelNodeFieldType
                    .valueOf(attribute));
        }

        attribute = element.getAttribute(ATTRIBUTE_DATAMODELNODE_NAME);
        if (!StringUtilities.isEmpty(attribute)) {
            validation.setDataModelNodePath(attribute);
        }

        // getAttribute returns an empty string for a missing label, so the label is always
        // overwritten.
        validation.setLabel(element.getAttribute(ATTRIBUTE_LABEL));

        // allow-empty-value changes the object only when present; any non-empty text other than
        // "true" sets it to false.
        attribute = element.getAttribute(ATTRIBUTE_ALLOW_EMPTY_VALUE);
        Boolean allowEmpty = StringUtilities.isEmpty(attribute) ? null : Boolean.valueOf(attribute);
        if (allowEmpty != null) {
            validation.setEmptyValueAllowed(allowEmpty);
        }

        attribute = element.getAttribute(ATTRIBUTE_OPERATOR);
        if (!StringUtilities.isEmpty(attribute)) {
            validation.setValidationOperator(ValidationOperator
                    .valueOf(attribute));
        }

        // Values from every Values element are gathered into one list in document order.
        List<ValidationValue> values = new ArrayList<ValidationValue>();
        for (Node childNode = element.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
            if (childNode.getNodeType() == Node.ELEMENT_NODE && ELEMENT_VALIDATION_VALUES.equals(childNode.getNodeName())) {
                for (Node valuesChildNode = childNode.getFirstChild(); valuesChildNode != null; valuesChildNode = valuesChildNode.getNextSibling()) {
                    // Only Value elements inside Values are read; other children are skipped.
                    if (valuesChildNode.getNodeType() == Node.ELEMENT_NODE && ELEMENT_VALIDATION_VALUE.equals(valuesChildNode.getNodeName())) {
                        Element valuesChildElement = (Element) valuesChildNode;
                        String value = null;
                        String description = null;
                        // An id of 0 means no valId attribute, matching the saver, which writes
                        // valId only for non-zero ids; a non-numeric valId throws
                        // NumberFormatException.
                        int id = 0;
                        boolean isCurrentDateTime = false;

                        if (valuesChildElement.hasAttribute(ATTRIBUTE_CONTENT)) {
                            value = valuesChildElement.getAttribute(ATTRIBUTE_CONTENT);
                        }

                        if (valuesChildElement.hasAttribute(ATTRIBUTE_DESCRIPTION)) {
                            description = valuesChildElement.getAttribute(ATTRIBUTE_DESCRIPTION);
                        }

                        if (valuesChildElement.hasAttribute(ATTRIBUTE_VAL_ID)) {
                            id = Integer.parseInt(valuesChildElement.getAttribute(ATTRIBUTE_VAL_ID));
                        }

                        // currentDateTime matters only for DATE and TIME validations, where it
                        // replaces the parsed content.
                        if (valuesChildElement.hasAttribute(ATTRIBUTE_CURRENT_DATE_TIME)) {
                            isCurrentDateTime = Boolean.parseBoolean(valuesChildElement.getAttribute(ATTRIBUTE_CURRENT_DATE_TIME));
                        }

                        // The content string is kept as is unless the validation type calls for a
                        // conversion.
                        Object targetValue = value;

                        // A Value without content is added with a null value and skips conversion
                        // entirely.
                        if (targetValue != null) {
                            switch (validation.getValidationType()) {
                                // TEXT_LENGTH shares the whole-number conversion, so its values
                                // hold lengths such as "10" rather than text.
                                case TEXT_LENGTH:
                                case WHOLE_NUMBER:
                                    targetValue = DataModelNodeValueSerializer
                                            .deserializeWholeNumber(targetValue
                                                    .toString());
                                    break;

                                // Decimal values use the serializer's number form, the same one
                                // DataModelNodeValueSerializer.serialize writes back.
                                case DECIMAL_NUMBER:
                                    targetValue = DataModelNodeValueSerializer
                                            .deserializeNumber(targetValue
                                                    .toString());
                                    break;

                                case DATE:
                                    // The saver writes an empty content attribute together with
                                    // currentDateTime, which keeps the value non-null so this
                                    // branch is reached and yields the live-time marker.
                                    if (isCurrentDateTime) {
                                        targetValue = new CurrentDateTimeValue();
                                        break;
                                    }
                                    // Dates use the MEDIUM style in Locale.US, the same format
                                    // saveDataModelNodeValidation writes, so values survive a save
                                    // and reload.
                                    try {
                                        DateFormat format = DateFormat
                                                .getDateInstance(DateFormat.MEDIUM, Locale.US);
                                        targetValue = format.parse(value);
                                    } catch (ParseException e) {
                                        // Unparseable text becomes a null value that is still
                                        // added to the list, so the number and position of values
                                        // are preserved.
                                        targetValue = null;
                                    }
                                    break;
                                // Times are handled like dates but with the MEDIUM time format,
                                // matching the TIME branch of the saver.
                                case TIME:
                                    if (isCurrentDateTime) {
                                        targetValue = new CurrentDateTimeValue();
                                        break;
                                    }
                                    try {
                                        DateFormat format = DateFormat
                                                .getTimeInstance(DateFormat.MEDIUM, Locale.US);
                                        targetValue = format.parse(value);
                                    } catch (ParseException e) {
                                        targetValue = null;
                                    }
                                    break;

                                case LIST:
                                    // List entries become numbers only for NUMBER nodes; for every
                                    // other data type they stay strings.
                                    if (DataModelNodeDataType.NUMBER.equals(dataType)) {
                                        // Converting to number in case the data type is number
                                        targetValue = DataModelNodeValueSerializer.deserializeNumber(targetValue.toString());
                                    }
                                    break;

                                default:
                            }
                        }
                        // Every Value element adds exactly one entry, whatever the conversion
                        // result.
                        values.add(new ValidationValue(targetValue,
                                description, id));
                    }
                }

            } else if (childNode.getNodeType() == Node.ELEMENT_NODE && ELEMENT_ERROR_MESSAGE.equals(childNode.getNodeName())) {
                // Error message and script come from CDATA content; when several such elements
                // appear, the last one wins.
                String errorMessage = DOMUtils.getElementCDATAContent((Element) childNode);
                validation.setErrorMessage(errorMessage);

            } else if (childNode.getNodeType() == Node.ELEMENT_NODE && ELEMENT_SCRIPT.equals(childNode.getNodeName())) {
                String validationScript = DOMUtils.getElementCDATAContent((Element) childNode);
                validation.setScript(validationScript);

            }
        }
        // The values array is always replaced, so a Validation element without Values leaves an
        // empty array.
        validation.setValues(values.toArray(new ValidationValue[values.size()]));
    }

    /**
     * Dispatches Input, Output and Edit children to the matching format kind; other children are
     * ignored.
     */
    private void loadFormat(final Element element, final DataModelNode node) {
        for (Node childNode = element.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                Element formatElement = (Element) childNode;
                if (ELEMENT_INPUT.equals(childNode.getNodeName())) {
                    loadFormatData(formatElement, node, FormatType.INPUT_FORMAT);
                } else if (ELEMENT_OUTPUT.equals(childNode.getNodeName())) {
                    loadFormatData(formatElement, node, FormatType.OUTPUT_FORMAT);
                } else if (ELEMENT_EDIT.equals(childNode.getNodeName())) {
                    loadFormatData(formatElement, node, FormatType.EDIT_FORMAT);
                }
            }
        }
    }

    private void loadFormatData(final Element element, final DataModelNode node, final FormatType formatType) {
        // Returns without change when there is no node to receive the format.
        if (node == null) {
            return;
        }
        // The node's data type chooses which format class is built.
        AbstractValueFormat format = loadFormatData(element, formatType,
                node.getDataType());
        // The format is stored under the slot matching its kind; an unsupported data type stores
        // null there.
        if (formatType.isOutput()) {
            node.setOutputFormat(format);
        } else if (formatType.isInput()) {
            node.setInputFormat(format);
        } else if (formatType.isEdit()) {
            node.setEditFormat(format);
        }
    }

    /**
     * Builds a format for one kind and data type, starting from the Locale.US defaults and
     * overriding only the attributes that are present.
     */
    public static AbstractValueFormat loadFormatData(final Element element,
                                                     final FormatType formatType, final DataModelNodeDataType dataType) {
        AbstractValueFormat format = null;

        // Each case reads only the attributes of its data type; other data types fall to default
        // and return null.
        switch (dataType) {
            // Edit formats are not output, so they start from the input default just like Input.
            case NUMBER:
                NumberValueFormat numberFormat = formatType.isOutput() ? NumberValueFormat
                        .createOutputDefault(Locale.US) : NumberValueFormat
                        .createInputDefault(Locale.US);
                // Boolean.parseBoolean returns true only for "true" in any letter case.
                if (element.hasAttribute(ATTRIBUTE_USE_CURRENT_LOCALE)) {
                    numberFormat.setUseLocaleSettings(Boolean.parseBoolean(element
                            .getAttribute(ATTRIBUTE_USE_CURRENT_LOCALE)));
                }

                // An unknown formatting type resets the type to NUMBER instead of keeping the
                // default.
                if (element.hasAttribute(ATTRIBUTE_FORMATTING_TYPE)) {
                    try {
                        numberFormat.setType(NumberValueFormatType
                                .valueOf(element
                                        .getAttribute(ATTRIBUTE_FORMATTING_TYPE)));
                    } catch (Exception e) {
                        numberFormat.setType(NumberValueFormatType.NUMBER);
                    }
                }

                if (element.hasAttribute(ATTRIBUTE_DECIMAL_SEPARATOR)) {
                    try {
                        int i = Integer.parseInt(element
                                .getAttribute(ATTRIBUTE_DECIMAL_SEPARATOR));
                        // Separators are stored as integer character codes, so "44" gives a comma
                        // and "46" a period; non-numeric text is ignored, and
                        // saveDataModelNodeFormatData writes the same codes back.
                        numberFormat.setDecimalSeparator((char) i);
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                }

                if (element.hasAttribute(ATTRIBUTE_THOUSAND_SEPARATOR)) {
                    try {
                        int i = Integer.parseInt(element
                                .getAttribute(ATTRIBUTE_THOUSAND_SEPARATOR));
                        numberFormat.setThousandSeparator((char) i);
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                }

                // Fractional digits and leading zeros are plain integers; malformed text keeps the
                // default value.
                if (element.hasAttribute(ATTRIBUTE_FRACTIONAL_DIGITS)) {
                    try {
                        numberFormat.setFractionalDigits(Integer.parseInt(element
                                .getAttribute(ATTRIBUTE_FRACTIONAL_DIGITS)));
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                }

                if (element.hasAttribute(ATTRIBUTE_LEADING_ZEROS)) {
                    try {
                        numberFormat.setLeadingZeroes(Integer.parseInt(element
                                .getAttribute(ATTRIBUTE_LEADING_ZEROS)));
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                }

                if (element.hasAttribute(ATTRIBUTE_CURRENCY_SYMBOL)) {
                    numberFormat.setCurrencySymbol(element
                            .getAttribute(ATTRIBUTE_CURRENCY_SYMBOL));
                }

                // An unknown currency format name is ignored and keeps the default.
                if (element.hasAttribute(ATTRIBUTE_CURRENCY_FORMAT)) {
                    try {
                        numberFormat.setCurrencyFormatType(CurrencyFormatType
                                .valueOf(element
                                        .getAttribute(ATTRIBUTE_CURRENCY_FORMAT)));
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                if (element.hasAttribute(ATTRIBUTE_TEXT_PREFIX)) {
                    numberFormat.setTextPrefix(element
                            .getAttribute(ATTRIBUTE_TEXT_PREFIX));
                }

                if (element.hasAttribute(ATTRIBUTE_TEXT_SUFFIX)) {
                    numberFormat.setTextSuffix(element
                            .getAttribute(ATTRIBUTE_TEXT_SUFFIX));
                }

                // The caller receives a clone of the configured object rather than numberFormat
                // itself.
                format = numberFormat.clone();
                break;

            // Each date setting starts from the default and is overridden only when its attribute
            // is present and valid.
            case DATETIME:
                DateValueFormat defaultDateFormat = formatType.isOutput() ? DateValueFormat
                        .createOutputDefault(Locale.US) : DateValueFormat
                        .createInputDefault(Locale.US);

                boolean useCurrentLocale = defaultDateFormat
                        .isUseLocaleSettings();
                if (element.hasAttribute(ATTRIBUTE_USE_CURRENT_LOCALE)) {
                    useCurrentLocale = Boolean.parseBoolean(element
                            .getAttribute(ATTRIBUTE_USE_CURRENT_LOCALE));
                }

                // date-style is an integer; malformed text falls back to the default style.
                int dateStyle = defaultDateFormat.getDateStyle();
                if (element.hasAttribute(ATTRIBUTE_DATE_STYLE)) {
                    try {
                        dateStyle = Integer.parseInt(element
                                .getAttribute(ATTRIBUTE_DATE_STYLE));
                    } catch (NumberFormatException e) {
                        dateStyle = defaultDateFormat.getDateStyle();
                    }
                }

                // An unknown date type name keeps the default type.
                DateValueType type = defaultDateFormat.getType();
                if (element.hasAttribute(ATTRIBUTE_DATE_TYPE)) {
                    try {
                        type = DateValueType.valueOf(element
                                .getAttribute(ATTRIBUTE_DATE_TYPE));
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                // The date pattern is copied verbatim; an empty attribute yields an empty pattern
                // rather than the default.
                String datePattern = defaultDateFormat.getDateFormat();
                if (element.hasAttribute(ATTRIBUTE_DATE_FORMAT)) {
                    datePattern = element.getAttribute(ATTRIBUTE_DATE_FORMAT);
                }

                // A new format object is built from the four resolved values.
                format = new DateValueFormat(datePattern, useCurrentLocale,
                        dateStyle, type);
                break;

            case TEXT:
                // Only output text formats carry a prefix and suffix; input and edit text formats
                // are always the defaults.
                if (formatType.isOutput()) {
                    TextValueFormat defaultTextFormat = TextValueFormat.createDefault();
                    String prefix = defaultTextFormat.getTextPrefix();
                    if (element.hasAttribute(ATTRIBUTE_TEXT_PREFIX)) {
                        prefix = element.getAttribute(ATTRIBUTE_TEXT_PREFIX);
                    }
                    String suffix = defaultTextFormat.getTextSuffix();
                    if (element.hasAttribute(ATTRIBUTE_TEXT_SUFFIX)) {
                        suffix = element.getAttribute(ATTRIBUTE_TEXT_SUFFIX);
                    }
                    format = new TextValueFormat(prefix, suffix);
                } else {
                    // The element's attributes are not read for input and edit text formats.
                    format = TextValueFormat.createDefault();
                }
                break;

            // True and false texts override the defaults when present, even if empty.
            case BOOLEAN:
                BooleanValueFormat defaultBooleanFormat = formatType.isOutput() ? BooleanValueFormat
                        .createOutputDefault() : BooleanValueFormat
                        .createInputDefault();

                String trueValue = defaultBooleanFormat.getTrueValue();
                if (element.hasAttribute(ATTRIBUTE_TRUE_VALUE)) {
                    trueValue = element.getAttribute(ATTRIBUTE_TRUE_VALUE);
                }

                String falseValue = defaultBooleanFormat.getFalseValue();
                if (element.hasAttribute(ATTRIBUTE_FALSE_VALUE)) {
                    falseValue = element.getAttribute(ATTRIBUTE_FALSE_VALUE);
                }

                // A new format object is built from the two resolved texts.
                format = new BooleanValueFormat(trueValue, falseValue);
                break;


            // Data types without a case return null, and no escape options or script are applied.
            default:
        }

        // Escape options apply only to output formats.
        if (formatType.isOutput()) {
            if (format != null) {
                Element escapeOptionsElement = DOMUtils.getChildElement(element, ELEMENT_ESCAPE_OPTIONS);
                if (escapeOptionsElement != null) {
                    // escape options given as a child element
                    int escapeOptions = FormatterConfigurationParser.readEscapeOptions(escapeOptionsElement);
                    // The child element takes precedence and turns off default escaping, even if
                    // the attribute is also present.
                    format.setEscapeOptions(escapeOptions);
                    format.setUseDefaultEscapeOptions(false);
                } else if (element.hasAttribute(ATTRIBUTE_ESCAPE_OPTIONS)) {
                    // The attribute form is an integer bit mask, parsed here and then extended.
                    int escapeOptions;
                    boolean useDefaultEscapeOptions;

                    // For example, value 3 keeps the flags the saver writes as retain-caret and
                    // retain-underscore (bits 1 and 2) and additionally gains bits 32 and 64.
                    try {
                        escapeOptions = Integer.parseInt(element.getAttribute(ATTRIBUTE_ESCAPE_OPTIONS));

                        // always retain apostrophe and left angle bracket for the attribute form
                        escapeOptions = SpecialCharacters.setRetain(escapeOptions, 32);
                        // Bits 32 and 64 are the ones the saver writes as retain-apostrophe and
                        // retain-left-angle-bracket.
                        escapeOptions = SpecialCharacters.setRetain(escapeOptions, 64);

                        useDefaultEscapeOptions = false;
                    } catch (NumberFormatException e) {
                        // Non-numeric text falls back to the default escaping, with -1 as the
                        // stored mask.
                        escapeOptions = -1;
                        useDefaultEscapeOptions = true;
                    }
                    // When neither the element nor the attribute is present, the format keeps its
                    // own escape settings.
                    format.setEscapeOptions(escapeOptions);
                    format.setUseDefaultEscapeOptions(useDefaultEscapeOptions);
                }

                // load the format script
                format.setScript(DOMUtils.getElementValue(element, ELEMENT_SCRIPT, null));
            }
        } else if (formatType.isInput()) {
            // Input formats also get their script; edit formats never read a Script child here.
            if (format != null) {
                // load the format script
                format.setScript(DOMUtils.getElementValue(element, ELEMENT_SCRIPT, null));
            }
        }

        // May be null for unsupported data types, and callers store it unchanged.
        return format;
    }

    /**
     * Saves the subtypes to the given node
     *
     * @param subtypes the subtypes
     * @param node     the document node to write to
     */
    public static void saveSubtypesToDOM(final DataNodeSubtypes subtypes, final Node node) {
        // The root element is created even when the registry has no subtypes.
        final Element rootNode = DOMUtils.createElement(node, "DataNodeSubtypes");
        List<DataNodeSubtype> subtypesList = subtypes.getSubtypes();
        // A null list produces an empty DataNodeSubtypes element; otherwise subtypes are written
        // in list order.
        if (subtypesList != null) {
            subtypesList.forEach(s -> saveSubtypeToDOM(s, rootNode));
        }
    }

    /**
     * Saves a subtype
     *
     * @param subtype the subtype
     * @param node    the document node to create the subtype element at
     */
    public static void saveSubtypeToDOM(final DataNodeSubtype subtype, final Node node) {
        final Element subtypeNode = DOMUtils.createElement(node, "DataNodeSubtype");
        // The literal attribute names equal ATTRIBUTE_DATA_TYPE and ATTRIBUTE_NAME.
        subtypeNode.setAttribute("data-type", subtype.getDataType().name());
        subtypeNode.setAttribute("name", subtype.getName());
        saveSubtypeSettingsToDOM(subtype, subtypeNode);
    }

    /**
     * Saves the subtypes settings
     *
     * @param subtype the subtype
     * @param node    the document node to create the settings element at
     */
    public static void saveSubtypeSettingsToDOM(final DataNodeSubtype subtype, final Node node) {
        // Settings is always written; its children appear only when they have content.
        final Element settingsNode = DOMUtils.createElement(node, ELEMENT_SETTINGS);

        // Save description
        String description = subtype.getDescription();
        // The description is written as plain text content, while node descriptions go through
        // DOMUtils.createElement with the CDATA flag.
        if (description != null && !description.isEmpty()) {
            DOMUtils.createElement(settingsNode, "Description").setTextContent(description);
        }

        // The validation reuses the same writer as node validations, so both share one format.
        DataModelNodeValidation validation = subtype.getValidation();
        if (validation != null) {
            Element validationNode = DOMUtils.createElement(settingsNode, ELEMENT_VALIDATION);
            saveDataModelNodeValidation(validationNode, validation);
        }

        AbstractValueFormat inputFormat = subtype.getInputFormat();
        AbstractValueFormat outputFormat = subtype.getOutputFormat();
        AbstractValueFormat editFormat = subtype.getEditFormat();
        // The Format element is written only when at least one of the three formats exists.
        if (inputFormat != null || outputFormat != null || editFormat != null) {
            Element formatNode = DOMUtils.createElement(settingsNode, "Format");
            saveDataModelNodeFormat(formatNode, inputFormat, outputFormat, editFormat);
        }
    }

    /**
     * Save the data model to an OutputStream
     *
     * @param outputStream the output stream
     * @return true
     */
    public static boolean saveDataModel(DataModelNode root, OutputStream outputStream) throws IOException {
        // The whole model is built in memory as a DOM tree before any byte is written.
        Document document = DOMUtils.createNewDocument();
        saveToDatamodelDOM(root, document);

        try {
            // IO and transformer errors during serialization are rethrown unchecked, so the
            // declared IOException can only come from building the DOM.
            DOMUtils.serializeDocument(document, outputStream, Boolean.valueOf(true));
            return true;
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Save the data model node into the document parent node
     */
    public static Element saveDataModelNode(DataModelNode node, Node documentParent) throws IOException {
        // Writes one Node element with its attributes and Settings, then either its children or
        // its ref attribute.
        String name = node.getName();
        String multiple = Boolean.toString(node.isMultiple());
        Element element = DOMUtils.createElement(documentParent, ELEMENT_NODE);

        element.setAttribute(ATTRIBUTE_NAME, name);
        element.setAttribute(ATTRIBUTE_MULTIPLE, multiple);
        // Nodes that cannot hold a value omit data-type, searchable and hierarchical, and the
        // loader then assumes TEXT on reload.
        if (node.canHaveValue()) {
            // only nodes with a value have those attributes
            element.setAttribute(ATTRIBUTE_DATA_TYPE, node.getDataType().name());
            element.setAttribute(ATTRIBUTE_SEARCHABLE, Boolean.toString(node.isSearchable()));
            element.setAttribute(ATTRIBUTE_HIERARCHICAL, node.getHierarchical().name());
        }
        // requires-jvm and deprecation are written only when set, which keeps most elements short.
        if (node.isRequiresJVM()) {
            // omit attribute for the most cases
            element.setAttribute(ATTRIBUTE_REQUIRES_JVM, Boolean.toString(node.isRequiresJVM()));
        }
        if (node.isDeprecated(false)) {
            // omit attribute for the most cases
            element.setAttribute(ATTRIBUTE_DEPRECATION, node.getDeprecation(false));
        }

        // Settings is written for every node, even when empty apart from Script.
        Element settings = DOMUtils.createElement(element, ELEMENT_SETTINGS);
        if (node.getDescription() != null) {
            DOMUtils.createElement(settings, ELEMENT_DESCRIPTION, node.getDescription(), true);
        }

        // Only the subtype's name is saved; the loader resolves it through the subtype registry.
        if (node.getSubtype() != null && !node.getSubtype().getName().isEmpty()) {
            DOMUtils.createElement(settings, ELEMENT_SUBTYPE, node.getSubtype().getName());
        }
        if (node.canHaveValue()) {
            DataModelNodeValidation validationValue = node.getValidationValue();
            if (validationValue != null) {
                // The validation is written unless the node has a subtype and reports
                // hasDefaultValidation.
                if (node.getSubtype() == null || !node.hasDefaultValidation()) {
                    Element validation = DOMUtils.createElement(settings, "Validation");
                    saveDataModelNodeValidation(validation, validationValue);
                }
            }

            // Formats are read through the value getters and written when at least one exists.
            AbstractValueFormat inputFormatValue = node.getInputFormatValue();
            AbstractValueFormat outputFormatValue = node.getOutputFormatValue();
            AbstractValueFormat editFormatValue = node.getEditFormatValue();
            if (inputFormatValue != null || outputFormatValue != null || editFormatValue != null) {
                Element format = DOMUtils.createElement(settings, "Format");
                saveDataModelNodeFormat(format, inputFormatValue, outputFormatValue, editFormatValue);
            }
        }
        // Script is created even when the script is null, using the CDATA flag.
        DOMUtils.createElement(settings, "Script", node.getScript(), true);
        // Reference nodes do not write their children; only the referenced file name is stored, so
        // the subtree comes from that file on load.
        if (!node.isReference()) {
            saveDataModelNodeChildren(node, element);
        } else {
            // hidden is not written for reference nodes, because that happens only in
            // saveDataModelNodeChildren.
            String refFile = node.getRefFile();
            element.setAttribute(ATTRIBUTE_REFERENCE, refFile);
            // <Node name="xxx" ref="xxxx"/>
            documentParent.appendChild(element);
        }

        // Metadata attributes are added after the children have been written.
        if (node instanceof MetadataNode) {
            saveMetadataNode(element, (MetadataNode) node);
        }

        return element;
    }

    /**
     * Saves a datamodel node's validation to the specified document element.
     */
    public static void saveDataModelNodeValidation(final Element element, final DataModelNodeValidation validation) {
        // A null validation writes nothing, leaving the element empty.
        if (validation == null) {
            return;
        }
        // Type, allow-empty, dialog field, label and operator are always written, with defaults
        // standing in for null values.
        element.setAttribute(ATTRIBUTE_VALIDATION_TYPE, validation.getValidationType().name());
        element.setAttribute(ATTRIBUTE_ALLOW_EMPTY_VALUE, Boolean.toString(validation.isEmptyValueAllowed()));
        DataModelNodeFieldType dialogField = validation.getDialogField();
        // An empty dialog-field is skipped by the loader, so a null field stays null after a
        // reload.
        element.setAttribute(ATTRIBUTE_DIALOG_FIELD, dialogField == null ? "" : dialogField.name());
        element.setAttribute(ATTRIBUTE_LABEL, validation.getLabel() != null ? validation.getLabel() : "");
        ValidationOperator operator = validation.getValidationOperator();
        // A null operator is saved as ANY, so it reloads as ANY rather than null.
        element.setAttribute(ATTRIBUTE_OPERATOR, operator == null ? ValidationOperator.ANY.name() : operator.name());
        // The node path is written only for DATAMODEL_NODE validations; other types ignore it.
        if (validation.getValidationType() == ValidationType.DATAMODEL_NODE) {
            element.setAttribute(ATTRIBUTE_DATAMODELNODE_NAME, validation.getDataModelNodePath());
        }

        ValidationValue[] values = validation.getValues();
        // A null values array writes no Values element, and the loader then sets an empty array.
        if (values != null) {
            Element valuesNode = DOMUtils.createElement(element, ELEMENT_VALIDATION_VALUES);
            for (ValidationValue value : values) {
                Element valueNode = DOMUtils.createElement(valuesNode, ELEMENT_VALIDATION_VALUE);
                // A non-null value is written as empty content only for the current-time marker;
                // other values get their serialized text.
                String targetValue = "";

                // A null entry writes an empty Value element, which reloads as a null value with
                // id 0.
                if (value != null) {
                    if (value.getValue() != null) {
                        if (value.getValue() instanceof Date) {
                            // TIME validations use the MEDIUM time format and all other Date
                            // values the MEDIUM date format, both in Locale.US, as the loader
                            // expects.
                            if (ValidationType.TIME.equals(validation.getValidationType())) {
                                DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US);
                                targetValue = timeFormat.format(((Date) value
                                        .getValue()));
                            } else {
                                DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                                targetValue = format
                                        .format(((Date) value.getValue()));
                            }
                        } else if (value.getValue() instanceof CurrentDateTimeValue) {
                            // The marker gets currentDateTime="true" alongside an empty content
                            // attribute, which the loader needs to reach its marker branch.
                            valueNode.setAttribute(ATTRIBUTE_CURRENT_DATE_TIME, "true");
                        } else {
                            // Other values, such as numbers and strings, use the serializer
                            // matching the loader's deserializers.
                            targetValue = DataModelNodeValueSerializer
                                    .serialize(value.getValue());
                        }

                        valueNode.setAttribute(ATTRIBUTE_CONTENT, targetValue);
                    }

                    // Zero ids are omitted because the loader defaults to 0.
                    if (value.getID() != 0) {
                        valueNode.setAttribute(ATTRIBUTE_VAL_ID, Integer.toString(value.getID()));
                    }

                    // The description is omitted when empty, and the loader then leaves it null.
                    if (!StringUtilities.isEmpty(value.getDescription())) {
                        valueNode.setAttribute(ATTRIBUTE_DESCRIPTION, value.getDescription());
                    }
                }
            }
        }

        // The error message and the script are written only when non-empty, as CDATA.
        String errorMessage = validation.getErrorMessage();
        if (!StringUtilities.isEmpty(errorMessage)) {
            DOMUtils.createElement(element, ELEMENT_ERROR_MESSAGE,
                    errorMessage, true);
        }

        // Save Script
        String validationScript = validation.getScript();
        if (!StringUtilities.isEmpty(validationScript)) {
            DOMUtils.createElement(element, ELEMENT_SCRIPT, validationScript, true);
        }
    }

    /**
     * Saves the formats to the specified document element.
     */
    public static void saveDataModelNodeFormat(final Element element, AbstractValueFormat inputFormat,
                                               AbstractValueFormat outputFormat, AbstractValueFormat editFormat) {
        // Child elements are written in Input, Output, Edit order; only Output is flagged as
        // output.
        if (inputFormat != null) {
            Element input = DOMUtils.createElement(element, ELEMENT_INPUT);
            saveDataModelNodeFormatData(input, inputFormat, false);
        }
        if (outputFormat != null) {
            Element output = DOMUtils.createElement(element, ELEMENT_OUTPUT);
            // The output flag controls which number and date attributes are written and whether
            // escape options are handled.
            saveDataModelNodeFormatData(output, outputFormat, true);
        }
        if (editFormat != null) {
            Element edit = DOMUtils.createElement(element, ELEMENT_EDIT);
            saveDataModelNodeFormatData(edit, editFormat, false);
        }
    }

    /**
     * Saves the format to the specified formatElement.
     */
    public static void saveDataModelNodeFormatData(final Element formatElement, final AbstractValueFormat format,
                                                   boolean output) {
        // Boolean texts are written only when non-empty; missing ones reload as the defaults.
        if (format instanceof BooleanValueFormat) {
            BooleanValueFormat booleanFormat = (BooleanValueFormat) format;

            if (!StringUtilities.isEmpty(booleanFormat.getTrueValue())) {
                formatElement.setAttribute(ATTRIBUTE_TRUE_VALUE, booleanFormat.getTrueValue());
            }

            if (!StringUtilities.isEmpty(booleanFormat.getFalseValue())) {
                formatElement.setAttribute(ATTRIBUTE_FALSE_VALUE, booleanFormat.getFalseValue());
            }
        } else if (format instanceof NumberValueFormat) {
            NumberValueFormat numberFormat = (NumberValueFormat) format;

            // The locale, type, digits, currency and affix settings are written only for output;
            // input and edit formats keep just the separators.
            if (output) {
                boolean useCurrentLocale = numberFormat.isUseLocaleSettings();
                formatElement.setAttribute(ATTRIBUTE_USE_CURRENT_LOCALE,
                        Boolean.toString(useCurrentLocale));
                formatElement.setAttribute(ATTRIBUTE_FORMATTING_TYPE,
                        numberFormat.getType().name());
                formatElement.setAttribute(ATTRIBUTE_FRACTIONAL_DIGITS,
                        String.valueOf(numberFormat.getFractionalDigits()));
                formatElement.setAttribute(ATTRIBUTE_LEADING_ZEROS,
                        String.valueOf(numberFormat.getLeadingZeros()));
                formatElement.setAttribute(ATTRIBUTE_CURRENCY_SYMBOL,
                        String.valueOf(numberFormat.getCurrencySymbol()));
                formatElement.setAttribute(ATTRIBUTE_CURRENCY_FORMAT,
                        String.valueOf(numberFormat.getCurrencyFormatType()
                                .name()));
                String textPrefix = numberFormat.getTextPrefix() == null ? "" : numberFormat.getTextPrefix();
                formatElement.setAttribute(ATTRIBUTE_TEXT_PREFIX, String.valueOf(textPrefix));
                String textSuffix = numberFormat.getTextSuffix() == null ? "" : numberFormat.getTextSuffix();
                formatElement.setAttribute(ATTRIBUTE_TEXT_SUFFIX, String.valueOf(textSuffix));
            }

            // Separators are written as integer character codes, so a comma becomes "44" and
            // reloads through Integer.parseInt.
            formatElement.setAttribute(ATTRIBUTE_DECIMAL_SEPARATOR,
                    String.valueOf((int) numberFormat.getDecimalSeparator()));
            formatElement.setAttribute(ATTRIBUTE_THOUSAND_SEPARATOR,
                    String.valueOf((int) numberFormat.getThousandSeparator()));
        } else if (format instanceof TextValueFormat) {
            TextValueFormat textFormat = (TextValueFormat) format;

            // An empty prefix or suffix is omitted; the loader reads text affixes only for output
            // formats.
            if (!StringUtilities.isEmpty(textFormat.getTextPrefix())) {
                formatElement.setAttribute(ATTRIBUTE_TEXT_PREFIX, textFormat.getTextPrefix());
            }

            if (!StringUtilities.isEmpty(textFormat.getTextSuffix())) {
                formatElement.setAttribute(ATTRIBUTE_TEXT_SUFFIX, textFormat.getTextSuffix());
            }
        } else if (format instanceof DateValueFormat) {
            DateValueFormat dateFormat = (DateValueFormat) format;

            // The locale, style and type of a date format are written only for output; the pattern
            // is written for every kind.
            if (output) {
                boolean useCurrentLocale = dateFormat.isUseLocaleSettings();
                formatElement.setAttribute(ATTRIBUTE_USE_CURRENT_LOCALE,
                        Boolean.toString(useCurrentLocale));
                formatElement.setAttribute(ATTRIBUTE_DATE_STYLE,
                        String.valueOf(dateFormat.getDateStyle()));
                formatElement.setAttribute(ATTRIBUTE_DATE_TYPE,
                        String.valueOf(dateFormat.getType().name()));
            }

            formatElement.setAttribute(ATTRIBUTE_DATE_FORMAT,
                    String.valueOf(dateFormat.getDateFormat()));
        }

        // Escape options are handled only for output formats, the only kind the loader reads them
        // for.
        if (output) {
            if (format != null) {
                // The attribute form is removed so that only the child element remains, which the
                // loader gives precedence anyway.
                formatElement.removeAttribute(ATTRIBUTE_ESCAPE_OPTIONS);
                // An existing EscapeOptions child is reused, so writing into the same element
                // again does not add a second one.
                Element escapeOptionsElement = DOMUtils.getChildElement(formatElement, ELEMENT_ESCAPE_OPTIONS);
                boolean useDefaultEscapeOptions = format.isUseDefaultEscapeOptions();
                // Default escaping is expressed by the absence of the element.
                if (useDefaultEscapeOptions) {
                    if (escapeOptionsElement != null) {
                        DOMUtils.removeElement(escapeOptionsElement);
                    }
                } else {
                    int options = format.getEscapeOptions();
                    if (escapeOptionsElement == null) {
                        escapeOptionsElement = DOMUtils.createElement(formatElement, ELEMENT_ESCAPE_OPTIONS);
                    }
                    // Each flag bit is written as its own boolean attribute, from bit 1 for caret
                    // to bit 64 for the left angle bracket.
                    escapeOptionsElement.setAttribute(ATTRIBUTE__RETAIN_CARET, Boolean.toString(SpecialCharacters.getRetain(options, 1)));
                    escapeOptionsElement.setAttribute(ATTRIBUTE__RETAIN_UNDERSCORE, Boolean.toString(SpecialCharacters.getRetain(options, 2)));
                    escapeOptionsElement.setAttribute(ATTRIBUTE__RETAIN_SEMICOLON, Boolean.toString(SpecialCharacters.getRetain(options, 4)));
                    escapeOptionsElement.setAttribute(ATTRIBUTE__RETAIN_HASH, Boolean.toString(SpecialCharacters.getRetain(options, 8)));
                    escapeOptionsElement.setAttribute(ATTRIBUTE__RETAIN_STARTING_DOT, Boolean.toString(SpecialCharacters.getRetain(options, 16)));
                    escapeOptionsElement.setAttribute(ATTRIBUTE__RETAIN_APOSTROPHE, Boolean.toString(SpecialCharacters.getRetain(options, 32)));
                    escapeOptionsElement.setAttribute(ATTRIBUTE__RETAIN_LEFT_ANGLE_BRACKET, Boolean.toString(SpecialCharacters.getRetain(options, 64)));
                }
            }
        }

        // Only computed formats get a Script child, appended after any EscapeOptions element.
        if (format != null && format.isComputed()) {
            final Document ownerDocument = formatElement.getOwnerDocument();
            final Element script = ownerDocument.createElement("Script");
            DOMUtils.createElementCDATAContent(script, format.getScript());
            formatElement.appendChild(script);
        }
    }

    /**
     * Save the data model to the given <tt>AbstractContentData</tt>
     * <p>
     * If the content data is a binary container, the model is serialized by
     * {@link #saveDataModel(DataModelNode, OutputStream)}. If it is a XML
     * container, it serializes the model by
     * {@link #saveToDatamodelDOM(DataModelNode,Node)} instead.
     *
     * @param data the content data to put the serialized data model in
     * @throws IOException if there is an IO error during serialization
     */
    public static void saveDataModelToContentData(DataModelNode node,
                                                  AbstractContentData data) throws IOException {
        // XML content receives the DOM root element directly, without serializing to bytes.
        if (data instanceof XMLContentData) {

            Document createNewDocument = DOMUtils.createNewDocument();
            saveToDatamodelDOM(node, createNewDocument);
            ((XMLContentData) data).setXMLContent(createNewDocument
                    .getDocumentElement());
        } else {

            // Any other content data is cast to BinaryContentData; a different type throws
            // ClassCastException.
            ByteArrayInputOutputStream byteArrayInputOutputStream = new ByteArrayInputOutputStream();
            try {
                // The serialized bytes are copied into the content data, and the stream is closed
                // in finally even if saving fails.
                saveDataModel(node, byteArrayInputOutputStream);
                ((BinaryContentData) data)
                        .setContent(byteArrayInputOutputStream.toByteArray());
            } finally {
                byteArrayInputOutputStream.close();
            }
        }
    }

    /**
     * Saves the data model children to the <code>documentParent</code> node.
     */
    public static void saveDataModelNodeChildren(DataModelNode parent, Node documentParent) throws IOException {
        // hidden and deprecation are set on the parent's own element; for the root this is the
        // DataModel element, which the loader applies to the model itself.
        if (parent.isHidden()) {
            ((Element) documentParent).setAttribute(DataModelLoader.ATTRIBUTE_HIDDEN, Boolean.toString(true));
        }

        if (parent.isDeprecated(false)) {
            ((Element) documentParent).setAttribute(DataModelLoader.ATTRIBUTE_DEPRECATION,
                    parent.getDeprecation(false));
        }

        // Children are written in list order, which sets their order in the file.
        List<DataModelNode> children = parent.getChildren();
        for (DataModelNode dataModelNode : children) {
            // Metadata children that are neither top level nor marked for store are left out of
            // the output.
            if (dataModelNode instanceof MetadataNode
                    && !((MetadataNode) dataModelNode).isTopLevel()
                    && !((MetadataNode) dataModelNode).isMarkedForStore()) {
                continue;
            }
            // Each child recurses through saveDataModelNode, which calls back here for its own
            // non-reference children.
            saveDataModelNode(dataModelNode, documentParent);
        }
    }

    /**
     * Saves the data model to the <code>documentParent</code> node.
     */
    public static void saveToDatamodelDOM(DataModelNode root, Node node) throws IOException {
        // The root node's name is not written, since loadDataModel derives the name from the file
        // name on reload.
        Element rootElement = DOMUtils.createElement(node, DataModelLoader.ELEMENT_DATA_MODEL);
        saveDataModelNodeChildren(root, rootElement);
    }

    /**
     * All three metadata attributes are always written, and loadMetadataNodeAttributes reads them
     * back.
     */
    public static void saveMetadataNode(Element element, MetadataNode node) {
        element.setAttribute(DataModelLoader.ATTRIBUTE_CAN_OVERWRITE, Boolean
                .toString(node.canBeOverWritten()));
        element.setAttribute(DataModelLoader.ATTRIBUTE_METADATA_RESOURCE_TYPE,
                Integer.toString(node.getMetadataResourceType()));
        element.setAttribute(ATTRIBUTE_METADATA_INSERT_TO_DOC_RESOURCE_TYPE,
                Integer.toString(node.getMetadataInsertToDocResourceType()));
    }
}
