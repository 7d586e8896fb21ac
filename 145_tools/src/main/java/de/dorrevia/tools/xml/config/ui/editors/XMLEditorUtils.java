/*
 * Static helpers for the XML configuration editor. They find the structured DOM document or model
 * behind an Eclipse file or text document, convert between JFace selections, TreeViewerItem
 * wrappers and DOM nodes, and read gui-info labels and tooltips from XSD facet annotations. They
 * also rewrite XPath steps into local-name() tests. Two private visitors, driven depth first by
 * TreeTraversal, repair a DOM in place: one reconciles namespace declarations on registered
 * configuration extension elements and inserts missing show-as-parent children, and the other
 * writes a default namespace where a fixNamespaceWhen XPath matches. Both walks run between
 * aboutToChangeModel and changedModel calls on the owning structured model.
 */
package de.dorrevia.tools.xml.config.ui.editors;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.AbstractXPathEvaluator;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.dom.UniversalXPathEvaluator;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.tree.ITreeContentWalkStrategy;
import de.dorrevia.mtext.workbench.common.util.tree.ITreeVisitor;
import de.dorrevia.mtext.workbench.common.util.tree.TreeTraversal;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.util.extension.NodeValueProviderFactoryFactory;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfigurationExtension;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfigurationExtensionResolver;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactoryFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.SimpleNodeValueProviderFactoryFactory;
import de.dorrevia.tools.xml.config.ui.tree.TreeViewerItem;
import de.dorrevia.tools.xml.config.ui.tree.XMLTreeContentProvider;
import de.dorrevia.tools.xml.config.validator.ConfigurationValidationJob;
import de.dorrevia.tools.xml.model.GuiInfoDOMAdapter;
import de.dorrevia.tools.xml.model.IElementDeclaration;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;
import de.dorrevia.tools.xml.model.tree.DOMTreeContentWalkStrategy;
import de.dorrevia.tools.xml.text.TextResolverManager;
import de.dorrevia.tools.xsd.XSDUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDConstrainingFacet;
import org.eclipse.xsd.XSDEnumerationFacet;
import org.eclipse.xsd.XSDRepeatableFacet;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utilities of the {@link XMLEditor}.
 */
public class XMLEditorUtils
{
  public final static String CONFIGURATION_PROJECT_NAME = "Configuration";

  /**
   * Resolve the DOM document corresponding to the given <code>document</code>.
   * @param aDocument Ask the modelmanager if a model for this document already exists.
   * @return The resolved DOM document or <code>null</code> if no model was found.
   */
  public static IDOMDocument resolveDOMDocument(IDocument aDocument)
  {
    // Delegates to the shared private resolver, which for an IDocument only asks for a model that
    // is already loaded and never loads one, so a document with no open model yields null.
    return resolveDomDocument(aDocument);
  }

  /**
   * Resolve the DOM model corresponding to the given <code>document</code>.
   * @param aDocument Ask the modelmanager if a model for this document already exists.
   * @return The resolved DOM model or <code>null</code> if no model was found.
   */
  public static IDOMModel resolveDOMModel(IDocument aDocument)
  {
    IStructuredModel model = null;
    try {
      IModelManager modelManager = StructuredModelManager.getModelManager();
      // getExistingModelForRead takes a read reference only when the manager already holds a model
      // for this document; it never creates one.
      model = modelManager.getExistingModelForRead(aDocument);
      if (model != null)
      {
        if (model instanceof IDOMModel)
        {
          return (IDOMModel)model;
        }
      }
    } finally {
      // The read reference taken above is handed back in finally on every path, including the path
      // that returns the DOM model.
      if (model != null) {
        model.releaseFromRead();
      }
    }
    // Reached when no model exists for the document or the model is not an IDOMModel.
    return null;
  }

  /**
   * Fix extension name spaces in the given <code>document</code>.
   * If an extension is found but defines no namespace, <code>UNKNOWN_NAMESPACE</code> is declared for it.
   * If an element matches an extension by name but not by id, its namespace is set to <code>UNKNOWN_NAMESPACE</code>.
   * @param document
   */
  public static void fixExtensions(Document document)
  {
    Element documentElement = document.getDocumentElement();
    // Starting at the root element means every element of the document is visited.
    fixExtensions(documentElement);
  }

  /**
   * Runs the extension-fixing visitor depth first over node and its subtree. When the owner is a
   * structured DOM document, the change bracket is opened only if no change is already in
   * progress, and changedModel is called only in that same case, so a nested call does not close
   * an outer caller's change.
   */
  public static void fixExtensions(Node node)
  {
    Document ownerDocument = node.getOwnerDocument();
    boolean modelStateChanging = false;
    IDOMModel model = null;
    if (ownerDocument instanceof IDOMDocument)
    {
      IDOMDocument domDocument = (IDOMDocument)ownerDocument;
      model = domDocument.getModel();
      modelStateChanging = model.isModelStateChanging();
      if (modelStateChanging == false)
      {
        model.aboutToChangeModel();
      }
    }
    try
    {
      DOMFixExtensionDocumentVisitor fixExtensionInDocumentVisitor = new DOMFixExtensionDocumentVisitor();
      ITreeContentWalkStrategy domTreeWalkStrategy = new DOMTreeContentWalkStrategy();
      // The walk strategy supplies the DOM children, and the visitor's startNodeVisit result
      // decides whether a node's subtree is entered. endNodeVisit pops the extension prefix pushed
      // for that node.
      TreeTraversal.depthFirstRecursive(node, fixExtensionInDocumentVisitor, domTreeWalkStrategy);
    } finally {
      // changedModel sits in finally so the bracket is closed even if the visitor throws.
      if (model != null)
      {
        if (modelStateChanging == false)
        {
          model.changedModel();
        }
      }
    }
  }

  /**
   * Fix namespace of elements in the given <code>document</code> with the namespace needed for the content of the node: use the <code>fixNamespaceWhen</code> gui-info attribute
   * to determine if the name space has to be changed.
   * @param document
   */
  public static void fixNamespaceOfElements(Document document)
  {
    Element documentElement = document.getDocumentElement();
    fixNamespaceOfElements(documentElement);
  }

