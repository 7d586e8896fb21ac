package de.dorrevia.tools.util.eclipse;

import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.util.IObjectFilter;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfigurationExtension;
import de.dorrevia.tools.xml.config.ui.tree.TreeContentHelper;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.ModelQueryAdapter;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;
import de.dorrevia.tools.xsd.XSDUtils;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.AbstractNotifier;
import org.eclipse.wst.sse.core.internal.provisional.IModelManager;
import org.eclipse.wst.sse.core.internal.provisional.INodeAdapter;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.validation.internal.ValManager;
import org.eclipse.wst.validation.internal.model.GlobalPreferences;
import org.eclipse.wst.validation.internal.model.GlobalPreferencesValues;
import org.eclipse.wst.validation.internal.ui.ValidateAction;
import org.eclipse.wst.xml.core.internal.Logger;
import org.eclipse.wst.xml.core.internal.XMLCorePlugin;
import org.eclipse.wst.xml.core.internal.catalog.provisional.ICatalog;
import org.eclipse.wst.xml.core.internal.contentmodel.CMAnyElement;
import org.eclipse.wst.xml.core.internal.contentmodel.CMAttributeDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMContent;
import org.eclipse.wst.xml.core.internal.contentmodel.CMDataType;
import org.eclipse.wst.xml.core.internal.contentmodel.CMDocument;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMGroup;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNamedNodeMap;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNodeList;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMAttributeDeclarationImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.internal.modelqueryimpl.ModelQueryExtensionManagerImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.CMDocumentManager;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQueryAction;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.extension.ModelQueryExtensionManager;
import org.eclipse.wst.xml.core.internal.contentmodel.modelqueryimpl.ModelQueryImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.util.CMDocumentCache;
import org.eclipse.wst.xml.core.internal.contentmodel.util.CMVisitor;
import org.eclipse.wst.xml.core.internal.contentmodel.util.DOMNamespaceHelper;
import org.eclipse.wst.xml.core.internal.contentmodel.util.NamespaceInfo;
import org.eclipse.wst.xml.core.internal.contentmodel.util.NamespaceTable;
import org.eclipse.wst.xml.core.internal.document.NodeImpl;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.core.internal.provisional.contenttype.ContentTypeIdForXML;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Contains utility methods related to the "models" for DOM nodes behind the
 * DOM implementation as needed by the visual XML Editor.
 */
public class ContentModelUtils
{
    public static final String PROPERTY_CMDOCUMENT = "CMDocument"; //$NON-NLS-1$

    public static final String PROPERTY_TARGET_NAMESPACE_URI = "http://org.eclipse.wst/cm/properties/targetNamespaceURI"; //$NON-NLS-1$

    public static int MAX_OCCUR_UNBOUNDED = -1;

    public static final CMNode[] EMPTY_ARRAY_OF_CMNODE = new CMNode[0];

    /**
     * One helper instance is shared by every caller of setNodeValue and getNodeValue.
     */
    private static TreeContentHelper mTreeContentHelper = new TreeContentHelper();

    // ===================================================================================================================
    // constructors, private
    // ===================================================================================================================
    private ContentModelUtils()
    {
    }

    // ===================================================================================================================
    // public static methods
    // ===================================================================================================================

    /**
     * Helper method which resolves a CMElementDeclaration as passed to the
     * XSDParser based content model as an XSDElementDeclaration (the underlying
     * instance is wrapped with an XSDElementDeclarationAdapter). To preserve the
     * API of the XSDParser, this helper method must be used.
     */
    public static XSDElementDeclaration resolveElementDeclaration(
            CMElementDeclaration aCMElementDeclaration)
    {
        // Only XSD-backed element declarations can be resolved. Any other declaration, including
        // null, raises an exception.
        if (!(aCMElementDeclaration instanceof XSDImpl.XSDElementDeclarationAdapter))
        {
            throw new RuntimeException(
                    "Unsupported type. Argument must be instance of ElementDeclarationBaseImpl (" + aCMElementDeclaration + ")!");
        }
        XSDImpl.XSDElementDeclarationAdapter elementDeclarationBaseImpl = (XSDImpl.XSDElementDeclarationAdapter) aCMElementDeclaration;
        XSDElementDeclaration elementDeclaration = (XSDElementDeclaration) elementDeclarationBaseImpl
                .getKey();
        return elementDeclaration;
    }

    public static XSDAttributeUse resolveAttributeUse(
            CMAttributeDeclaration aCMAttributeDeclaration)
    {
        if (!(aCMAttributeDeclaration instanceof XSDImpl.XSDAttributeUseAdapter))
        {
            throw new RuntimeException(
                    "Unsupported type. Argument must be instance of XSDAttributeUseAdapter (" + aCMAttributeDeclaration + ")!"); //$NON-NLS-1$
        }
        XSDImpl.XSDAttributeUseAdapter attributeUseAdapter = (XSDImpl.XSDAttributeUseAdapter) aCMAttributeDeclaration;
        XSDAttributeUse attributeUse = (XSDAttributeUse) attributeUseAdapter.getKey();
        return attributeUse;
    }

    public static XSDAttributeDeclaration resolveAttributeDeclaration(
            CMAttributeDeclaration aCMAttributeDeclaration)
    {
        XSDAttributeUse resolveAttributeUse = resolveAttributeUse(aCMAttributeDeclaration);
        XSDAttributeDeclaration attributeDeclaration = resolveAttributeUse
                .getAttributeDeclaration();
        return attributeDeclaration;
    }

    public static XSDModelGroup resolveModelGroup(CMGroup aCMGroup)
    {
        if (aCMGroup instanceof XSDImpl.XSDModelGroupDefinitionAdapter)
        {
            XSDImpl.XSDModelGroupDefinitionAdapter xsdModelGroupDefinitionAdapter = (XSDImpl.XSDModelGroupDefinitionAdapter) aCMGroup;
            XSDModelGroupDefinition modelGroupDefinition = (XSDModelGroupDefinition) xsdModelGroupDefinitionAdapter
                    .getKey();
            // A group definition is unwrapped to the model group it defines.
            XSDModelGroup modelGroup = modelGroupDefinition.getModelGroup();
            return modelGroup;
        }
        if (aCMGroup instanceof XSDImpl.XSDModelGroupAdapter)
        {
            XSDImpl.XSDModelGroupAdapter xsdModelGroupAdapter = (XSDImpl.XSDModelGroupAdapter) aCMGroup;
            XSDModelGroup modelGroup = (XSDModelGroup) xsdModelGroupAdapter.getKey();
            return modelGroup;
        }
        throw new RuntimeException(
                "Unsupported type. Argument must be instance of ElementDeclarationBaseImpl (" + aCMGroup + ")!"); //$NON-NLS-1$
    }

    public static Document getDocument(IStructuredModel model)
    {
        if (!(model instanceof IDOMModel))
        {
            return null;
        }
        IDOMModel domModel = (IDOMModel) model;
        IDOMDocument document = domModel.getDocument();
        return document;
    }

    /**
     * Indicates whether a Comment node is allowed as a child node of the given
     * ElementDeclaration.
     *
     * @param parentEd
     *            a {@link CMElementDeclaration}.
     *
     * @return true if an XML Comment is allowed as a child node of the element
     *         denoted by the passed ElementDeclaration. Otherwise, false.
     */
    public static boolean isCommentAllowed(CMElementDeclaration parentEd)
    {
        int contentType = parentEd.getContentType();
        // Comments are allowed for element, mixed and ANY content, and for the content type
        // numbered 4. All other content types give false.
        if (contentType != CMElementDeclaration.ELEMENT
                && contentType != CMElementDeclaration.MIXED
                && contentType != 4
                && contentType != CMElementDeclaration.ANY)
        {
            return false;
        }
        return true;
    }