  /**
   * Unlike fixExtensions, the owner document is cast to IDOMDocument without a check and the
   * change bracket is always opened and closed, so callers must pass a node that belongs to a
   * structured DOM model.
   */
  public static void fixNamespaceOfElements(Node node)
  {
    Document ownerDocument = node.getOwnerDocument();
    IDOMDocument domDocument = (IDOMDocument)ownerDocument;
    IDOMModel model = domDocument.getModel();
    model.aboutToChangeModel();
    try
    {
      // The visitor fetches the schema query once from the start node and uses it for every
      // element it visits.
      DOMFixNamespaceOfElementsVisitor fixExtensionInDocumentVisitor = new DOMFixNamespaceOfElementsVisitor(node);
      ITreeContentWalkStrategy domTreeWalkStrategy = new DOMTreeContentWalkStrategy();
      TreeTraversal.depthFirstRecursive(node, fixExtensionInDocumentVisitor, domTreeWalkStrategy);
    } finally {
      model.changedModel();
    }
  }

  /**
   * Builds one pair per enumeration facet, in facet order. The name is the facet's gui-info label,
   * falling back to the lexical value; for example, facet value a1 with no label gives the pair
   * (a1, a1).
   */
  public static NameValuePair[] getEnumeratedValues(XSDSimpleTypeDefinition aSimpleTypeDefinition)
  {
    XSDEnumerationFacet[] xsdEnumerationFacets = XSDUtils.getEnumerations(aSimpleTypeDefinition);
    NameValuePair[] retVal   = new NameValuePair[xsdEnumerationFacets.length];
    for (int facetCount=0;facetCount<xsdEnumerationFacets.length;facetCount++)
    {
      String value      = xsdEnumerationFacets[facetCount].getLexicalValue();
      String name       = getFacetGuiLabel(xsdEnumerationFacets[facetCount]);
      if (StringUtilities.isEmpty(name))
      {
        name  = value;
      }
      retVal[facetCount]  = new NameValuePair(name,value);      
    }
    return retVal;
  }

  /**
   * Prefers the facet's single annotation. For a repeatable facet such as an enumeration that has
   * none, it takes the first non-null entry of the facet's annotation list, and returns null when
   * there is none.
   */
  public static XSDAnnotation getFacetAnnotation(XSDConstrainingFacet facet)
  {
    XSDAnnotation annotation = facet.getAnnotation();
    if (annotation == null)
    {
      if (facet instanceof XSDRepeatableFacet)
      {
        XSDRepeatableFacet repeatableFacet = (XSDRepeatableFacet)facet;
        EList<XSDAnnotation> annotations = repeatableFacet.getAnnotations();
        for (XSDAnnotation nextAnnotation : annotations)
        {
          if (nextAnnotation != null)
          {
            annotation  = nextAnnotation;
            break;
          }
        }
      }
    }
    return annotation;
  }
  
  /**
   * Get the gui label of an annotation like this: 
   * <br>
   * <pre>
   * &lt;xsd:enumeration value="value1">
   *   &lt;xsd:annotation>
   *     &lt;xsd:appinfo>
   *       &lt;gui-info:gui-info label="Wert 1">
   *       &lt;/gui-info:gui-info>
   *     &lt;/xsd:appinfo>
   *   &lt;/xsd:annotation>
   * &lt;/xsd:enumeration>
   * </pre>
   * <br>
   * @param facet
   */
  public static String getFacetGuiLabel(XSDConstrainingFacet facet)
  {
    XSDAnnotation annotation  = getFacetAnnotation(facet);
    if (annotation == null)
    {
      return null;
    }
    // The label comes from the gui-info element of the annotation; null is returned when there is
    // no annotation or no gui-info element.
    Element guiElement  = XMLSchemaQueryUtil.resolveGuiElement(annotation);
    String label  = null;
    if (guiElement != null)
    {
      label  =  guiElement.getAttribute("label");
    }
    return label;
  }

  /**
   * Uses the same annotation lookup as the label helper. It wraps the gui-info element in a
   * GuiInfoDOMAdapter created as non-complex and asks it for the tooltip with a null argument;
   * null is returned when no annotation or gui-info element is found.
   */
  public static String getFacetGuiTooltip(XSDConstrainingFacet facet,TextResolverManager textManager)
  {
    XSDAnnotation annotation  = getFacetAnnotation(facet);
    if (annotation == null)
    {
      return null;
    }
    Element guiElement  = XMLSchemaQueryUtil.resolveGuiElement(annotation);
    if (guiElement == null)
    {
      return null;
    }
    INodeGuiInfo guiInfo = new GuiInfoDOMAdapter(guiElement,facet,textManager,false);
    String tooltip = guiInfo.getToolTipText(null);
    return tooltip;  
  }
  
  /**
   * Reads only the facet's direct annotation, without the repeatable-facet fallback of the label
   * and tooltip helpers. It always builds an adapter, even when no gui-info element is resolved.
   */
  public static INodeGuiInfo getFacetGuiInfo(XSDConstrainingFacet facet,TextResolverManager textResolverManager)
  {
    XSDAnnotation annotation  = facet.getAnnotation();
    Element guiElement = XMLSchemaQueryUtil.resolveGuiElement(annotation);
    INodeGuiInfo guiInfo = new GuiInfoDOMAdapter(guiElement,facet,textResolverManager,false);
    return guiInfo;
  }
  
  /**
   * Returns the first selected element only when it is already a TreeViewerItem; a raw DOM node at
   * the head of the selection gives null here, unlike getFirstSelectionNode.
   */
  public static TreeViewerItem getFirstSelectionItem(ISelection selection)
  {
    if ((selection instanceof IStructuredSelection) && (!selection.isEmpty()))
    {
      IStructuredSelection    structuredSelection   = (IStructuredSelection)selection;
      Object firstElement   = structuredSelection.getFirstElement();
      if (firstElement instanceof TreeViewerItem)
      {
        return (TreeViewerItem)firstElement;
      }      
    }
    return null;
  }
  
  
  /**
   * Accepts both DOM nodes and TreeViewerItem wrappers as the first element. Attributes and
   * elements are returned directly; any other node scans forward through its following siblings to
   * the first element, so a text node before an element yields that element, and null if no
   * element follows.
   */
  public static Node getFirstSelectionNode(ISelection selection)
  {
    if ((selection instanceof IStructuredSelection) && (!selection.isEmpty()))
    {
      IStructuredSelection    structuredSelection   = (IStructuredSelection)selection;
      Object firstElement   = structuredSelection.getFirstElement();
      Node firstNode  = getNodeFromTreeObject(firstElement);
      if (firstNode == null)
      {
        return null;
      }
      if (firstNode instanceof Attr)
      {
        return firstNode;
      }
      if (firstNode instanceof Element)
      {
        return firstNode;
      }
      Node node = firstNode;
      while ((node != null) && (!(node instanceof Attr)) && (!(node instanceof Element)))
      {
        node = node.getNextSibling();
      }
      return node;
    }
    return null;
  }
  