    public static boolean isElementAllowed(CMNode cmnode)
    {
        // An attribute never contains elements. Any node other than an attribute or element
        // declaration is rejected with an exception.
        if (cmnode instanceof CMAttributeDeclaration)
        {
            return false;
        }
        if (cmnode instanceof CMElementDeclaration)
        {
            CMElementDeclaration elementDeclaration = (CMElementDeclaration) cmnode;
            return isElementAllowed(elementDeclaration);
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Indicates whether an Element node is allowed as a child node of the given
     * ElementDeclaration.
     *
     * @param parentEd
     *            a {@link CMElementDeclaration}.
     *
     * @return true if an XML Element is allowed as a child node of the element
     *         denoted by the passed ElementDeclaration. Otherwise, false.
     */
    public static boolean isElementAllowed(CMElementDeclaration parentEd)
    {
        int contentType = parentEd.getContentType();
        if (contentType != CMElementDeclaration.ELEMENT
                && contentType != CMElementDeclaration.MIXED && contentType != CMElementDeclaration.ANY)
        {
            return false;
        }
        return true;
    }

    /**
     * Indicates whether some text is allowed as child node of the underlying
     * element.
     *
     * @param cmnode
     *            a {@link CMAttributeDeclaration} or a {@link CMElementDeclaration}.
     *
     * @return true if some text is allowed as child node of the underlying
     *         element. Otherwise, false.
     */
    public static boolean isTextAllowed(CMNode cmnode)
    {
        // An attribute declaration always takes text.
        if (cmnode instanceof CMAttributeDeclaration)
        {
            return true;
        }
        if (cmnode instanceof CMElementDeclaration)
        {
            CMElementDeclaration elementDeclaration = (CMElementDeclaration) cmnode;
            return isTextAllowed(elementDeclaration);
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Indicats whether some text is allowed as child node of the underlying
     * element.
     *
     * @param parentEd
     *            a {@link CMElementDeclaration}.
     *
     * @return true if some text is allowed as child node of the underlying
     *         element. Otherwise, false.
     */
    public static boolean isTextAllowed(CMElementDeclaration parentEd)
    {
        int contentType = parentEd.getContentType();
        // Text is allowed for mixed and ANY content, and for the content type numbered 4.
        // Element-only content gives false.
        if (contentType != CMElementDeclaration.MIXED && contentType != 4
                && contentType != CMElementDeclaration.ANY)
        {
            return false;
        }
        return true;
    }

    public static boolean isRequired(CMNode cmnode)
    {
        if (cmnode instanceof CMAttributeDeclaration)
        {
            CMAttributeDeclaration attrDeclaration = (CMAttributeDeclaration) cmnode;
            return isRequired(attrDeclaration);
        }
        // Group and element declarations count as required when their minOccur is greater than
        // zero. Other node types are rejected with an exception.
        if (cmnode instanceof CMContent)
        {
            CMContent cmcontent = (CMContent) cmnode;
            return isRequired(cmcontent);
        }
        throw new UnsupportedOperationException();
    }

    public static boolean isRequired(CMAttributeDeclaration cmnode)
    {
        int usage = cmnode.getUsage();
        boolean isRequired = usage == CMAttributeDeclaration.REQUIRED;
        return isRequired;
    }

    public static boolean isRequired(CMContent content)
    {
        int minOccur = content.getMinOccur();
        if (minOccur > 0)
        {
            return true;
        }
        return false;
    }

    public static CMDataType getDataType(CMNode node)
    {
        if (node instanceof CMAttributeDeclaration)
        {
            return ((CMAttributeDeclaration) node).getAttrType();
        }
        if (node instanceof CMElementDeclaration)
        {
            return ((CMElementDeclaration) node).getDataType();
        }
        if (node instanceof CMDataType)
        {
            return (CMDataType) node;
        }
        // Only attribute, element and data type nodes are accepted. A null node fails here while
        // the message is built.
        throw new IllegalArgumentException("Unexpected node type passed to getDataType() " + node.getNodeName() + ":" + node.getNodeType()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     *
     * @param node
     *            a {@link CMAttributeDeclaration attribute declaration} or a
     *            {@link CMElementDeclaration element declaration}.
     */
    public static boolean isFixed(CMNode node)
    {
        CMDataType dataType = ContentModelUtils.getDataType(node);
        return isFixed(dataType);
    }

    /**
     * Returns true if the passed data type contains a fixed value
     * declaration. Example:
     *
     * <pre>
     * &lt;xs:attribute name=&quot;attributeName&quot; type=&quot;attributeType&quot; fixed=&quot;Fixed Value&quot; /&gt;
     * </pre>
     *
     * @param cmDataType
     *            a {@link CMDataType}.
     *
     * @return true if the passed data type declares a fixed value.
     *         Otherwise, false.
     */
    public static boolean isFixed(CMDataType cmDataType)
    {
        int impliedValueKind = cmDataType.getImpliedValueKind();
        boolean isFixed = impliedValueKind == 2;
        return isFixed;
    }

    public static boolean hasDefault(CMDataType cmDataType)
    {
        int impliedValueKind = cmDataType.getImpliedValueKind();
        boolean hasDefault = impliedValueKind == 3;
        return hasDefault;
    }

    public static String getDefaultValue(CMDataType cmDataType)
    {
        // Only the implied value kind 3 yields a value. A data type with kind 2, the one isFixed
        // tests, returns null even though it has an implied value.
        if (hasDefault(cmDataType))
        {
            return cmDataType.getImpliedValue();
        }
        return null;
    }

    public static String getDefaultValue(CMNode cmNode)
    {
        if (cmNode instanceof CMAttributeDeclaration)
        {
            CMAttributeDeclaration attributeDeclaration = (CMAttributeDeclaration) cmNode;
            CMDataType attrType = attributeDeclaration.getAttrType();
            return getDefaultValue(attrType);
        }
        else if (cmNode instanceof CMElementDeclaration)
        {
            CMDataType type = ((CMElementDeclaration) cmNode).getDataType();
            return getDefaultValue(type);
        }
        return null;
    }

    public static String[] getEnumeratedValues(INodeDeclaration nodeDeclaration)
    {
        CMNode cmnode = nodeDeclaration.getCMNode();
        return getEnumeratedValues(cmnode);
    }

    public static String[] getEnumeratedValues(CMNode cmnode)
    {
        CMDataType dataType = getDataType(cmnode);
        return getEnumeratedValues(dataType);
    }

    public static String[] getEnumeratedValues(CMDataType dataType)
    {
        return dataType.getEnumeratedValues();
    }

    /**
     * Prints out the passed CMNode including all sub-nodes.
     *
     * @param modelQuery
     *            a modelQuery.
     * @param node
     *            a {@link CMNode node}.
     */
    @Deprecated
    public static void printCM(ModelQuery modelQuery, CMNode node)
    {
        System.out.println("*** printContentModel ***"); //$NON-NLS-1$
        printCM(modelQuery, node, "", "", new HashSet()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // ==========================================================================
    // private static methods
    // ==========================================================================
    private static void printCM(ModelQuery modelQuery, CMNode node, String indent, String indent2,
            Set<CMNode> cmnodes)
    {
        // The set holds only the nodes on the current recursion path. A node shared by two
        // branches is printed in both, while a cycle back to an ancestor stops.
        if (cmnodes.contains(node))
        {
            return;
        }
        cmnodes.add(node);
        try
        {
            String nodeName = node.getNodeName();
            int nodeType = node.getNodeType();
            switch (nodeType)
            {
                case CMNode.ELEMENT_DECLARATION:
                {
                    CMElementDeclaration cmElementDeclaration = (CMElementDeclaration) node;
                    int minOccur = cmElementDeclaration.getMinOccur();
                    int maxOccur = cmElementDeclaration.getMaxOccur();
                    int contentType = cmElementDeclaration.getContentType();
                    String msg = MessageFormat.format(
                            "Element {0} ((minOccur:{1}, maxOccur:{2}, contentType:{3})", nodeName, "" + minOccur, "" + maxOccur, "" + contentType); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    System.out.println(indent + msg);
                    CMDataType nodeDataType = cmElementDeclaration.getDataType();
                    if (nodeDataType != null)
                    {
                        String elementDataTypeNodeName = nodeDataType.getNodeName();
                        int impliedValueKind = nodeDataType.getImpliedValueKind();
                        String impliedValue = nodeDataType.getImpliedValue();
                        String msg2 = MessageFormat.format("  + elementDataTypeName:{0}, impliedValueKind:{1}, impliedValue:{2}", //$NON-NLS-1$
                                elementDataTypeNodeName, "" + impliedValueKind, impliedValue); //$NON-NLS-1$
                        System.out.println(indent + msg2);
                    }
                    // recursive call for the attributes..
                    CMNamedNodeMap attributes = cmElementDeclaration.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++)
                    {
                        CMNode attributeDeclaration = attributes.item(i);
                        printCM(modelQuery, attributeDeclaration, indent2 + "|-.", indent2 + "|  ", //$NON-NLS-1$ //$NON-NLS-2$
                                cmnodes);
                    }
                    // ... and recursive call for the child content
                    CMContent elementContent = cmElementDeclaration.getContent();
                    if (elementContent != null)
                    {
                        printCM(modelQuery, elementContent, indent2 + "|-", indent2 + "| ", //$NON-NLS-1$ //$NON-NLS-2$
                                cmnodes);
                    }
                    break;
                }
                case CMNode.ATTRIBUTE_DECLARATION:
                {
                    CMAttributeDeclaration attributeDeclaration = (CMAttributeDeclaration) node;
                    int usage = attributeDeclaration.getUsage();
                    String msg = MessageFormat.format("Attribute {0} (usage:{1})", nodeName, "" + usage); //$NON-NLS-1$ //$NON-NLS-2$
                    System.out.println(indent + msg);
                    CMDataType attrType = attributeDeclaration.getAttrType();
                    if (attrType != null)
                    {
                        String attrTypeNodeName = attrType.getNodeName();
                        int impliedValueKind = attrType.getImpliedValueKind();
                        String impliedValue = attrType.getImpliedValue();
                        String msg2 = MessageFormat.format(
                                "  + attrTypeNodeName:{0}, impliedValueKind:{1}, impliedValue:{2}, usage:{3}", attrTypeNodeName, //$NON-NLS-1$
                                "" + impliedValueKind, impliedValue, "" + usage); //$NON-NLS-1$ //$NON-NLS-2$
                        System.out.println(indent + msg2);
                    }
                    break;
                }
                case CMNode.ENTITY_DECLARATION:
                {
                    System.out.println(" > Entity declaration " + nodeName); //$NON-NLS-1$
                    break;
                }
                case CMNode.DOCUMENTATION:
                {
                    System.out.println(" > Documentation " + nodeName); //$NON-NLS-1$
                    break;
                }
                case CMNode.GROUP:
                {
                    CMGroup cmGroup = (CMGroup) node;
                    int minOccur = cmGroup.getMinOccur();
                    int maxOccur = cmGroup.getMaxOccur();
                    int operator = cmGroup.getOperator();
                    String msg = MessageFormat.format("Group {0} (operator:{1}, minOccur:{2}, maxOccur:{3})", nodeName, "" + operator, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "" + minOccur, "" + maxOccur); //$NON-NLS-1$ //$NON-NLS-2$
                    System.out.println(indent + msg);
                    CMNodeList childNodes = cmGroup.getChildNodes();
                    for (int i = 0; i < childNodes.getLength(); i++)
                    {
                        CMNode childNode = childNodes.item(i);
                        // A group that lists itself as a child is skipped.
                        if (childNode.equals(node))
                        {
                            continue;
                        }
                        printCM(modelQuery, childNode, indent2 + "|-", indent2 + "| ", cmnodes); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    break;
                }
                default:
                {
                    System.out.println(" > Other CMNode " + nodeName + " (type:" + nodeType + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        }
        finally
        {
            // Removing on the way out is what makes the set track the path rather than every node
            // seen.
            cmnodes.remove(node);
        }
    }

    public static CMNode[] getSubTreeNodes(CMNode node, IObjectFilter<CMNode> aFilter)
    {
        List<CMNode> result = new ArrayList<CMNode>();
        getSubTreeNodes(result, node, aFilter);
        CMNode[] array = result.toArray(new CMNode[result.size()]);
        return array;
    }

    /**
     * Element and attribute declarations are added in visit order. Groups are descended into but
     * not added themselves, and other node types are ignored.
     */
    private static void getSubTreeNodes(List result, CMNode node, IObjectFilter<CMNode> aFilter)
    {
        int nodeType = node.getNodeType();
        switch (nodeType)
        {
            case CMNode.ATTRIBUTE_DECLARATION:
            {
                // A filtered-out attribute is skipped, while a filtered-out element drops its
                // whole sub-tree.
                if (aFilter == null || aFilter.isSelected(node))
                {
                    result.add(node);
                }
                break;
            }
            case CMNode.ELEMENT_DECLARATION:
            {
                // first, add node itself (a rejected element is skipped with its sub-tree)..
                if (aFilter != null && !aFilter.isSelected(node))
                {
                    break;
                }
                result.add(node);
                // second, add the attributes to result..
                CMElementDeclaration cmElementDeclaration = (CMElementDeclaration) node;
                CMNamedNodeMap attributes = cmElementDeclaration.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++)
                {
                    CMNode attributeDeclaration = attributes.item(i);
                    getSubTreeNodes(result, attributeDeclaration, aFilter);
                }
                // ... and get the child content..
                CMContent elementContent = cmElementDeclaration.getContent();
                if (elementContent != null)
                {
                    getSubTreeNodes(result, elementContent, aFilter);
                }
                break;
            }
            case CMNode.GROUP:
            {
                CMGroup cmGroup = (CMGroup) node;
                CMNodeList childNodes = cmGroup.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++)
                {
                    CMNode childNode = childNodes.item(i);
                    getSubTreeNodes(result, childNode, aFilter);
                }
                break;
            }
        }
    }

    /**
     * Returns the sub-nodes of the passed CMNode. Currently, only {@link CMElementDeclaration}s and {@link CMGroup}s
     * are processed.
     */
    public static CMNode[] getSubNodes(CMNode node)
    {
        int nodeType = node.getNodeType();
        List<CMNode> result = new ArrayList<CMNode>();
        switch (nodeType)
        {
            case CMNode.ELEMENT_DECLARATION:
            {
                // add the attributes to result..
                CMElementDeclaration cmElementDeclaration = (CMElementDeclaration) node;
                CMNamedNodeMap attributes = cmElementDeclaration.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++)
                {
                    CMNode attributeDeclaration = attributes.item(i);
                    result.add(attributeDeclaration);
                }
                // ... and get the child content..
                CMContent elementContent = cmElementDeclaration.getContent();
                if (elementContent != null)
                {
                    // The element's content node itself is not added, only what lies below it.
                    CMNode[] children = getSubNodes(elementContent);
                    List<CMNode> asList = Arrays.asList(children);
                    result.addAll(asList);
                }
                break;
            }
            case CMNode.GROUP:
            {
                CMGroup cmGroup = (CMGroup) node;
                CMNodeList childNodes = cmGroup.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++)
                {
                    CMNode childNode = childNodes.item(i);
                    // Each group child is added before its own sub-nodes, giving a depth-first,
                    // pre-order list.
                    result.add(childNode);

                    CMNode[] children = getSubNodes(childNode);
                    List<CMNode> asList = Arrays.asList(children);
                    result.addAll(asList);
                }
                break;
            }
        }

        CMNode[] array = result.toArray(new CMNode[result.size()]);
        return array;
    }

    /**
     * Returns the child of the passed CMNode with the passed name.
     *
     * @param parent
     *            a {@link CMNode CMNode} for which the child should be found; must not be null.
     * @param name
     *            a {@link String} denoting the name of the CMNodes to find; must not be null.
     */
    public static CMNode getChild(CMNode parent, String name)
    {
        List<?> children = getChildren(parent);
        for (Iterator iterator = children.iterator(); iterator.hasNext();)
        {
            CMNode child = (CMNode) iterator.next();
            // The first child whose node name equals the given name wins.
            if (child.getNodeName().equals(name))
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns the child of the passed DOM node with the passed name.
     *
     * @param element
     *            a {@link Element DOM node element} for which the child should be found; must not be null.
     * @param name
     *            a {@link String} denoting the name of the CMNodes to find; must not be null.
     */
    public static CMNode getChild(Element element, String name)
    {
        List<?> children = getChildren(element);
        for (Iterator iterator = children.iterator(); iterator.hasNext();)
        {
            CMNode child = (CMNode) iterator.next();
            if (child.getNodeName().equals(name))
            {
                return child;
            }
        }
        return null;
    }

    public static List<CMNode> getChildren(CMNode node)
    {
        return getChildren(node, null);
    }

    /**
     * Returns the child nodes (attributes and child elements) of the passed CMNode.
     *
     * @param node
     *            a {@link CMNode}.
     * @param objectFilter
     *            an {@link IObjectFilter} selecting the children to return; may be null.
     */
    public static List<CMNode> getChildren(CMNode node, IObjectFilter<CMNode> objectFilter)
    {
        List<CMNode> result = new ArrayList<CMNode>();
        getChildren(node, null, result, objectFilter);
        return result;
    }

    private static void getChildren(CMNode cmnode, CMNode parent, List<CMNode> result,
            IObjectFilter<CMNode> objectFilter)
    {
        // The node passed in is the root. It is expanded but never added itself. Only non-root
        // declarations reached from it are added, and only if XSD-backed and accepted by the
        // filter.
        boolean isRoot = parent == null;
        int nodeType = cmnode.getNodeType();
        switch (nodeType)
        {
            case CMNode.ATTRIBUTE_DECLARATION:
                // An attribute passed as root adds nothing.
                if (!isRoot && cmnode instanceof XSDImpl.XSDAttributeUseAdapter
                        && (objectFilter == null || objectFilter.isSelected(cmnode)))
                    result.add(cmnode);
                break;
            case CMNode.ELEMENT_DECLARATION:
                CMElementDeclaration cmElementDeclaration = (CMElementDeclaration) cmnode;
                // A non-root element is added without descending into its own attributes or
                // content, so only direct children are collected.
                if (!isRoot)
                {
                    if (cmnode instanceof XSDImpl.XSDElementDeclarationAdapter
                            && (objectFilter == null || objectFilter.isSelected(cmnode)))
                        result.add(cmnode);

                    break;
                }

                // recursive call for the available attributes..
                List<CMAttributeDeclaration> availableAttrList = getAttributesOfElement(cmElementDeclaration);
                for (CMAttributeDeclaration attributeDeclaration : availableAttrList)
                    getChildren(attributeDeclaration, cmnode, result, objectFilter);

                // ... and recursive call for the child content
                CMContent elementContent = cmElementDeclaration.getContent();
                if (elementContent != null)
                    getChildren(elementContent, cmnode, result, objectFilter);
                break;
            case CMNode.GROUP:
                CMGroup cmGroup = (CMGroup) cmnode;
                // Only element declarations directly inside the group are followed. Nested groups
                // and other node types are ignored.
                List<CMElementDeclaration> childElements = getChildrenOfElement(cmGroup);
                for (CMElementDeclaration childNode : childElements)
                    getChildren(childNode, cmnode, result, objectFilter);
                break;
        }
    }

    public static List<CMNode> getChildren(Element element)
    {
        return getChildren(element, null);
    }

    public static List<CMNode> getChildren(Element element, IObjectFilter<CMNode> objectFilter)
    {
        ModelQuery modelQuery = getModelQuery(element);
        CMElementDeclaration ed = getCMElementDeclaration(element);
        List<CMNode> result = new ArrayList<CMNode>();
        getChildren(modelQuery, ed, element, ed, result, objectFilter);
        return result;
    }

    /**
     * The root declaration must be XSD-backed, since its attributes are resolved through the XSD
     * model.
     */
    private static void getChildren(ModelQuery modelQuery, CMNode node, Element rootElement,
            CMElementDeclaration root, List<CMNode> result,
            IObjectFilter<CMNode> objectFilter)
    {
        // recursive call for the available attributes..
        List<CMAttributeDeclaration> availableAttrList = getAttributesOfElement(root);

        // ... and recursive call for the child content
        List<CMNode> availableElementList = getAvailableContent(rootElement, root, ModelQuery.INCLUDE_CHILD_NODES);
        // The element declaration is passed as the parent, so every attribute and available child
        // is treated as non-root. Data types in the available content match no case and are
        // ignored.
        for (CMNode child : availableAttrList)
            getChildren(child, node, result, objectFilter);
        for (CMNode child : availableElementList)
            getChildren(child, node, result, objectFilter);
    }

    public static String resolveModelBaseLocation(Document aDOMDocument)
    {
        NamespaceTable namespaceTable = new NamespaceTable(aDOMDocument);
        Element documentElement = aDOMDocument.getDocumentElement();
        namespaceTable.addElement(documentElement);
        String nodeName = documentElement.getNodeName();
        String prefix = DOMNamespaceHelper.getPrefix(nodeName);
        // The root element's prefix must have a namespace binding, because namespaceInfo is
        // dereferenced without a null check.
        NamespaceInfo namespaceInfo = namespaceTable.getNamespaceInfoForPrefix(prefix);
        String uri = namespaceInfo.uri;

        ICatalog catalog = XMLCorePlugin.getDefault().getDefaultXMLCatalog();
        String locationHint = namespaceInfo.locationHint;
        String resolvePublic = null;
        try
        {
            // Any failure of the catalog lookup is treated as unresolved.
            resolvePublic = catalog.resolvePublic(uri, locationHint);
        }
        catch (Exception e)
        {
            resolvePublic = null;
        }
        if (resolvePublic != null)
            return resolvePublic;

        // Falls back to the location hint, which may itself be null.
        return locationHint;
    }

    public static ModelQuery getModelQuery(Node node)
    {
        Document ownerDocument = node.getOwnerDocument();
        return getModelQuery(ownerDocument);
    }

    public static ModelQuery getModelQuery(Document document)
    {
        ModelQuery modelQuery = ModelQueryUtil.getModelQuery(document);
        return modelQuery;
    }

    public static CMNode getNodeDeclaration(Node aNode)
    {
        ModelQuery modelQuery = getModelQuery(aNode);
        short nodeType = aNode.getNodeType();
        switch (nodeType)
        {
            case Node.ATTRIBUTE_NODE:
            {
                CMAttributeDeclaration attributeDeclaration = getCMAttributeDeclaration((Attr) aNode);
                if (attributeDeclaration instanceof XSDImpl.XSDAttributeUseAdapter)
                {
                    return attributeDeclaration;
                }
                break;
            }
            case Node.ELEMENT_NODE:
            {
                CMElementDeclaration ownElementDeclaration = getCMElementDeclaration((Element) aNode);
                if (ownElementDeclaration == null)
                    return null;

                CMElementDeclaration elementDeclaration;
                // If the element's own declaration is not XSD-backed, the model query's
                // declaration is tried. Only XSD-backed declarations are ever returned.
                if (ownElementDeclaration instanceof XSDImpl.XSDElementDeclarationAdapter)
                {
                    elementDeclaration = ownElementDeclaration;
                }
                else
                {
                    CMElementDeclaration modelElementDeclaration = modelQuery
                            .getCMElementDeclaration((Element) aNode);
                    elementDeclaration = modelElementDeclaration;
                }
                if (elementDeclaration instanceof XSDImpl.XSDElementDeclarationAdapter)
                {
                    return elementDeclaration;
                }
                break;
            }
        }
        // Attributes without an XSD-backed declaration, and all other node types, yield null.
        return null;
    }

    /**
     * Returns the corresponding <code>CMAttributeDeclaration</code> for the passed <code>Attr</code> implementation.
     *
     * @param attr
     *            an <code>Attr</code> as managed by eclipse wst
     *
     * @return the corresponding <code>CMAttributeDeclaration</code>; may be null.
     */
    public static CMAttributeDeclaration getCMAttributeDeclaration(Attr attr)
    {
        CMAttributeDeclaration result = null;

        Element element = attr.getOwnerElement();
        if (element != null)
        {
            CMElementDeclaration ed = getCMElementDeclaration(element);
            if (ed != null)
            {
                result = (CMAttributeDeclaration) ed.getAttributes().getNamedItem(attr.getName());
                // NOTE: getName() returns name with XML namespace prefix (if exists);
                // for prefixed attributes we must use the name without namespace prefix
                if (result == null)
                {
                    String name = DOMNamespaceHelper.getUnprefixedName(attr.getName());
                    result = (CMAttributeDeclaration) ed.getAttributes().getNamedItem(name);
                }
            }
        }
        return result;
    }

    public static CMDocument buildCMDocument(ModelQuery modelQuery, String xsdSchemaName)
    {
        CMDocumentManager documentManager = modelQuery.getCMDocumentManager();
        String xsdURI = EclipseInternalUtils.resolveXMLSchemaURI(xsdSchemaName);
        CMDocument buildCMDocument = documentManager.buildCMDocument(xsdSchemaName, xsdURI,
                "XSD"); //$NON-NLS-1$
        return buildCMDocument;
    }

    // ==========================================================================
    // API to Adapt XSD model objects from XSDParser package
    // ==========================================================================

    /**
     * Invokes the static method on class {@link org.eclipse.wst.xsd.contentmodel.internal.XSDImpl XSDImpl} with the
     * passed Notifier.
     *
     * @param notifier
     *            a {@link Notifier}
     *
     * @return a {@link CMNode}.
     */
    public static CMNode getAdapter(Notifier notifier)
    {
        return XSDImpl.getAdapter(notifier);
    }

    public static CMAttributeDeclaration getAdapter(XSDAttributeUse xsdAttributeUse)
    {
        return (CMAttributeDeclaration) getAdapter((Notifier) xsdAttributeUse);
    }

    public static CMElementDeclaration getAdapter(XSDElementDeclaration xsdElementDeclaration)
    {
        return (CMElementDeclaration) getAdapter((Notifier) xsdElementDeclaration);
    }

    /**
     * Resolves the corresponding CMAttributeDeclaration introduced by Eclipse XSDParser API.
     *
     * @param xsdAttributeUse
     *            an {@link XSDAttributeUse}
     * @return the corresponding cmattributeElement; may be null.
     */
    public static CMAttributeDeclaration resolveCMAttributeDeclaration(XSDAttributeUse xsdAttributeUse)
    {
        if (xsdAttributeUse == null)
            return null;

        CMAttributeDeclaration cmattributeElement = getAdapter(xsdAttributeUse);
        return cmattributeElement;
    }

    public static CMElementDeclaration resolveCMElementDeclaration(
            XSDElementDeclaration xsdElementDeclaration)
    {
        if (xsdElementDeclaration == null)
            return null;

        CMElementDeclaration cmElementDeclaration = getAdapter(xsdElementDeclaration);
        return cmElementDeclaration;
    }

    /**
     * Returns the attribute with the passed name of the passed CMElementDeclaration.
     *
     * @param cmElementDeclaration
     *            a {@link CMElementDeclaration}; must not be null.
     * @param attrName
     *            a {@link String} designating the name of the attribute to return.
     *
     * @return the {@link CMAttributeDeclaration attribute declaration} with the passed name; may be null.
     */
    public static CMAttributeDeclaration getAttributeOfElement(
            CMElementDeclaration cmElementDeclaration, String attrName)
    {
        List<CMAttributeDeclaration> attributes = getAttributesOfElement(cmElementDeclaration);
        for (Iterator iterator = attributes.iterator(); iterator.hasNext();)
        {
            CMAttributeDeclaration cmAttr = (CMAttributeDeclaration) iterator.next();
            if (cmAttr.getNodeName().equals(attrName))
            {
                return cmAttr;
            }
        }
        return null;
    }

    /**
     * Retrieve the available attributes of the amidst context element declaration and returns the available attributes
     * as list of CMAttributeDeclaration.
     *
     * @param cmElementDeclaration
     *            a {@link CMElementDeclaration}.
     *
     * @return a {@link List}.
     */
    public static List<CMAttributeDeclaration> getAttributesOfElement(
            CMElementDeclaration cmElementDeclaration)
    {
        // resolve the XSDElementDeclaration for the passed element
        XSDElementDeclaration xsdElementDeclaration = resolveElementDeclaration(cmElementDeclaration);

        // retrieve the attribute uses of the element.
        List<XSDAttributeUse> attributes = XSDUtils.getAttributes(xsdElementDeclaration);

        // resolve the corresponding CMAttributeDeclaration's of all
        // XSDAttributeUse's
        List<CMAttributeDeclaration> cmattributes = new ArrayList<CMAttributeDeclaration>(
                attributes.size());
        for (int i = 0, sizei = attributes.size(); i < sizei; i++)
        {
            XSDAttributeUse attributeUse = attributes.get(i);
            CMAttributeDeclaration cmAttributeDeclaration = ContentModelUtils
                    .resolveCMAttributeDeclaration(attributeUse);
            cmattributes.add(cmAttributeDeclaration);
        }

        return cmattributes;
    }

    /**
     * Returns all children of the passed CMElementDeclaration declaration (<b>not</b> the attributes).
     *
     * @param cmElementDeclaration
     *            a {@link CMElementDeclaration}.
     *
     * @return a {@link List} of {@link CMElementDeclaration}s.
     */
    public static List<CMElementDeclaration> getChildrenOfElement(
            CMElementDeclaration cmElementDeclaration)
    {
        // resolve the XSDElementDeclaration for the passed element
        XSDElementDeclaration xsdElementDeclaration = ContentModelUtils
                .resolveElementDeclaration(cmElementDeclaration);

        // retrieve the child element declarations.
        List<XSDElementDeclaration> xsdElementList = new ArrayList<XSDElementDeclaration>();
        XSDUtils.getChildElements(xsdElementDeclaration, xsdElementList);

        // resolve the corresponding CMElementDeclaration's of all
        // XSDElementDeclaration's
        List<CMElementDeclaration> cmElementList = new ArrayList<CMElementDeclaration>(
                xsdElementList.size());
        for (int i = 0, sizei = xsdElementList.size(); i < sizei; i++)
        {
            XSDSchemaContent item = (XSDSchemaContent) xsdElementList.get(i);
            if (!(item instanceof XSDElementDeclaration))
                continue;
            CMElementDeclaration cmChildDeclaration = resolveCMElementDeclaration((XSDElementDeclaration) item);
            cmElementList.add(cmChildDeclaration);
        }

        return cmElementList;
    }

    /**
     * Returns all children built from the passed group.
     *
     * @param cmGroup
     *            a {@link CMGroup}.
     *
     * @return a {@link List}.
     */
    public static List<CMElementDeclaration> getChildrenOfElement(CMGroup cmGroup)
    {
        // collect the element declarations among the group's child nodes.
        CMNodeList childNodes = cmGroup.getChildNodes();
        List<CMElementDeclaration> cmElementList = new ArrayList<CMElementDeclaration>(
                childNodes.getLength());
        for (int i = 0, lengthi = childNodes.getLength(); i < lengthi; i++)
        {
            CMNode item = childNodes.item(i);
            if (item instanceof CMElementDeclaration)
            {
                CMElementDeclaration cmElementDeclaration = (CMElementDeclaration) item;
                cmElementList.add(cmElementDeclaration);
            }
        }

        return cmElementList;
    }

    /**
     * Indicates whether the passed CMNode is a complex type.
     *
     * @param cmNode
     *            a {@link CMNode}.
     */
    public static boolean isComplexNode(CMNode cmNode)
    {
        if (cmNode instanceof CMElementDeclaration)
        {
            CMElementDeclaration cmelement = (CMElementDeclaration) cmNode;
            CMContent cmcontent = cmelement.getContent();
            if (cmcontent instanceof CMGroup)
            {
                // a sub-tree node
                return true;
            }

            // or, the CMNode is an element and contains attributes
            CMNamedNodeMap attributes = cmelement.getAttributes();
            // An element counts as complex when its content is a group or when it declares any
            // attribute. Everything else, including non-elements, is simple.
            if (attributes.getLength() > 0)
            {
                return true;
            }

            return false;
        }
        return false;
    }

    // ==========================================================================
    // binding methods from active document implementaton class
    // ==========================================================================
    public static IDOMDocument createDOMDocument(Reader reader)
    {
        String string = StreamUtilities.readString(reader);

        IModelManager modelManager = StructuredModelManager.getModelManager();
        IStructuredModel scratchModel = modelManager
                .createUnManagedStructuredModelFor("org.eclipse.core.runtime.xml");
        IDocument document = scratchModel.getStructuredDocument();
        document.set(string);

        if (scratchModel instanceof IDOMModel)
        {
            IDOMModel domModel = (IDOMModel) scratchModel;
            IDOMDocument domDocument = domModel.getDocument();
            // assign adapt model query adapter to access referenced schemas:
            adaptModelQueryAdapter(domDocument);
            return domDocument;
        }
        throw new IllegalStateException("unexpected document model type");
    }

    // ==========================================================================
    // view helper methods
    // ==========================================================================
    public static void adaptModelQueryAdapter(Document domDocument)
    {
        IXMLSchemaQuery xmlSchemaQuery = XMLSchemaQueryUtil.createXMLSchemaQuery(domDocument);
        ModelQueryAdapter modelQueryAdapter = new ModelQueryAdapter(xmlSchemaQuery);
        // Any adapter stored before under the same key is replaced. No data handler is registered.
        domDocument.setUserData("ModelQueryAdapter", modelQueryAdapter, null); //$NON-NLS-1$
    }

    /**
     * @param element
     *            <code>Element</code> of the tree navigator (element has a CMElementDeclaration)
     * @param ed
     *            <code>ElementDeclaration</code> the available element of this element is requested
     * @param includeOptions
     *
     * @return a {@link List} of {@link CMNode}s.
     */
    public static final List<CMNode> getAvailableContent(Element element, CMElementDeclaration ed,
            int includeOptions)
    {
        ModelQuery modelQuery = getModelQuery(element);
        AvailableContentCMVisitor visitor = new AvailableContentCMVisitor(element, ed,
                (ModelQueryImpl) modelQuery);
        // The model query must be a ModelQueryImpl, otherwise the cast above fails. The visitor's
        // list is then filtered in place by the extension manager, and that same list is returned.
        List list = visitor.computeAvailableContent(includeOptions);

        ModelQueryExtensionManager extensionManager = new ModelQueryExtensionManagerImpl();
        extensionManager.filterAvailableElementContent(list, element, ed, includeOptions);

        return list;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static class AvailableContentCMVisitor extends CMVisitor
    {
        public Set childNodeSet = new HashSet();
        public Set attributeSet = new HashSet();
        public List<CMNode> childNodeList = new ArrayList<CMNode>();
        public List<CMNode> attributeList = new ArrayList<CMNode>();
        public Element rootElement;
        public CMElementDeclaration rootElementDeclaration;
        public boolean isRootVisited;
        protected boolean includeSequenceGroups;
        private ModelQueryImpl mModelQuery;

        public AvailableContentCMVisitor(Element rootElement,
                CMElementDeclaration rootElementDeclaration, ModelQueryImpl modelQuery)
        {
            this.rootElement = rootElement;
            this.rootElementDeclaration = rootElementDeclaration;
            mModelQuery = modelQuery;
        }

        // Builds a lookup key that is namespace qualified when the node's CMDocument has a target
        // namespace. Example: "item" in a schema targeting "urn:a" gives "[urn:a]item". A node
        // without a CMDocument or namespace keeps plain "item".
        protected String getKey(CMNode cmNode)
        {
            String key = cmNode.getNodeName();

            CMDocument cmDocument = (CMDocument) cmNode.getProperty(PROPERTY_CMDOCUMENT);
            if (cmDocument != null)
            {
                String namespaceURI = (String) cmDocument.getProperty(PROPERTY_TARGET_NAMESPACE_URI);
                if (namespaceURI != null)
                {
                    key = "[" + namespaceURI + "]" + key;
                }
            }
            return key;
        }

        protected void addToTable(Hashtable table, CMNode cmNode)
        {
            String nodeName = cmNode.getNodeName();
            // Nodes with a null or empty name are silently skipped, both here and in addToList.
            if (nodeName != null && nodeName.length() > 0)
            {
                table.put(getKey(cmNode), cmNode);
            }
        }

        protected void addToList(List list, CMNode cmNode)
        {
            String nodeName = cmNode.getNodeName();
            if (nodeName != null && nodeName.length() > 0)
            {
                list.add(cmNode);
            }
        }

        public List computeAvailableContent(int includeOptions)
        {
            int contentType = rootElementDeclaration.getContentType();

            // we use a List because the user wants to see the available
            // elements in document order
            List result = new ArrayList();

            includeSequenceGroups = (includeOptions & ModelQuery.INCLUDE_SEQUENCE_GROUPS) != 0;
            visitCMNode(rootElementDeclaration);

            if ((includeOptions & ModelQuery.INCLUDE_ATTRIBUTES) != 0)
            {
                result.addAll(attributeList);
                CMAttributeDeclaration nillableAttribute = (CMAttributeDeclaration) rootElementDeclaration
                        .getProperty("http://org.eclipse.wst/cm/properties/nillable"); //$NON-NLS-1$
                if (nillableAttribute != null)
                {
                    result.add(nillableAttribute);
                }
            }

            if ((includeOptions & ModelQuery.INCLUDE_CHILD_NODES) != 0)
            {
                // Child declarations are returned only for element or mixed content. For ANY
                // content, every element of the root declaration's CMDocument is returned instead,
                // and nothing is returned if it has none.
                if (contentType == CMElementDeclaration.MIXED
                        || contentType == CMElementDeclaration.ELEMENT)
                {
                    result.addAll(childNodeList);
                }
                else if (contentType == CMElementDeclaration.ANY)
                {
                    // we will take this to mean all element declarations
                    CMDocument cmDocument = (CMDocument) rootElementDeclaration
                            .getProperty(PROPERTY_CMDOCUMENT);
                    if (cmDocument != null)
                    {
                        CMNamedNodeMap elements = cmDocument.getElements();
                        for (Iterator i = elements.iterator(); i.hasNext();)
                        {
                            result.add(i.next());
                        }
                    }
                }
                // For mixed, ANY and the content type numbered 4, the element's data type is
                // appended as an entry. This lets text content appear alongside the child
                // elements.
                if (contentType == CMElementDeclaration.MIXED
                        || contentType == 4
                        || contentType == CMElementDeclaration.ANY)
                {
                    CMDataType dataType = rootElementDeclaration.getDataType();
                    if (dataType != null)
                    {
                        result.add(dataType);
                    }
                }
            }
            return result;
        }

        public void visitCMAnyElement(CMAnyElement anyElement)
        {
            String uri = anyElement.getNamespaceURI();
            List list = mModelQuery.getCMDocumentList(rootElement, rootElementDeclaration, uri);
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                CMDocument cmdocument = (CMDocument) iterator.next();
                if (cmdocument != null)
                {
                    CMNamedNodeMap map = cmdocument.getElements();
                    int size = map.getLength();
                    for (int i = 0; i < size; ++i)
                    {
                        CMNode ed = map.item(i);
                        addToList(childNodeList, ed);
                    }
                }
            }
        }

        public void visitCMAttributeDeclaration(CMAttributeDeclaration ad)
        {
            super.visitCMAttributeDeclaration(ad);
            attributeList.add(ad);
        }

        public void visitCMElementDeclaration(CMElementDeclaration ed)
        {
            // The root declaration is descended into only on the first visit. A later visit, for
            // example through a recursive content model that contains the root itself, is treated
            // like any other child and is listed instead of expanded. This keeps the visit from
            // recursing endlessly.
            if (ed == rootElementDeclaration && !isRootVisited)
            {
                isRootVisited = true;
                super.visitCMElementDeclaration(ed);
            }
            else
            {
                // Abstract declarations are never offered. Their substitution group members still
                // are.
                if (Boolean.TRUE.equals(ed.getProperty("Abstract")) == false)
                {
                    addToList(childNodeList, ed);
                }
                CMNodeList substitutionGroup = (CMNodeList) ed
                        .getProperty("SubstitutionGroup"); //$NON-NLS-1$
                if (substitutionGroup != null)
                {
                    handleSubstitutionGroup(substitutionGroup);
                }
            }
        }

        protected void handleSubstitutionGroup(CMNodeList substitutionGroup)
        {
            int substitutionGroupLength = substitutionGroup.getLength();
            // A substitution group is expanded only when it has more than one member. A group of
            // one adds nothing here.
            if (substitutionGroupLength > 1)
            {
                for (int i = 0; i < substitutionGroupLength; i++)
                {
                    CMNode ed = substitutionGroup.item(i);
                    if (Boolean.TRUE.equals(ed.getProperty("Abstract")) == false)
                    {
                        addToList(childNodeList, ed);
                    }
                }
            }
        }

        public void visitCMGroup(CMGroup group)
        {
            if (includeSequenceGroups)
            {
                // A sequence group is offered as a single entry only when all of these hold: the
                // option was requested, the group is a sequence, it has more than one child, and
                // its content specification list has more than one entry. Its children are still
                // visited afterwards.
                if (group.getOperator() == CMGroup.SEQUENCE)
                {
                    if (group.getChildNodes().getLength() > 1)
                    {
                        if (includesRequiredContent(group))
                        {
                            childNodeList.add(group);
                        }
                    }
                }
            }
            super.visitCMGroup(group);
        }

        public boolean includesRequiredContent(CMGroup group)
        {
            // The result depends only on the size of the validator's content specification list.
            // More than one entry counts as true, and zero or one counts as false.
            List list = mModelQuery.getValidator().createContentSpecificationList(group);
            if (list.size() > 1)
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Extended impl to overcome certain modification of downstream delivered
     * classes.
     *
     */
    public static class DOMContentBuilderImpl
            extends org.eclipse.wst.xml.core.internal.contentmodel.util.DOMContentBuilderImpl
    {
        private IXMLSchemaQuery mXMSchemaQuery;

        public DOMContentBuilderImpl(Document document)
        {
            super(document);
            mXMSchemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(document);
            // The superclass's value helper is replaced after the super constructor runs. Values
            // are then produced by the helper below, which prefers configured initial values.
            valueHelper = new CMDataTypeValueHelper(document);
        }

        public String getNamespaceURIForPrefix(String prefix)
        {
            String result = namespaceTable.getURIForPrefix(prefix);
            return result;
        }

        public String getPrefixForNamespaceURI(String namespaceURI)
        {
            String result = namespaceTable.getPrefixForURI(namespaceURI);
            return result;
        }

        protected boolean buildOnlyRequiredContent(int policy)
        {
            // True only when both bits 0x4 and 0x8 are set. Example: 12 and 13 give true; 4 or 8
            // alone give false.
            if ((policy & 0xc) == 12)
            {
                return true;
            }
            return false;
        }

        public void visitCMGroup(CMGroup e)
        {
            int minOccur = e.getMinOccur();
            boolean buildOnlyRequiredContent = buildOnlyRequiredContent(buildPolicy);
            boolean buildOptionalElements = buildOptionalElements(buildPolicy);
            // if the content model is not required and if we are not
            // building all, then skip this content model
            //
            if ((minOccur == 0) && buildOnlyRequiredContent && !buildOptionalElements)
            {
                return;
            }
            CMGroup group;
            // Model group definitions are wrapped so that the superclass always sees them as
            // sequences, whatever operator the definition reports.
            if (e instanceof XSDImpl.XSDModelGroupDefinitionAdapter)
            {
                group = new CMGroupDecorator(e);
            }
            else
            {
                group = e;
            }
            super.visitCMGroup(group);
        }

        @Override
        public void visitCMAttributeDeclaration(CMAttributeDeclaration ad)
        {
            // The basic attribute declaration named "type" with data type name "typeNames" is
            // skipped entirely and never built.
            if (ad instanceof CMAttributeDeclarationImpl && "type".equals(ad.getNodeName())
                    && "typeNames".equals(ad.getAttrType().getDataTypeName()))
                return;

            boolean visit = checkVisitCMAttributes(ad);
            if (visit)
            {
                // This method only ever sets the flag to true. An attribute with a configured
                // initial value is therefore built even when the policy would leave it out.
                alwaysVisit = true;
            }
            super.visitCMAttributeDeclaration(ad);
        }

        /**
         * Indicates whether the passed attribute must be visited in case of
         * building all model options. Currently, indicates only that attributes
         * with an initial value must be added.
         *
         * @param ad
         *            a {@link CMAttributeDeclaration}.
         */
        private boolean checkVisitCMAttributes(CMAttributeDeclaration ad)
        {
            INodeGuiInfo nodeGuiInfo = mXMSchemaQuery.getNodeGuiInfo(ad);
            String initialValue = nodeGuiInfo.getInitialValue();
            // An empty initial value counts as none, the same as null.
            return !StringUtilities.isEmpty(initialValue);
        }

        /**
         * Added logic to check initial value and evoke always visit in this
         * case.
         */
        @Override
        public void visitCMElementDeclaration(CMElementDeclaration ed)
        {
            INodeGuiInfo nodeGuiInfo = mXMSchemaQuery.getNodeGuiInfo(ed);
            String initialValue = nodeGuiInfo.getInitialValue();
            boolean visit = !StringUtilities.isEmpty(initialValue);
            if (visit)
            {
                alwaysVisit = true;
            }
            super.visitCMElementDeclaration(ed);
        }

    } // DOMContentBuilderImpl

    public static class CMDataTypeValueHelper extends
            org.eclipse.wst.xml.core.internal.contentmodel.internal.util.CMDataTypeValueHelper
    {
        private Document mDocument;
        private IXMLSchemaQuery mXMSchemaQuery;

        public CMDataTypeValueHelper(Document document)
        {
            super();
            mDocument = document;
            mXMSchemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(document);
        }

        public String getValue(CMDataType dataType)
        {
            String value = null;
            // Order of precedence: the implied value, then the first enumerated value, then the
            // empty string. The result is never null.
            value = dataType.getImpliedValue();
            if (value == null)
            {
                String[] values = dataType.getEnumeratedValues();
                if (values != null && values.length > 0)
                {
                    value = values[0];
                }
            }
            if (value == null)
            {
                value = ""; //$NON-NLS-1$
            }
            return value;
        }

        public String getValue(CMAttributeDeclaration ad, NamespaceTable namespaceTable)
        {
            INodeGuiInfo nodeGuiInfo = mXMSchemaQuery.getNodeGuiInfo(ad);
            String initialValue = nodeGuiInfo.getInitialValue();
            // Only null falls back to the default behaviour. An empty configured initial value is
            // returned as is, unlike the visit check, which treats empty as absent.
            if (initialValue == null)
            {
                // no initial value configured: fall back to the default behaviour
                initialValue = super.getValue(ad, namespaceTable);
            }
            return initialValue;
        }

        public Document getDocument()
        {
            return mDocument;
        }

    } // CMDataTypeValueHelper

    // ==========================================================================
    // private static helper classes
    // ==========================================================================

    /**
     * Wraps a group built from an XSD model group definition and always reports
     * it as a sequence group.
     */
    private static class CMGroupDecorator implements CMGroup
    {
        private final CMGroup group;

        public CMGroupDecorator(CMGroup group)
        {
            this.group = group;
        }

        @Override
        public int getMaxOccur()
        {
            return group.getMaxOccur();
        }

        @Override
        public int getMinOccur()
        {
            return group.getMinOccur();
        }

        @Override
        public String getNodeName()
        {
            return group.getNodeName();
        }

        @Override
        public int getNodeType()
        {
            return group.getNodeType();
        }

        @Override
        public boolean supports(String propertyName)
        {
            return group.supports(propertyName);
        }

        @Override
        public Object getProperty(String propertyName)
        {
            return group.getProperty(propertyName);
        }

        @Override
        public CMNodeList getChildNodes()
        {
            return group.getChildNodes();
        }

        @Override
        public int getOperator()
        {
            // The only method that does not delegate. Every wrapped group reports itself as a
            // sequence.
            return CMGroup.SEQUENCE;
        }
    }

    /**
     * Converts a CMNamedNodeMap into a CMNode array.
     *
     * @param cmNamedNodeMap
     *            a {@link CMNamedNodeMap}.
     *
     * @return the newly created CMNode array with all CMNodes from the
     *         CMNamedNodeMap.
     */
    public static CMNode[] toArray(CMNamedNodeMap cmNamedNodeMap)
    {
        int length = cmNamedNodeMap.getLength();
        CMNode[] result = new CMNode[length];
        for (int i = 0; i < length; i++)
        {
            CMNode item = cmNamedNodeMap.item(i);
            result[i] = item;
        }
        return result;
    }

    /**
     * Converts a CMNodeList into a CMNode array.
     *
     * @param cmNodeList
     *            a {@link CMNodeList}.
     *
     * @return the newly created CMNode array with all CMNodes from the
     *         CMNodeList.
     */
    public static CMNode[] toCMNodes(CMNodeList cmNodeList)
    {
        int length = cmNodeList.getLength();
        CMNode[] result = new CMNode[length];
        for (int i = 0; i < length; i++)
        {
            CMNode item = cmNodeList.item(i);
            result[i] = item;
        }
        return result;
    }

    /**
     * Returns the child nodes of the passed ElementDeclaration.
     *
     * @param cmElementDeclaration
     *
     * @return an empty array of {@link CMNode}s if the underlying content of the element is not a group. Otherwise the
     *         array of child nodes of the underlying group.
     */
    public static CMNode[] getChildNodes(CMElementDeclaration cmElementDeclaration)
    {
        CMContent content = cmElementDeclaration.getContent();
        CMNode[] result = null;
        if (content instanceof CMGroup)
        {
            CMGroup group = (CMGroup) content;
            CMNodeList childNodes = group.getChildNodes();
            CMNode[] nodes = toCMNodes(childNodes);
            result = nodes;
        }
        else
        {
            // The shared empty array is returned, so callers get a non-null result. Nothing must
            // be written into it.
            result = EMPTY_ARRAY_OF_CMNODE;
        }
        return result;
    }

    // ==========================================================================
    // document creation helper methods
    // ==========================================================================

    public static IDOMDocument getDOMDocument(String string)
    {
        IModelManager modelManager = StructuredModelManager.getModelManager();

        IStructuredModel scratchModel = modelManager
                .createUnManagedStructuredModelFor(ContentTypeIdForXML.ContentTypeID_XML);
        // With a null string the new document stays empty, which createNewDOMDocument relies on.
        if (string != null)
        {
            IDocument document = scratchModel.getStructuredDocument();
            document.set(string);
        }

        IDOMDocument result = null;
        if (scratchModel instanceof IDOMModel)
        {
            IDOMModel mDomModel = (IDOMModel) scratchModel;
            result = mDomModel.getDocument();
        }
        else
        {
            throw new IllegalStateException("unexpected document model type");
        }
        return result;
    }

    /**
     * @param file
     *            the {@link IFile} to read the DOM document from.
     */
    public static IDOMDocument getDOMDocument(IFile file)
    {
        IDOMDocument result = null;
        IStructuredModel scratchModel = null;

        IModelManager modelManager = StructuredModelManager.getModelManager();

        // A model obtained for read must be released exactly once, and this happens in finally.
        // The returned document still belongs to that released model. A newly created unmanaged
        // model is not released here.
        IStructuredModel existingModel = modelManager.getExistingModelForRead(file);
        try
        {
            if (existingModel != null)
            {
                scratchModel = existingModel;
            }
            else
                try
                {
                    // Checked failures while creating the model are rethrown unchecked.
                    scratchModel = modelManager.createUnManagedStructuredModelFor(file);
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
                catch (CoreException e)
                {
                    throw new RuntimeException(e);
                }
            if (scratchModel instanceof IDOMModel)
            {
                IDOMModel mDomModel = (IDOMModel) scratchModel;
                result = mDomModel.getDocument();
            }
            else
                throw new IllegalStateException("unexpected document model type");
        }
        finally
        {
            if (existingModel != null)
            {
                existingModel.releaseFromRead();
            }
        }

        return result;
    }

    public static IDOMDocument createNewDOMDocument()
    {
        IDOMDocument document = getDOMDocument((String) null);
        return document;
    }

    public static IDocument getStructuredDocument(IFile file)
    {
        try
        {
            IModelManager modelManager = StructuredModelManager.getModelManager();
            IDocument result = modelManager.createStructuredDocumentFor(file);
            return result;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        catch (CoreException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the structured document always corresponding to the model.
     */
    public static IStructuredDocument getStructuredDocument(IDOMDocument domDocument)
    {
        IDOMModel model = domDocument.getModel();
        return model.getStructuredDocument();
    }

    public static String[] getXSDSchemaTargetNamespaces(CMDocumentCache documentCache)
    {
        List documents = documentCache.getCMDocuments();
        List<String> result = new ArrayList<String>(documents.size());
        for (int i = 0, sizei = documents.size(); i < sizei; i++)
        {
            Object document = documents.get(i);
            if (document instanceof XSDImpl.XSDSchemaAdapter)
            {
                XSDImpl.XSDSchemaAdapter xsdSchemaAdapter = (XSDImpl.XSDSchemaAdapter) document;
                Notifier target = xsdSchemaAdapter.getTarget();
                XSDSchema xsdSchema = (XSDSchema) target;
                // Schema adapters without a target are skipped. A schema without a target
                // namespace still contributes a null entry.
                if (target != null)
                {
                    String targetNamespace = xsdSchema.getTargetNamespace();
                    result.add(targetNamespace);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public static Document createXMLDocument(String xmlString)
    {
        return createXMLDocument(xmlString, null);
    }

    public static Document createXMLDocument(String xmlString, String nameSpaceUri)
    {
        IStructuredModel scratchModel = StructuredModelManager.getModelManager()
                .createUnManagedStructuredModelFor(ContentTypeIdForXML.ContentTypeID_XML);
        // The scratch model is no workspace file. WST's setNodeValue writes only when the model's
        // base location names a workspace path (a file that does not exist needs no edit check).
        scratchModel.setBaseLocation("/" + scratchModel.getId() + "/scratch.xml");
        IDocument document = scratchModel.getStructuredDocument();
        document.set(xmlString);

        if (scratchModel instanceof IDOMModel)
        {
            IDOMModel domModel = (IDOMModel) scratchModel;
            IDOMDocument domDocument = domModel.getDocument();
            if (nameSpaceUri != null)
            {
                // With a namespace given, the XML string must contain a root element, because the
                // document element is dereferenced.
                domDocument.getDocumentElement().setAttribute("xmlns", nameSpaceUri);
            }
            // assign adapt model query adapter to access referenced schemas:
            adaptModelQueryAdapter(domDocument);
            return domDocument;
        }
        throw new IllegalStateException("unexpected document model type");
    }

    // ==========================================================================
    // Content model helper methods based on workbench name-space backend
    // ==========================================================================
    public static CMElementDeclaration getCMElementDeclaration(Element element)
    {
        CMElementDeclaration result = null;

        NamespaceTable namespaceTable = new NamespaceTable(element.getOwnerDocument());
        List list = NamespaceTable.getElementLineage(element);
        // The first entry of the lineage is taken as the root. The element must therefore be
        // attached to a tree, so that the list is not empty.
        Element rootElement = (Element) list.get(0);
        namespaceTable.addElement(rootElement);
        // Namespace-based lookup is used only when the root declares a namespace. Otherwise, or
        // when that lookup yields null, the DTD-based model is tried.
        if (namespaceTable.isNamespaceEncountered())
        {
            // root element is namespace aware, so we need to process by
            // namespace
            result = getCMElementDeclaration(element, list, namespaceTable);
        }

        if (result == null)
        {
            // no schema found; fall back to a DTD based model
            ModelQuery modelQuery = getModelQuery(element);
            // The DTD model is looked up with empty public and system ids. The element is then
            // matched by its full node name, prefix included.
            CMDocument cmDocument = getCMDocument("", "", "DTD", modelQuery); //$NON-NLS-1$
            if (cmDocument != null)
            {
                result = (CMElementDeclaration) cmDocument.getElements().getNamedItem(
                        element.getNodeName());
            }
        }
        return result;
    }

    /**
     * Walks the element lineage from the root down to the target. At each step it first looks
     * among the local elements of the previous step's declaration, but only when the namespaces
     * match. Otherwise it falls back to the top-level elements of the schema for the element's
     * namespace. The declaration found for the last element is returned.
     */
    protected static CMElementDeclaration getCMElementDeclaration(Element targetElement, List list,
            NamespaceTable namespaceTable)
    {
        // begin with the root
        CMElementDeclaration currentED = null;
        try
        {
            // the assumption is, that the first item in the list is the
            // root element of the tree
            int listSize = list.size();
            for (int i = 0; i < listSize; ++i)
            {
                Element currentElement = (Element) list.get(i);
                // skip the root
                if (i != 0)
                {
                    // The root is not added again because the public caller has already put it
                    // into the namespace table.
                    namespaceTable.addElement(currentElement);
                }
                String nodeName = currentElement.getNodeName();
                String localName = DOMNamespaceHelper.getUnprefixedName(nodeName);
                String prefix = DOMNamespaceHelper.getPrefix(nodeName);
                CMElementDeclaration ed = null;
                NamespaceInfo namespaceInfo = namespaceTable.getNamespaceInfoForPrefix(prefix);
                // A prefix with no namespace binding in scope ends the walk with null, even if
                // earlier steps found declarations.
                if (namespaceInfo == null)
                {
                    return null;
                }
                String namespaceURI = namespaceInfo.uri;
                String namespaceLocationHint = namespaceInfo.locationHint;
                if (currentED != null)
                {
                    String currentTargetNamespaceURI = getNamespaceURI(currentED);
                    if (namespaceURI.equals(currentTargetNamespaceURI))
                    {
                        // we may be able to find the element in the
                        // context of the current namespace
                        CMNamedNodeMap localElements = currentED.getLocalElements();
                        ed = (CMElementDeclaration) localElements.getNamedItem(localName);
                        if (ed != null)
                        {
                            // we need to verify that this declaration
                            // has the same namespace as the element
                            // we are looking for.
                            String edNamespaceURI = getNamespaceURI(ed);
                            // A local declaration without a namespace is accepted. Only a
                            // declaration with a different, non-null namespace is rejected, which
                            // sends the lookup on to the top-level elements.
                            if (edNamespaceURI != null && !edNamespaceURI.equals(namespaceURI))
                            {
                                ed = null;
                            }
                        }
                    }
                }
                if (ed == null)
                {
                    ModelQuery modelQuery = getModelQuery(currentElement);
                    CMDocument cmDocument = getCMDocument(namespaceURI, namespaceLocationHint,
                            "XSD", modelQuery); //$NON-NLS-1$
                    if (cmDocument != null)
                    {
                        CMNamedNodeMap elements = cmDocument.getElements();
                        // this is a top level element
                        // NOTE: the document may actually have elements with
                        // name space URIs we just don't know it yet, so we
                        // can only
                        // take the first name match
                        ed = (CMElementDeclaration) elements.getNamedItem(localName);
                    }
                }
                // If a step finds nothing, currentED becomes null. The next step then cannot use
                // local elements and starts again from the top-level declarations.
                currentED = ed;
            }
        }
        catch (Exception e)
        {
            // Any exception during the walk is logged, not thrown. The declaration reached before
            // the failure is returned, which may be null or belong to an ancestor.
            Logger.logException("exception locating element declaration for " + targetElement, e);
        }
        return currentED;
    }

    public static CMDocument getCMDocument(Element element, String uri, ModelQuery modelQuery)
    {
        CMDocument result = null;

        NamespaceTable namespaceTable = new NamespaceTable(element.getOwnerDocument());
        namespaceTable.addElementLineage(element);
        // Null is returned when the URI is not declared on the element or any ancestor.
        NamespaceInfo namespaceInfo = namespaceTable.getNamespaceInfoForURI(uri);
        if (namespaceInfo != null)
        {
            result = getCMDocument(namespaceInfo.uri, namespaceInfo.locationHint,
                    "XSD", modelQuery); //$NON-NLS-1$
        }

        return result;
    }

    public static CMDocument getCMDocument(String publicId, String systemId, String type,
            ModelQuery modelQuery)
    {
        CMDocumentManager documentManager = modelQuery.getCMDocumentManager();
        return documentManager.getCMDocument(publicId, systemId, type);
    }

    /**
     * Returns true only when a new document reference was registered, and false when the document
     * was already loaded.
     */
    public static boolean loadCMDocument(Document document, String uri)
    {
        boolean result = false;

        ModelQuery modelQuery = getModelQuery(document);
        CMDocumentManager documentManager = modelQuery.getCMDocumentManager();
        int documentStatus = documentManager.getCMDocumentStatus(uri);
        // 3: the document is already loaded
        if (documentStatus != 3)
        {
            documentManager.addCMDocumentReference(uri, null, "XSD"); //$NON-NLS-1$
            result = true;
        }
        return result;
    }

    /**
     * Returns the target namespace for a given CMNode.
     *
     * @param cmnode
     *
     * @return a {@link String} or null if no target name space is defined.
     */
    public static String getNamespaceURI(CMNode cmnode)
    {
        // The node must carry a CMDocument property. Otherwise getCMDocument returns null and the
        // next line fails.
        CMDocument cmDocument = getCMDocument(cmnode);
        String result = (String) cmDocument.getProperty(PROPERTY_TARGET_NAMESPACE_URI);
        return result;
    }

    /**
     * Returns the cmDocument for a given CMNode.
     */
    public static CMDocument getCMDocument(CMNode cmnode)
    {
        if (cmnode == null)
        {
            return null;
        }
        CMDocument cmDocument = (CMDocument) cmnode.getProperty(PROPERTY_CMDOCUMENT);
        return cmDocument;
    }

    // =================================================================================================
    // insertNode related helper methods
    // =================================================================================================
    /**
     * Adds the new Node into the DOM tree.
     *
     * @param parent
     *            the {@link Node parent node}.
     * @param cmnode
     *            the cm counterpart of the new node; must not be null.
     * @param index
     *            the index to put the new child node.
     *
     * @return the newly created child node.
     */
    public static Node insert(Node parent, CMNode cmnode, int index)
    {
        // get access to the CMDocumentManager
        Document document = DOMUtils.getDocument(parent);
        // The parent's prefix is read before anything is built. Further down it is compared with
        // the new node's prefix to decide whether the new element needs its own default namespace
        // declaration.
        String parentPrefix = parent.getPrefix();

        // build the Element directly (with no valid content) and/or insert
        // directly
        DOMContentBuilderImpl builder = createDOMContentBuilder(document);
        // Add the configured elements into the DOM tree (policy 12: required content only)
        builder.setBuildPolicy(12);
        builder.build(parent, cmnode);
        // The builder's result is taken to be a list of DOM nodes, with the node for the passed
        // CMNode first. A null result means nothing was built, and nothing is inserted.
        List<Node> builderResult = (List<Node>) builder.getResult();

        if (builderResult == null)
        {
            return null;
        }

        // if the new element has an associated target namespace which is
        // different from the
        // targetname space assigned to the parent node add a xmlns attribute.

        // first: determine the target name space of the colled CMNode
        CMDocument cmDocument = (CMDocument) cmnode.getProperty(PROPERTY_CMDOCUMENT);
        String namespaceURI = null;
        if (cmDocument != null)
        {
            namespaceURI = (String) cmDocument.getProperty(PROPERTY_TARGET_NAMESPACE_URI);
        }

        // second: get the target name space of the drop target
        INodeDeclaration nodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(parent);
        // The parent must have a node declaration whose CMNode carries a CMDocument property. The
        // next two lines dereference both without checking for null.
        CMNode parentCMNode = nodeDeclaration.getCMNode();
        CMDocument parentCMDocument = (CMDocument) parentCMNode.getProperty(PROPERTY_CMDOCUMENT);
        String parentTargerNamespace = (String) parentCMDocument
                .getProperty(PROPERTY_TARGET_NAMESPACE_URI);

        // third: add a xmlns attribute for each namespace uri which is not
        // the same as namespaceURI of the dropped item
        if (!builderResult.isEmpty() && namespaceURI != null
                && !namespaceURI.equals(parentTargerNamespace))
        {
            // An xmlns attribute is added only when the new node's target namespace is known and
            // differs from the parent's. It is also added only when the new node has the same
            // prefix as the parent, because that prefix would otherwise resolve to the parent's
            // namespace. Example: parent and child both unprefixed, child schema targets "urn:b",
            // parent "urn:a" gives xmlns="urn:b" on the child.
            Node newNode = builderResult.get(0);
            String prefix = newNode.getPrefix();
            // The CMDocument for the new namespace is registered before the attribute is set,
            // unless it is already loaded, so that the new element can be resolved against its
            // schema.
            if (newNode instanceof Element && StringUtilities.equals(parentPrefix, prefix))
            {
                // load the CMDocument for this new node and (if not already
                // there) add the xmlns attribute
                ContentModelUtils.loadCMDocument(newNode.getOwnerDocument(), namespaceURI);
                Element newElement = (Element) newNode;
                newElement.setAttribute("xmlns", namespaceURI);
            }
        }

        Document ownerDocument = parent.getOwnerDocument();
        IDOMDocument domDocument = (IDOMDocument) ownerDocument;
        IDOMModel model = domDocument.getModel();
        // If the model is already inside a change bracket opened by a caller, this method neither
        // opens nor closes one. Calling changedModel here would end the caller's bracket early.
        boolean modelStateChanging = model.isModelStateChanging();
        if (!modelStateChanging)
        {
            model.aboutToChangeModel();
        }
        try
        {
            // Add the dom nodes to the model
            EclipseInternalUtils.insertNodesAtIndex(parent, builderResult, index, true);

            // The nodes are inserted before this check. An empty builder result therefore inserts
            // nothing and returns null, and the bracket is still closed in finally.
            if (builderResult.isEmpty())
            {
                return null;
            }

            // Only the first built node is returned and checked for extension constraints. Any
            // further built nodes are inserted but not returned.
            Node result = builderResult.get(0);
            // ensure that a new extension node keeps the extension constraints
            XMLEditorUtils.fixExtensions(result);
            return result;
        }
        finally
        {
            // ensure that model changing flag is not left unchanged
            if (!modelStateChanging)
            {
                model.changedModel();
            }
        }
    }

    // =================================================================================================
    // other
    // =================================================================================================
    public static DOMContentBuilderImpl createDOMContentBuilder(Document document)
    {
        DOMContentBuilderImpl builder;
        builder = new DOMContentBuilderImpl(document);
        return builder;
    }

    /**
     * Loads the XML schema with the passed namespace (uri).
     *
     * @param modelQuery
     *            a {@link ModelQuery model query}; must not be null.
     * @param namespace
     *            a {@link String} denoting the namespace of the XML schema to be loaded.
     *
     * @return the requested {@link CMDocument}. May return null if the schema cannot be loaded.
     */
    public static CMDocument loadXMLSchema(ModelQuery modelQuery, String namespace)
    {
        CMDocumentManager documentManager = modelQuery.getCMDocumentManager();
        String uriString = EclipseInternalUtils.resolveXMLSchemaURI(namespace);
        // The namespace serves as the public id and the resolved schema URI as the system id.
        CMDocument buildCMDocument = documentManager.buildCMDocument(namespace, uriString,
                "XSD"); //$NON-NLS-1$
        return buildCMDocument;
    }

    /**
     * Loads the XML schema associated with the passed configuration extension.
     *
     * @param modelQuery
     * @param configurationExtension
     *            a {@link XMLConfigurationExtension configuration extension}.
     *
     * @return the loaded {@link CMDocument}. May be null if resource is not available.
     */
    public static CMDocument loadXMLSchema(ModelQuery modelQuery,
            XMLConfigurationExtension configurationExtension)
    {
        String namespace = configurationExtension.getXMLNamespace();
        return loadXMLSchema(modelQuery, namespace);
    }

    /**
     * Sets a new value for a node.
     *
     * @param node
     *            a {@link Node}; must not be null.
     * @param value
     *            a new {@link String} value.
     */
    public static void setNodeValue(Node node, String value)
    {
        // The display's active shell can be null when no shell of the display is active.
        Shell activeShell = EclipseUtils.getDisplay().getActiveShell();
        mTreeContentHelper.setNodeValue(node, value, activeShell);
    }

    /**
     * Returns the current value of a XML text element or a known XML attribute element.
     *
     * @param node
     *            a {@link Node DOM node}.
     * @return a {@link String}; null if value not exists.
     */
    public static String getNodeValue(Node node)
    {
        return mTreeContentHelper.getNodeValue(node);
    }

    /**
     * <p>
     * Resolves the XML namespaces all DOMNodes have before the Node (assumed as target) which are not the same as the Node
     * (in terms of namespace).
     * </p>
     *
     * @param element
     *            The <code>Element</code> for which the current preceding namespaces must be resolved; must not be null.
     * @return A <code>List</code> having the namespaces of the preceding <code>DOMNodes</code> only; can never be
     *         null.
     */
    public static List<String> resolveParentsNamespaces(Element element)
    {
        IXMLSchemaQuery xmlSchemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(element);
        INodeDeclaration nodeDeclaration = xmlSchemaQuery.getNodeDeclaration(element);
        if (nodeDeclaration != null)
        {
            List<String> result = new ArrayList<String>();
            String elementTargetNamespace = nodeDeclaration.getTargetNamespace();

            // process preceding nodes of the element
            Node parentNode = element.getParentNode();
            while (parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                INodeDeclaration parentNodeDeclaration = xmlSchemaQuery
                        .getNodeDeclaration(parentNode);
                String parentTargetNamespace = parentNodeDeclaration.getTargetNamespace();

                // The element's own target namespace is excluded, and each other namespace is
                // listed once.
                if (!parentTargetNamespace.equals(elementTargetNamespace)
                        && !result.contains(parentTargetNamespace))
                    result.add(parentTargetNamespace);

                parentNode = parentNode.getParentNode();
            }

            return result;
        }
        return Collections.emptyList();
    }

    public static boolean isWstDOMNode(Node node)
    {
        return node instanceof NodeImpl;
    }

    public static boolean isWstNodeDeclaration(CMNode cmnode)
    {
        return cmnode instanceof XSDImpl.XSDBaseAdapter;
    }

    /**
     * Only the document's own adapters are returned. Those of its descendants are removed and
     * discarded, so addDocumentAdapters restores the document-level adapters alone.
     */
    public static List<INodeAdapter> removeDocumentAdapters(Document document)
    {
        AbstractNotifier notifier = (AbstractNotifier) document;
        Collection adapters = notifier.getAdapters();
        List<INodeAdapter> result = new ArrayList<INodeAdapter>();
        for (Iterator iterator = adapters.iterator(); iterator.hasNext();)
        {
            INodeAdapter adapter = (INodeAdapter) iterator.next();
            result.add(adapter);
            notifier.removeAdapter(adapter);
        }

        Element documentElement = document.getDocumentElement();
        removeAdapters(documentElement);

        return result;
    }

    public static List<INodeAdapter> removeAdapters(Node node)
    {
        AbstractNotifier notifier = (AbstractNotifier) node;
        Collection adapters = notifier.getAdapters();
        List<INodeAdapter> result = new ArrayList<INodeAdapter>();
        for (Iterator iterator = adapters.iterator(); iterator.hasNext();)
        {
            INodeAdapter adapter = (INodeAdapter) iterator.next();
            result.add(adapter);
            notifier.removeAdapter(adapter);
        }

        // only elements have attributes; other node types return null
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null)
        {
            for (int i = 0, sizei = attributes.getLength(); i < sizei; i++)
            {
                Node childNode = attributes.item(i);
                removeAdapters(childNode);
            }
        }

        // The recursion's return values are ignored. The returned list holds only this node's own
        // adapters.
        for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode
                .getNextSibling())
        {
            removeAdapters(childNode);
        }

        return result;
    }

    public static void addDocumentAdapters(Document document, List<INodeAdapter> adapters)
    {
        AbstractNotifier notifier = (AbstractNotifier) document;
        // Adapters are re-added to the document node only, in list order.
        for (Iterator iterator = adapters.iterator(); iterator.hasNext();)
        {
            INodeAdapter adapter = (INodeAdapter) iterator.next();
            notifier.addAdapter(adapter);
        }
    }

    /**
     * Returns the insert actions available for the passed element node. Actions for
     * non WST node declarations, for namespaces of the preceding nodes and (if filters
     * are passed) for unlisted node declarations are removed.
     */
    public static List<ModelQueryAction> contributeAddChildActions(ModelQuery modelQuery, Node node, int ic, int vc,
            INodeDeclaration[] filters)
    {
        int nodeType = node.getNodeType();
        if (nodeType == Node.ELEMENT_NODE)
        {
            Element element = (Element) node;

            IXMLSchemaQuery xmlSchemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(node);
            // prevent calls of a missing or disposed xml schema query
            if (xmlSchemaQuery == null || xmlSchemaQuery.isDisposed())
                return Collections.emptyList();

            // retrieve the available preceding namespaces of the Node
            List<String> parentNamespaces = ContentModelUtils.resolveParentsNamespaces(element);

            List<INodeDeclaration> filterList;
            if (filters != null)
                filterList = Arrays.asList(filters);
            else
                filterList = null;

            CMElementDeclaration ed = getCMElementDeclaration(element);
            if (ed != null)
            {
                List modelQueryActionList = new ArrayList(64);
                modelQuery.getInsertActions(element, ed, -1, ic, vc, modelQueryActionList);

                // remove entries from the NodeAdapterList which are child
                // elements derived from a preceding namespace defined in the
                // parent schema
                for (Iterator it = modelQueryActionList.iterator(); it.hasNext();)
                {
                    Object o = it.next();
                    if (!(o instanceof ModelQueryAction))
                        continue;

                    ModelQueryAction mqaction = (ModelQueryAction) o;
                    CMNode cmNode = mqaction.getCMNode();

                    // Entries whose CMNode is not backed by the XSD adapters are dropped before
                    // anything else is checked.
                    if (!isWstNodeDeclaration(cmNode))
                    {
                        // prevent extended codes from adding stuff
                        it.remove();
                        continue;
                    }

                    INodeDeclaration nodeDeclaration = xmlSchemaQuery.getNodeDeclaration(cmNode);
                    // Entries without a node declaration are kept here and left to
                    // filterAddActions.
                    if (nodeDeclaration == null)
                    {
                        continue;
                    }

                    String targetNamespace = nodeDeclaration.getTargetNamespace();
                    // Actions for element types from a namespace returned by
                    // resolveParentsNamespaces are dropped.
                    if (parentNamespaces.contains(targetNamespace))
                    {
                        it.remove();
                        continue;
                    }

                    // remove all entries if there was a defined filter for this
                    // context
                    if (filterList != null && !filterList.contains(nodeDeclaration))
                    {
                        it.remove();
                        continue;
                    }
                }

                // usually we have more filter actions than we want (e.g.
                // comments).
                List<ModelQueryAction> filterAddActions = filterAddActions(modelQueryActionList);
                return filterAddActions;
            }
        }

        return Collections.emptyList();
    }

    private static List<ModelQueryAction> filterAddActions(List modelQueryActionList)
    {
        // fill actionList depending on content and context
        List<ModelQueryAction> actionList = new ArrayList<ModelQueryAction>(modelQueryActionList.size());

        Document prevDocument = null;
        IXMLSchemaQuery prevSchemaQuery = null;
        for (Iterator i = modelQueryActionList.iterator(); i.hasNext();)
        {
            ModelQueryAction action = (ModelQueryAction) i.next();
            CMNode cmnode = action.getCMNode();

            IXMLSchemaQuery schemaQuery;
            INodeDeclaration nodeDeclaration;
            // Actions without a CMNode are never added to the result.
            if (cmnode != null)
            {
                int cmNodeType = cmnode.getNodeType();
                Node parent = action.getParent();

                Document document = DOMUtils.getDocument(parent);
                // The schema query is reused only while consecutive actions share the same
                // document. A change of document looks it up again.
                if (prevSchemaQuery != null && document == prevDocument)
                {
                    schemaQuery = prevSchemaQuery;
                }
                else
                {
                    schemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(parent);
                    // Actions whose parent has no schema query are dropped.
                    if (schemaQuery == null)
                        continue;

                    prevDocument = document;
                    prevSchemaQuery = schemaQuery;
                }

                INodeDeclaration parentNodeDeclaration = schemaQuery.getNodeDeclaration(parent);
                INodeGuiInfo parentNodeGuiInfo = parentNodeDeclaration.getGuiInfo();

                nodeDeclaration = schemaQuery.getNodeDeclaration(cmnode);
                INodeGuiInfo nodeGuiInfo = nodeDeclaration.getGuiInfo();

                boolean showInTree = nodeGuiInfo.isShowInTree();
                // Hidden declarations and non-INSERT actions are dropped. Of the rest, only
                // element declarations are kept; comments, text and other kinds fall through
                // without being added.
                if (!showInTree)
                    continue;

                if (action.getKind() != ModelQueryAction.INSERT)
                    continue;

                switch (cmNodeType)
                {
                    case CMNode.ELEMENT_DECLARATION:
                    {
                        // we reject this action if we (in the context of
                        // nodeGui) want to insert a new element into an
                        // extension element which is not flagged as root
                        // extension
                        String parentEditorId = parentNodeGuiInfo.getEditorId();
                        boolean isExtensionParentElement = XMLEditorUtils.isExtensionNodeEditor(parentEditorId);
                        boolean isRootExtensionElement = parentNodeGuiInfo.isRootExtensionElement();
                        // An element may be inserted under an extension editor node only when that
                        // node is flagged as a root extension element.
                        if (isExtensionParentElement && !isRootExtensionElement)
                            continue;

                        actionList.add(action);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
        return actionList;
    }

    /**
     * Triggers the validation of the passed XML based resources without showing
     * the validation confirm dialog.
     *
     * @param resources
     *            a {@link List} of {@link IResource}(s).
     */
    public static void validate(List<IResource> resources)
    {
        ValManager valManager = ValManager.getDefault();
        GlobalPreferences globalPreferences = valManager.getGlobalPreferences();
        // The preferences read before the change are put back in finally, so the confirm dialog is
        // suppressed only for this run, even if validation throws.
        GlobalPreferencesValues oldGlobalPreferencesValues = globalPreferences.asValues();
        GlobalPreferencesValues globalPreferencesValues = globalPreferences.asValues();
        globalPreferencesValues.confirmDialog = false;
        try
        {
            valManager.replace(globalPreferencesValues);
            ValidateAction validateAction = new ValidateAction();
            StructuredSelection structuredSelection = new StructuredSelection(resources);
            validateAction.selectionChanged(structuredSelection);
            validateAction.run();
        }
        finally
        {
            valManager.replace(oldGlobalPreferencesValues);
        }
    }
}