  /**
   * Return the last selected node of a selection.
   * @param structuredSelection
   */
  public static Node getLastSelectionNode(IStructuredSelection structuredSelection)
  {
    if (!structuredSelection.isEmpty())
    {
      // Takes the object at index size-1 of the selection array. Unlike the first-node helper, the
      // node it maps to is returned whatever its type, including text nodes; objects that are
      // neither nodes nor tree items give null.
      Object element  = structuredSelection.toArray()[structuredSelection.size()-1];
      Node node = getNodeFromTreeObject(element);
      return node;
    }
    return null;    
  }
  
  /**
   * Get the XML node corresponding to the first selected element in the <code>treeViewer</code>.
   * @param treeViewer
   */
  public static Node getSelectedNode(TreeViewer treeViewer)
  {
    // Only the first element of a multi-selection is considered.
    ISelection selection              = treeViewer.getSelection();
    Node node                         = getFirstSelectionNode(selection);      
    return node;
  }

  /**
   * Get the first selected {@link TreeViewerItem} in the <code>treeViewer</code>.
   * @param treeViewer
   */
  public static TreeViewerItem getSelectedItem(TreeViewer treeViewer)
  {
    ISelection selection              = treeViewer.getSelection();
    TreeViewerItem item                         = getFirstSelectionItem(selection);      
    return item;
  }

  /**
   * Returns null for a non-structured or empty selection and the selection's own element list
   * otherwise. The list is returned unchecked, so the selection must hold only TreeViewerItem
   * objects for callers that read it as such.
   */
  public static List<TreeViewerItem> toItemList(ISelection selection)
  {
    if ((selection instanceof IStructuredSelection) && (!selection.isEmpty()))
    {
      IStructuredSelection    structuredSelection   = (IStructuredSelection)selection;
      List list   = structuredSelection.toList();
      if ((list ==  null) || list.isEmpty())
      {
        return Collections.EMPTY_LIST;
      }
      else
      {
        return list;
      }
    }
    return null;    
  }
  
  /**
   * Keeps the null-versus-empty distinction of toItemList: null when there is no structured
   * selection, otherwise one node per item in selection order.
   */
  public static List<Node> toNodeList(ISelection selection)
  {
    List<TreeViewerItem> items = toItemList(selection);
    if ((items ==  null) || items.isEmpty())
    {
      return (List)items;
    }
    else
    {
      List<Node> nodeList = toNodeList(items);
      return nodeList;
    }
  }  

  /**
   * Maps each item to its node in order; a null or empty list gives an empty list. Every element
   * must be a TreeViewerItem, because the iteration casts each one.
   */
  public static List<Node> toNodeList(List<TreeViewerItem> items)
  {
    if ((items == null) || (items.size() ==0))
    {
      return Collections.EMPTY_LIST;
    }
    List<Node> result = new ArrayList<Node>(items.size());
    Iterator<TreeViewerItem> iter    = items.iterator();
    while (iter.hasNext())
    {
      TreeViewerItem treeItem  = iter.next();
      result.add(treeItem.getNode());
    }     
    return result;
  }
  
  /**
   * Returns the raw selected objects, or null for an empty or non-structured selection.
   */
  public static Object[] resolveStructuredSelections(ISelection selection)
  {
    if ((selection instanceof IStructuredSelection) && (!selection.isEmpty()))
    {
      Object[] result   = ((IStructuredSelection)selection).toArray();
      return result;
    }
    return null;
  }

  /**
   * Create the gui info of the given annotation, or <code>null</code> if it has no gui-info element.
   * @param xsdAnnotation
   * @param textResolverManager
   * @param isComplex
   */
  public static INodeGuiInfo resolveGuiInfo(XSDAnnotation xsdAnnotation,TextResolverManager textResolverManager,boolean isComplex)
  {
    if (xsdAnnotation == null)
    {
      return null;
    }
    INodeGuiInfo result = null;
    Element guiElement  = resolveGuiElement(xsdAnnotation);
    if (guiElement != null)
    {
      // The adapter is built for the component that contains the annotation, not for the
      // annotation itself.
      XSDConcreteComponent container  = xsdAnnotation.getContainer();
      result  = new GuiInfoDOMAdapter(guiElement,container,textResolverManager,isComplex);
    }
    return result;
  }

  /**
   * Find the <code>gui-info</code> element within the first appinfo element of the given annotation.
   * @param xsdAnnotation
   */
  public static Element resolveGuiElement(XSDAnnotation xsdAnnotation)
  {
    if (xsdAnnotation == null)
    {
      return null;
    }
    // Only the first appinfo element is searched; gui-info elements in later appinfo blocks are
    // not found.
    EList<Element> appInfoElements  = xsdAnnotation.getApplicationInformation();
    if (appInfoElements.size() == 0)
    {
      return null;
    }
    Element appInfoElement  = appInfoElements.get(0);
    Node child  = appInfoElement.getFirstChild();
    while (child != null)
    {
      // Matches on local name only, so a gui-info element is found whatever its prefix, and text
      // or comment children are skipped.
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        String childName  = child.getLocalName();
        if ("gui-info".equals(childName))
        {
          return (Element)child;
        }
      }
      child = child.getNextSibling();
    }
    return null;
  }
  
  /**
   * Namespace URI given to extension elements that have no namespace of their own, or whose name
   * matches an extension but whose id matches none.
   */
  private static String UNKNOWN_NAMESPACE = "unknown-namespace";

  /**
   * The two stacks are always pushed and popped together, so the top prefix belongs to the
   * innermost extension element being walked, and descendants of that element have their prefix
   * rewritten to it.
   */
  private static class DOMFixExtensionDocumentVisitor implements ITreeVisitor<Node>
  {
    private XMLConfigurationExtensionResolver mXmlConfigurationExtensionResolver;    
    /**
     * All registered extensions, read once when the visitor is created and scanned again for every
     * element.
     */
    private List<XMLConfigurationExtension> mExtensions;
    private Stack<Element>            mExtensionNodeStack         = new Stack<Element>();    
    private Stack<String>           mExtensionPrefixStack       = new Stack<String>();
    
    public DOMFixExtensionDocumentVisitor()
    {
      mXmlConfigurationExtensionResolver  = XMLConfigurationExtensionResolver.getInstance();
      mExtensions     = mXmlConfigurationExtensionResolver.getExtensions();      
    }
    
    public void visit(Node data)
    {
    }
    
    /**
     * Returns false for non-elements and for elements whose gui-info sets
     * ignoreChildrenValidation, so their subtrees are not walked; otherwise it returns true after
     * the namespace and child repairs below.
     */
    public boolean startNodeVisit(Node data)
    {
      // The fix extension visitor can only handle elements
      short nodeType  = data.getNodeType();
      if (nodeType != Node.ELEMENT_NODE)
      {
        return false;
      }
      // Inside an extension element, a descendant whose prefix differs is moved to the extension's
      // prefix. The equality test leaves the stack-top element's own prefix as it is.
      if (!mExtensionNodeStack.isEmpty())
      {
        Element element   = mExtensionNodeStack.peek();
        if (element != null)
        {
          if (element.equals(data) == false)
          {
            String prefix           = data.getPrefix();
            String extensionPrefix  = mExtensionPrefixStack.peek();
            if (extensionPrefix != null)
            {
              if (extensionPrefix.equals(prefix) == false)
              {
                // fix a prefix if it is not the one of the extension node
                data.setPrefix(extensionPrefix);
              }
            }
          }
        }
      }
      Element element = (Element)data;
      String nodeName = data.getLocalName();
      String nodeNamespace  = data.getNamespaceURI();
      NamedNodeMap attributes = element.getAttributes();
      // Collects every attribute whose name starts with xmlns, covering both a default declaration
      // and prefixed xmlns:p declarations, in attribute-map order.
      List<Attr> xmlnsAttrsOfElement  = new ArrayList<Attr>();
      // Check if there are namespace declarations for the element
      int length  = attributes.getLength();
      for (int attributeCount=0;attributeCount<length;attributeCount++)
      {
        Attr attr = (Attr)attributes.item(attributeCount);
        String attrName = attr.getNodeName();
        if (attrName.startsWith("xmlns") == true)
        {
          xmlnsAttrsOfElement.add(attr);
        }
      }
      
      // Check if the element is an extension node.
      boolean extensionNameFound  = false;
      boolean extensionIdFound    = false;
      // An element matches an extension first by local name and then by the extension's id
      // attribute; the loop stops at the first full match.
      for (XMLConfigurationExtension xmlConfigurationExtension : mExtensions)
      {
        // An extension name may carry a namespace in braces; for example, {urn:x}item gives
        // namespace urn:x and local name item. Without a closing brace the whole trimmed string
        // stays the name.
        String extElementName = xmlConfigurationExtension.getElementName().trim();
        String extElementNamespace  = null;
        if (extElementName.startsWith("{"))
        {
          int indexOf = extElementName.indexOf('}');
          if (indexOf >0)
          {
            extElementNamespace = extElementName.substring(1,indexOf);
            extElementName      = extElementName.substring(indexOf+1);
          }
        }
        if (nodeName.equals(extElementName))
        {
          // An extension with a namespace applies only when the element's namespace URI equals it.
          // The name-found flag stays unset in that case, so a later extension can still match.
          if ((extElementNamespace != null) && (extElementNamespace.equals(nodeNamespace) == false))
          {
            // The node is not an extension node.
            continue;
          }
          // We found an extension for the named element. Value the id of the element to check if it matches.
          extensionNameFound  = true;
          String extIdAttributeName         = xmlConfigurationExtension.getIdAttributeName();
          String extId                      = xmlConfigurationExtension.getId();
          // Under DOM rules a missing attribute is read as an empty string, so an element without
          // the id attribute matches only an extension whose id is also empty.
          String idAttributeValue           = element.getAttribute(extIdAttributeName);
          if (extId.equals(idAttributeValue))
          {
            extensionIdFound  = true;
            // We found the extension node.
            // Check if a namespace is declared on the element.
            // The namespace has to be fixed.
            String extXMLNamespace          = xmlConfigurationExtension.getXMLNamespace();
            String xmlns                    = extXMLNamespace;

            if (StringUtilities.isEmpty(xmlns))
            {
              // An extension without its own namespace is declared under the marker namespace, so
              // the element still gets a prefixed declaration.
              xmlns = UNKNOWN_NAMESPACE;
            }
            Attr xmlnsAttr  = null;
            String prefix   = null;
            // Only the first xmlns attribute found is examined; any further declarations on a
            // matching extension element are left unchanged.
            if (xmlnsAttrsOfElement.isEmpty() == false)
            {
              xmlnsAttr       = xmlnsAttrsOfElement.get(0);
            }
            if (xmlnsAttr != null)
            {
              String attrName       = xmlnsAttr.getNodeName();
              prefix  = DOMUtils.extractNamespaceNameFromDeclaration(attrName);
              if (prefix == null)
              {
                // We found an default namespace 'xmlns' without prefix of an extension node.
                boolean rootElement = DOMUtils.isRootElement(element);
                // A default declaration is kept on the root element but removed from nested
                // extension elements. In both cases the attribute reference is cleared, so a
                // prefixed declaration is created below.
                if (rootElement)
                {
                  // leave the attribute on the root element
                }
                else
                {
                  // remove the 'xmlns="..."' namespace declaration from all extensions which are not root nodes.
                  element.removeAttributeNode(xmlnsAttr);
                }
                xmlnsAttr = null;
              }
              else
              {
                // Check if the existing namespace attribute is the one generated to mark no extensions exist
                String xmlnsAttrValue = xmlnsAttr.getNodeValue();
                // A prefixed declaration is reused only when its prefix equals the element's local
                // name, for example xmlns:item on an item element, and its value is updated when
                // it differs from the extension namespace. Any other prefix is removed and
                // replaced below.
                if ((StringUtilities.isEmpty(xmlns) == false) && (prefix.equals(nodeName) == true))
                {
                  // only process IF the namespace prefix matches the element name AND extension is not empty

                  if ((StringUtilities.isEmpty(xmlns) == false) && (xmlns.equals(xmlnsAttrValue) == false))
                  {
                    // a pattern {UNKNOWN_NAMESPACE}:nodeName is found. Replace it with the real extension namespace.
                    setAttrNamespace(xmlnsAttr,xmlns);
                  }
                }
                else
                {
                  // remove the attribute 'xmlns:abc="..."' namespace declaration which is not part of an extension or points
                  // to another extension.
                  element.removeAttributeNode(xmlnsAttr);
                  xmlnsAttr = null;
                  prefix    = null;
                }
              }
            }
            // Creates xmlns:<local name> bound to the extension namespace, so an item element
            // gains xmlns:item. The element's own prefix is not changed here; only its descendants
            // are re-prefixed on later visits.
            if ((xmlnsAttr == null) && (StringUtilities.isEmpty(xmlns) == false))
            {
              prefix = nodeName;
              String xmlnsName    = "xmlns:"+prefix;
              xmlnsAttr           = element.getOwnerDocument().createAttribute(xmlnsName);
              setAttrNamespace(xmlnsAttr,xmlns);
              element.setAttributeNode(xmlnsAttr);
            }
            // The pushed pair scopes the prefix to this element's subtree until endNodeVisit pops
            // it.
            if (xmlnsAttr != null)
            {
              // remember the prefix of the extension element
              mExtensionNodeStack.push(element);
              mExtensionPrefixStack.push(prefix);
            }
            break;
          }
        }
      }
      // The name matched but no id did. All xmlns declarations on the element are dropped and
      // replaced by xmlns:<local name> bound to the marker namespace, and the element is pushed
      // just like a matched extension.
      if ((extensionNameFound == true) && (extensionIdFound == false))
      {
        // The element is an extension but contains a wrong id, change the namespace of the element to UNKNOWN
        for (Attr attr : xmlnsAttrsOfElement)
        {
          element.removeAttributeNode(attr);
        }
        String xmlns  = UNKNOWN_NAMESPACE;
        String prefix = nodeName;
        String xmlnsName    = "xmlns:"+prefix;
        Attr xmlnsAttr      = element.getOwnerDocument().createAttribute(xmlnsName);
        setAttrNamespace(xmlnsAttr,xmlns);
        element.setAttributeNode(xmlnsAttr);
        mExtensionNodeStack.push(element);
        mExtensionPrefixStack.push(prefix);
      }
      
      // Schema-driven step: an element whose declaration's gui-info sets ignoreChildrenValidation
      // is not walked into; otherwise visitPrefix may add one missing show-as-parent child.
      IXMLSchemaQuery schemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(data);
      if (schemaQuery != null)
      {
        INodeDeclaration parentNodeDeclaration  = schemaQuery.getNodeDeclaration(data);
        if (parentNodeDeclaration != null)
        {
          INodeGuiInfo parentGuiInfo = parentNodeDeclaration.getGuiInfo();
          boolean ignoreChildrenValidation  = parentGuiInfo.getPropertyBoolean("ignoreChildrenValidation"); 
          if (ignoreChildrenValidation == true)
          {
            // do not traverse the element
            return false;
          }
          visitPrefix(data,schemaQuery,parentNodeDeclaration);
        }
      }
      
      return true;
    }

    private void setAttrNamespace(Attr xmlnsAttr, String xmlns)
    {
      // The value of an xmlns attribute is the namespace URI that the declaration binds.
      xmlnsAttr.setNodeValue(xmlns);
    }
    
			/**
			 * Pops both stacks only when the node finishing is the element on top, so the prefix
			 * scope ends exactly with the extension element's subtree; other nodes leave the
			 * stacks untouched.
			 */
			public void endNodeVisit(Node data)
			{
			  if (mExtensionNodeStack.isEmpty())
			  {
			    // do nothing if no extension prefix was set
			    return;
			  }
        Element element = mExtensionNodeStack.peek();
        if (element != null)
        {
          if (element.equals(data) == true)
          {
            mExtensionNodeStack.pop();
            mExtensionPrefixStack.pop();
          }
        }
      }
			
			/**
			 * Walks the content-model children of the element in order. For the first child marked
			 * show-as-parent that has no element of the same local name yet, it inserts one
			 * through ContentModelUtils.insert and returns, so at most one element is added per
			 * call.
			 */
			public void visitPrefix(Node document,IXMLSchemaQuery schemaQuery,INodeDeclaration parentNodeDeclaration)
			{
			  if (schemaQuery == null)
			  {
			    return;
			  }
			  if (parentNodeDeclaration == null)
			  {
			    return;
			  }
			  List<CMNode> children  = null;
			  try
			  {
			    // A content-model lookup that throws a runtime exception or yields null leaves the
			    // element unchanged.
			    children  = ContentModelUtils.getChildren((Element)document);
			  }
			  catch (RuntimeException ex)
			  {
			    return;
			  }
			  if (children == null)
			  {
			    return;
			  }
        Element[] childElements = null;
        boolean childElementsLoaded = false;
			  childElements = new Element[0];
        for (CMNode nextChildCMNode : children)
        {
          INodeDeclaration nextChildNodeDeclaration = schemaQuery.getNodeDeclaration(nextChildCMNode);
    	  	INodeGuiInfo nextChildGuiInfo = nextChildNodeDeclaration.getGuiInfo();
    	  	boolean showAsParent = nextChildGuiInfo.isShowAsParent();
    	  	// A child whose content-model node is the element's own declaration is skipped.
    	  	if (showAsParent && (nextChildCMNode.equals(parentNodeDeclaration.getCMNode()) == false))
    	  	{
    	  	  String nextChildName  = nextChildCMNode.getNodeName();
            // Find the child in the document
            Element childElementShowAsParent  = null;
            // Child elements are read once, and only when a show-as-parent child needs checking;
            // the empty array set above covers the case where none does.
            if (childElementsLoaded == false)
            {
              childElements = DOMUtils.getChildElements(document);
              childElementsLoaded = true;
            }
            for (int childElementCount=0;childElementCount<childElements.length;childElementCount++)
            {
              Element element     = childElements[childElementCount];
              String localName    = element.getLocalName();
              if (localName != null)
              {
                // Presence is judged by local name only; the first child element with that name
                // counts.
                if (localName.equals(nextChildName))
                {
                  childElementShowAsParent  = element;
                  break;
                }
              }
            }
            if (childElementShowAsParent == null)
            {
              Node element = ContentModelUtils.insert(document,nextChildCMNode,1);
              // Inside an extension, the inserted element takes the extension prefix, like the
              // descendants re-prefixed in startNodeVisit.
              if (mExtensionPrefixStack.isEmpty() == false)
              {
                String extensionNamespace = mExtensionPrefixStack.peek();
                element.setPrefix(extensionNamespace);
              }              
              // only insert one element at a time
              return;
            } 
    	  	}
        }
			}
  }
  
  /**
   * For each element the schema query cannot declare, looks up the same-named child in the
   * parent's content model. If that child's gui-info fixNamespaceWhen XPath selects a node from
   * the element, it writes a default xmlns attribute holding the child's namespace.
   */
  private static class DOMFixNamespaceOfElementsVisitor implements ITreeVisitor<Node>
  {
    private IXMLSchemaQuery mXMLSchemaQuery;
    
    public DOMFixNamespaceOfElementsVisitor(Node node)
    {
      mXMLSchemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(node);
    }

    public void visit(Node node)
    {
    }
    
    public boolean startNodeVisit(Node data)
    {
      // Non-elements return false; every element returns true, so the walk reaches all elements.
      short nodeType  = data.getNodeType();
      if (nodeType != Node.ELEMENT_NODE)
      {
        // only process elements
        return false;
      }
      
      boolean result = true;
      
      Element element = (Element)data;
      String elementLocalName               = element.getLocalName();
      INodeDeclaration nodeDeclaration      = mXMLSchemaQuery.getNodeDeclaration(element);
      // Only elements without a declaration are handled. An element directly under the document is
      // left alone, because there is no parent element to consult.
      if (nodeDeclaration == null)
      {
        Node parentNode = DOMUtils.getParentNode(data);
        if (parentNode.getNodeType() == Node.DOCUMENT_NODE)
        {
          // the document element is valid
        }
        else
        {
          Element parentElement = (Element)parentNode;
          IElementDeclaration parentElementDeclaration  = (IElementDeclaration)mXMLSchemaQuery.getNodeDeclaration(parentElement);
          if (parentElementDeclaration != null)
          {
            CMElementDeclaration parentED         = (CMElementDeclaration)parentElementDeclaration.getCMNode();
            List<CMNode> childNodes               = ContentModelUtils.getChildren(parentED);
            int size  = childNodes.size();
            for (int i=0;i<size;i++)
            {
              CMNode childCMNode    = childNodes.get(i);
              String childNodeName  = childCMNode.getNodeName();
              // Candidates are matched by local name. The loop stops only after a fixNamespaceWhen
              // XPath has matched, so the first matching candidate decides.
              if (childNodeName.equals(elementLocalName))
              {
                // We found a matching child
                INodeGuiInfo childGuiInfo = mXMLSchemaQuery.getNodeGuiInfo(childCMNode);
                String propertyFixNamespaceWhen             = childGuiInfo.getProperty("fixNamespaceWhen");
                if (propertyFixNamespaceWhen != null)
                {
                  AbstractXPathEvaluator xPathEvaluator = XMLEditorUtils.getXPathEvaluator();
                  // The XPath is evaluated with the element itself as context node, and any
                  // non-null node result counts as a match.
                  Node xpathResult  = xPathEvaluator.evaluateXPathAsNode(propertyFixNamespaceWhen,data);
                  if (xpathResult != null)
                  {
                    // The xpath matched: declare the namespace of the matching child
                    String namespaceURI                         = ContentModelUtils.getNamespaceURI(childCMNode);
                    String xmlns                                = namespaceURI;
                    element.setAttribute("xmlns",xmlns);
                    break;
                  }
                }
              }
            }
          }
        }        
      }
      
      return result;
    }

    public void endNodeVisit(Node node)
    {
    }
  }

  /**
   * Prints used heap (total minus free), free, total and max to standard output, each in whole
   * megabytes.
   */
  public static void printMemory(String aPrefix)
  {
    long lTotal = Runtime.getRuntime().totalMemory();
    long lFree  = Runtime.getRuntime().freeMemory();
    long lMax   = Runtime.getRuntime().maxMemory();
    long lUsed  = lTotal-lFree;
    String sTotal   = getMemoryToMB(lTotal);
    String sFree    = getMemoryToMB(lFree);
    String sMax     = getMemoryToMB(lMax);
    String sUsed    = getMemoryToMB(lUsed);
    
    System.out.println("Memory("+aPrefix+"): used="+sUsed+", free="+sFree+", total="+sTotal+", max="+sMax);
  }
  
  public static String getMemoryToMB(long aMemory)
  {
    // Integer division truncates: 1572864 bytes gives 1 MB, and anything below 1048576 bytes
    // prints as 0 MB.
    long lMem = aMemory/1024/1024;
    String result = lMem+" MB";
    return result;
  }

  /**
   * Find the registered configuration extension for the given element whose id attribute matches.
   * @param aElement - checked element
   * @return - the matching extension or <code>null</code>
   */
  public static XMLConfigurationExtension findXMLConfigurationExtension(Element aElement)
  {
      // Candidates come from the resolver by local name only, so the element's namespace is not
      // compared. The first candidate whose id attribute value equals its id is returned.
      String lElementName   = aElement.getLocalName();
      XMLConfigurationExtensionResolver xr = XMLConfigurationExtensionResolver.getInstance();
      List<XMLConfigurationExtension> eList = xr.getConfigurationExtensions(lElementName);
      
      if( eList!=null && !eList.isEmpty())
      {
        
        for( XMLConfigurationExtension ext : eList )
        {
          String extIdAttributeName           = ext.getIdAttributeName();
          String extId                        = ext.getId();
          String idAttributeValue             = aElement.getAttribute(extIdAttributeName);
          if (extId.equals(idAttributeValue))
          {
              return ext;
          }
        }  
      }
    
    return null;  
  }

  public static IDOMDocument resolveDOMDocument(IFile file){
	// Unlike the IDocument overload, the shared resolver loads a model for the file when none is
	// open yet.
	return resolveDomDocument(file);  
  }
  /**
   * Resolve the DOM document corresponding to the given <code>file</code> or <code>document</code>.
   * @param obj The file or document used to resolve the model.
   * @return The resolved DOM Document or <code>null</code> if no model was found.
   */
  private static IDOMDocument resolveDomDocument(Object obj)
  {
    // For a file, an existing model is tried first; otherwise one is loaded for read, and IO or
    // core failures are logged and leave the result null. For a document, only an existing model
    // is used, and any other argument type yields null.
    IStructuredModel model = null;
    IDOMDocument domDoc = null;
    try {
      IModelManager modelManager  = StructuredModelManager.getModelManager();
      if (obj instanceof IFile){
    	  model = modelManager.getExistingModelForRead((IFile)obj);
          if (model == null){
            IFile file = (IFile)obj;
            try{ model = modelManager.getModelForRead(file); }
            catch(IOException ex) { CommonPlugin.logError(XMLEditorUtils.class,"Error creating IStructuredModel from "+file+".",ex); }
            catch(CoreException cex) { CommonPlugin.logError(XMLEditorUtils.class,"Error creating IStructuredModel from "+file+".",cex); }
          }
      }else if (obj instanceof IDocument){
    	  model = modelManager.getExistingModelForRead((IDocument)obj);
      }
          // The DOM document is taken from the model before the read reference is handed back in
          // finally.
          if (model != null && model instanceof IDOMModel){
            domDoc = ((IDOMModel)model).getDocument();
          }
    }finally {
      if (model != null) model.releaseFromRead();
    }
    return domDoc;
  }
  
  public static boolean isExtensionNodeEditor(String nodeEditor)
  {
    return SimpleNodeValueProviderFactoryFactory.isExtension(nodeEditor);
  }
  
  public static boolean isCompoundNodeEditor(String nodeEditor)
  {
    return SimpleNodeValueProviderFactoryFactory.isCompound(nodeEditor);
  }

  public static boolean isConditionNodeEditor(String nodeEditor)
  {
    return SimpleNodeValueProviderFactoryFactory.isCondition(nodeEditor);
  }

  public static INodeValueProviderFactoryFactory getNodeValueProviderFactoryFactory()
  {
    return NodeValueProviderFactoryFactory.getInstance();
  }

  public static int resetBitOption(int aFlagValue,int aFlagToReset)
  {
    // Clears the flag's bits and keeps all others; for example, value 0b1011 with flag 0b0010
    // gives 0b1001.
    return aFlagValue & (~aFlagToReset);
  }
  
  public static String toHtmlText(String aPlainText)
  {
    // CRLF pairs are replaced before lone LF, so each pair becomes a single <br/>. Replacing LF
    // first would leave a stray carriage return.
    String retVal = aPlainText.replace("\r\n","<br/>");
    retVal = retVal.replace("\n","<br/>");
    return retVal;
  }
  
  public static String toPlainText(String aHtmlText)
  {
    // Turns both <br> and <br/> into newlines and strips bold tags; all other markup is left as
    // is.
    String retVal = aHtmlText.replace("<br>","\n");
    retVal = retVal.replace("<br/>","\n");
    retVal  = retVal.replace("<b>","");
    retVal  = retVal.replace("</b>","");
    return retVal;
  }
  
  /**
   * Return the selection in the tree, independent of the class of the initial selection: a node is resolved and a TreeViewerItem is returned.
   * @param selection
   */
  public static ISelection getSelectionInTree(ISelection selection)
  {
    Node node = getFirstSelectionNode(selection);
    if (node == null)
    {
      return null;
    }
    Node resultNode = null;
    // Text, comment and CDATA nodes are replaced by their parent so that the tree shows the
    // element that owns them.
    if ((node.getNodeType() == Node.TEXT_NODE) || (node.getNodeType() == Node.COMMENT_NODE) || (node.getNodeType() == Node.CDATA_SECTION_NODE))
    {
      Node parentNode  = DOMUtils.getParentNode(node);
      if (parentNode != null)
      {
        node = parentNode;
      }
    }
    if (node.getNodeType() == Node.DOCUMENT_NODE)
    {
      resultNode = node;
    }
    else if ((node.getNodeType() == Node.ATTRIBUTE_NODE) || (node.getNodeType() == Node.ELEMENT_NODE))
    {
      IXMLSchemaQuery xmlSchemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(node);
      if (xmlSchemaQuery == null)
      {
        // Without a schema query the selection falls back to the document element.
        resultNode = node.getOwnerDocument().getDocumentElement();
      }
      else
      {
        INodeGuiInfo nodeGuiInfo  = xmlSchemaQuery.getNodeGuiInfo(node);
        if ((nodeGuiInfo != null) && (nodeGuiInfo.isShowInTree() == true))
        {
          resultNode = node;
        }
        else
        {
          // Climbs ancestors until one whose gui-info marks it as shown in the tree, stopping at
          // the document node, so a hidden element resolves to its nearest shown ancestor.
          Node treeNode  = DOMUtils.getParentNode(node);
          nodeGuiInfo = xmlSchemaQuery.getNodeGuiInfo(treeNode);
          while ((treeNode != null) && (treeNode.getNodeType() != Node.DOCUMENT_NODE) && ((nodeGuiInfo == null) || (nodeGuiInfo.isShowInTree() == false)))
          {
            // find the next parent which is shown in the tree
            treeNode      = DOMUtils.getParentNode(treeNode);            
            nodeGuiInfo   = xmlSchemaQuery.getNodeGuiInfo(treeNode);
          }
          resultNode  = treeNode;
        }
      }
    }
    else
    {
      // Any other node type selects the document element.
      resultNode = node.getOwnerDocument().getDocumentElement();
    }
    if (resultNode == null)
    {
      return null;
    }
    // The resolved node is wrapped in a new TreeViewerItem inside a single-element selection.
    return createSelection(resultNode);
  }
  
  public static IStructuredSelection createSelection(Node node)
  {
    // Builds a single-element selection holding a fresh TreeViewerItem for the node.
    return new StructuredSelection(createTreeObject(node));    
  }
  
  public static void setTreeSelection(TreeViewer treeViewer, Node node)
  {
    // The selection is still normalised, so a node hidden from the tree selects its nearest shown
    // ancestor instead.
    ISelection selection = createSelection(node);
    setTreeSelection(treeViewer,selection);
  }
  
  /**
   * Normalises the selection to a node shown in the tree, expands that node's parent so the item
   * is visible, then selects and reveals it. Nothing happens when no node resolves.
   */
  public static void setTreeSelection(TreeViewer treeViewer,ISelection selection)
  {
    ISelection selectionInTree  = getSelectionInTree(selection);
    Node node                   = getFirstSelectionNode(selectionInTree);
    if (node == null)
    {
      return;
    }
    Node parentNode = DOMUtils.getParentNode(node);
    if (parentNode == null)
    {
      // When no parent is found, the node itself is expanded instead.
      parentNode  = node;
    }
    
    treeViewer.setExpandedState(createTreeObject(parentNode), true);
    
    treeViewer.setSelection(selectionInTree,true);
    
  }
  
  public static String getVariableName(IDOMDocument document)
  {
    // Searches the whole document in document order; only the first element named variable is
    // read, and null is returned when it is missing or has no name attribute.
    NodeList list = document.getElementsByTagName("variable");
    if (list.getLength() >0)
    {
      Node varNode      = list.item(0);
      NamedNodeMap attrs  = varNode.getAttributes();
      if (attrs.getLength() >0)
      {
        Node nameAttr = attrs.getNamedItem("name");
        if (nameAttr != null)
        {
          return nameAttr.getNodeValue();
        }
      }
    }
    return null;
  }
  
  public static String getElementName(XMLConfigurationExtension xmlConfigurationExtension)
  {
    // Strips a leading {namespace} part, so {urn:x}item gives item; names without braces are
    // returned trimmed.
    String extElementName = xmlConfigurationExtension.getElementName().trim();
    if (extElementName.startsWith("{"))
    {
      int indexOf = extElementName.indexOf('}');
      if (indexOf >0)
      {
        extElementName      = extElementName.substring(indexOf+1);
      }
    }
    return extElementName;
  }

  /**
   * Convert xpath expression to newer syntax (local names)
   * @param aExpressionText
   */
  public static String convertXPathExpression(String aExpressionText)
  {
    if (StringUtilities.isEmpty(aExpressionText))
    {
      // nothing to convert
      return aExpressionText;
    }
   
    StringBuffer result = new StringBuffer(aExpressionText.length()*3);

    int len     = aExpressionText.length();
    int prevPos  = 0;
    // pos marks the slash before the next step, and a directly following slash is absorbed so //
    // is copied whole. A leading step without a slash, as in a/b, is copied unchanged and only b
    // is converted.
    int pos       = getNextElement(aExpressionText,prevPos);
    if (pos < len-1)
    {
      char c = aExpressionText.charAt(pos+1);
      if (c == '/')
      {
        // skip absolute location
        pos++;
      }
    }
    // Each pass copies the text up to and including the slash, reads the step's name characters
    // (letters, digits, - and _), and then decides by the character that ends the name.
    while ((pos >= 0) && (prevPos >= 0) && (prevPos <= pos) && (pos < len-1))
    {
      String before = null;;
      String middle = null;
      String next   = null;
      char c = '\0';
      before = aExpressionText.substring(prevPos,pos+1);
      result.append(before);
      prevPos = pos+1;
      do
      {
        pos++;
        if (pos >= len)
        {
          c = '\0';
          break;
        }
        c        = aExpressionText.charAt(pos);
      } while (Character.isLetterOrDigit(c) || (c == '-') || (c == '_'));
      
      middle  = aExpressionText.substring(prevPos,pos);
      // A name ended by a quote, bracket, slash or the end of input is converted. A name ended by
      // ( as in text(), an @ with its empty name, or any other character is copied unchanged.
      switch(c)
      {
        case '\'':
        case '[':
        case '/':
        case '\0':
        {
          // conditional part or end of text: add *[local-name()='element']
          if (StringUtilities.isEmpty(middle))
          {
            next = middle;
            // don't add *[...]
          }
          else
          {
            next = "*[local-name()='"+middle+"']";
          }
          break;
        }
        // A name before :: is an axis, so /child::a becomes /child::*[local-name()='a']: the axis
        // is copied and scanning restarts at the colons, so the name after them is converted. A
        // single colon marks a prefix, and /p:a stays unchanged.
        case ':':
        {
          // check for '::' -> keep everything
          char followingChar = aExpressionText.charAt(pos+1);
          if (followingChar == ':')
          {
            next = middle;
            result.append(next);
            prevPos = pos;
            pos++;
            continue;
          }
          else
          {
            next = middle;
          }
          break;
        }
        default:
        {
          next = middle;
        }
      }
      result.append(next);
      prevPos  = pos;
      pos       = getNextElement(aExpressionText,prevPos);
      if ((pos >= 0) && (pos < len-1))
      {
        c = aExpressionText.charAt(pos+1);
        if (c == '/')
        {
          // skip absolute location
          pos++;
        }
      }      
    }
    // Whatever follows the last handled step, such as a trailing predicate or an unconverted name,
    // is copied as is.
    if (prevPos < len)
    {
      String nextSubStr = aExpressionText.substring(prevPos);
      result.append(nextSubStr);
    }
    return result.toString();
  }
  
  private static int getNextElement(String expression,int start)
  {
    boolean inString = false;
    int sizei = expression.length();
    for (int i=start;i<sizei;i++)
    {
      char c = expression.charAt(i);
      switch(c)
      {
        case '/':
        {
          if (inString == false)
          {
            return i;
          }
          break;
        }
        case '\'':
        {
          inString = !inString;
          break;
        }
      }
    }
    return -1;
  }
  
  // cached xpath evaluator
  private static AbstractXPathEvaluator mXPathEvaluator = new UniversalXPathEvaluator();
  
  public static AbstractXPathEvaluator getXPathEvaluator()
  {
    // Every caller gets the same evaluator instance, created when the class is loaded.
    return mXPathEvaluator;
  }

  /**
   * Returns a new wrapper on each call, or null for a null node.
   */
  public static TreeViewerItem createTreeObject(Node node)
  {
    if (node == null)
    {
      return null;
    }
    return new TreeViewerItem(node);
  }
  
  /**
   * Accepts either a DOM node or a TreeViewerItem; any other object, including null, gives null.
   */
  public static Node getNodeFromTreeObject(Object treeObject)
  {
    Node node   = null;
    if (treeObject instanceof Node)
    {
      node = (Node)treeObject;
    }
    else if (treeObject instanceof TreeViewerItem)
    {
      node = ((TreeViewerItem)treeObject).getNode();
    }
    return node;
  }

  public static void refreshTree(TreeViewer treeViewer,Node node)
  {
    TreeViewerItem treeObject   = createTreeObject(node);
    // The refresh target is a freshly created wrapper for the node, not an item taken from the
    // viewer.
    treeViewer.refresh(treeObject);
  }
  
  public static void validateConfigurationProject()
  {
    // schedule a background job which validates the project
    ConfigurationValidationJob job  = new ConfigurationValidationJob();
    // Only schedules the job and returns at once; the validation runs later as an Eclipse
    // background job.
    job.schedule();
  }
  
  /**
   * The viewer's content provider must be an XMLTreeContentProvider. It is asked for the parent of
   * the raw element first and of wrapper items after that. The method builds the TreePath down to
   * refNode, selects and reveals it, and expands refNode by expandLevel levels.
   */
  public static void selectReferenceItemAndExpand(TreeViewer treeViewer, Element refNode, int expandLevel)
  {
    ArrayList<TreeViewerItem> path = new ArrayList<TreeViewerItem>();
    XMLTreeContentProvider tpContentProvider = (XMLTreeContentProvider) treeViewer.getContentProvider();
    TreeViewerItem parent = (TreeViewerItem)tpContentProvider.getParent(refNode);

    TreeViewerItem refNodeTreeItem = new TreeViewerItem(refNode);
    path.add(refNodeTreeItem);
    // Parents are prepended so the path runs from the root element down. The document item, whose
    // node has no parent, is left out of the path.
    while(parent.getNode().getParentNode() != null)//until Document
    {
      path.add(0,parent);
      parent = (TreeViewerItem)tpContentProvider.getParent(parent);
    }    
    TreePath tp = new TreePath(path.toArray());
    TreeSelection ts = new TreeSelection(tp);
    treeViewer.setSelection(ts, true);
    treeViewer.expandToLevel(tp, expandLevel);    
  }  
}
