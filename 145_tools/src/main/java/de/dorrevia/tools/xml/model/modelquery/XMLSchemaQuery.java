/*
 * Answers schema-driven questions about the nodes of one DOM document: a DOM node is mapped
 * through ContentModelUtils to its content-model CMNode, which NodeDeclarationFactory turns into
 * an INodeDeclaration that is cached per CMNode. Labels, tooltips and icons come from a
 * declaration's gui info, and images come from plugin resources registered for a namespace. The
 * root element's gui element holds the creation template, button, popup menu, filter scope and
 * image definitions, which are read lazily by XPath into reader collections. The available
 * contents of an element are built as a declaration tree and then as node value providers;
 * updateNodeValueProviderNodes later binds those providers to matching DOM nodes. dispose drops
 * all references, after which no new declarations are created or cached.
 */
package de.dorrevia.tools.xml.model.modelquery;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.IObjectFilter;
import de.dorrevia.mtext.workbench.common.util.tree.TreeTraversal;
import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResourcesFactory;
import de.dorrevia.tools.util.ElementValuesReaderCollection;
import de.dorrevia.tools.util.ObjectUtils;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorPageSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeEditorPageSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.config.ui.util.CreationTemplateElementReader;
import de.dorrevia.tools.xml.config.ui.util.FilterScopeReader;
import de.dorrevia.tools.xml.config.ui.util.ImagesElementReader;
import de.dorrevia.tools.xml.config.ui.util.NamedElementReader;
import de.dorrevia.tools.xml.model.AttributeInfoImpl;
import de.dorrevia.tools.xml.model.ElementInfoImpl;
import de.dorrevia.tools.xml.model.IAttributeDeclaration;
import de.dorrevia.tools.xml.model.IAttributeInfo;
import de.dorrevia.tools.xml.model.IElementDeclaration;
import de.dorrevia.tools.xml.model.IElementInfo;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.INodeInfo;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;
import de.dorrevia.tools.xml.model.NodeDeclarationFactory;
import de.dorrevia.tools.xml.model.TreeNodeDeclaration;
import de.dorrevia.tools.xml.model.tree.AbstractTreeBuilder;
import de.dorrevia.tools.xml.model.tree.DOMTreeNotShowInTreeWalkStrategy;
import de.dorrevia.tools.xml.model.tree.EmptyTreeVisitor;
import de.dorrevia.tools.xml.model.tree.NodeValueProviderTreeBuilder;
import de.dorrevia.tools.xml.text.TextResolverManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves one Document for its whole life; the lazily filled fields are initialised without
 * locking, except the plugin resources, which use a synchronized double check.
 */
public class XMLSchemaQuery  implements IXMLSchemaQuery {
	/**
	 * Resource bundle key that getCaption falls back to when the root gui info has an empty
	 * caption; it is resolved in the root declaration's target namespace.
	 */
	public static final String CAPTION_DEFAULT_KEY = "schema_caption";

	private Document mDocument;
	private ModelQuery mModelQuery;
	private boolean mDisposed = false;
	/**
	 * Keyed by each declaration's own CMNode, so repeated queries for the same schema node return
	 * the same INodeDeclaration instance until dispose clears the map.
	 */
	private Map<CMNode,INodeDeclaration> mNodeDeclarationCache = new HashMap<CMNode,INodeDeclaration>();
	private TextResolverManager mTextResolverManager;
	/**
	 * Filled on first use by getPluginResources, not in the constructor.
	 */
	private IPluginResources mPluginResources;
	private NodeDeclarationFactory mNodeDeclarationFactory;
	/**
	 * Filled on first use by getRootNodeDeclaration; stays null while the document element has no
	 * declaration.
	 */
	private INodeDeclaration mRootNodeDeclaration;
	/**
	 * This and the following reader fields are built on first request from the root node's gui
	 * element and then kept.
	 */
	private ElementValuesReaderCollection<ImagesElementReader> mImageElementReaderCollection;
	private ElementValuesReaderCollection<CreationTemplateElementReader> mCreationTemplateElementReaderCollection;
	private List<CreationTemplateElementReader> mCreationToolbarElementReaders;
	private List<CreationTemplateElementReader> mCreationPopupMenuElementReaders;
	private ElementValuesReaderCollection<FilterScopeReader> mFilterScopeReaderCollection;
	/**
	 * Holds unfiltered page settings, and only for declarations that report a static definition;
	 * callers always receive a filtered copy.
	 */
	private Map<INodeDeclaration,INodeEditorPageSettings> mAvailableContentCache = new HashMap<INodeDeclaration,INodeEditorPageSettings>();
	/**
	 * Namespace of the document element as read at construction; it selects both the "labels" text
	 * resources and the editor plugin resources.
	 */
	private String mNamespaceURI;

	
	/**
	 * Requires a document with a document element, since its namespace is read here; the text
	 * resolver manager must exist before the factory, which receives it together with this query
	 * so declarations can call back.
	 */
	public XMLSchemaQuery(Document aDocument) {
		mDocument = aDocument;
		mModelQuery = ContentModelUtils.getModelQuery(aDocument);
		mNamespaceURI = mDocument.getDocumentElement().getNamespaceURI();
		mTextResolverManager = new TextResolverManager("labels",mNamespaceURI);
		mNodeDeclarationFactory = new NodeDeclarationFactory(mTextResolverManager,this);
	}

	/**
	 * Looks the editor resources up once for the document namespace and keeps them; throws a
	 * RuntimeException naming the namespace when no resources are registered, so every icon path
	 * that falls back here fails the same way.
	 */
	protected IPluginResources getPluginResources() {
		if (mPluginResources==null) {
			synchronized (this) {
				if (mPluginResources==null) {
					String namespace = mNamespaceURI;
					mPluginResources = PluginResourcesFactory.getEditorResources(namespace);
					if (mPluginResources==null)
						throw new RuntimeException("Extension point \"EditorResources\" (id="+namespace+") not found!");
				}
			}
		}
		return mPluginResources;
	}
		
	@Override
	public INodeDeclaration getNodeDeclaration(Node aNode) {
		// A null node gives null instead of a lookup.
		if (aNode==null)
			return null;
		CMNode cmNodeDeclaration = getCMNode(aNode);
		INodeDeclaration nodeDeclaration = _getNodeDeclaration(cmNodeDeclaration);
		return nodeDeclaration;
	}
	
	@Override
	public INodeGuiInfo getNodeGuiInfo(Node aNode) {
		INodeDeclaration nodeDeclaration = getNodeDeclaration(aNode);
		if (nodeDeclaration==null)
			return null;
		INodeGuiInfo guiInfo = nodeDeclaration.getGuiInfo();
		return guiInfo;
	}
	
	@Override
	public INodeInfo getNodeInfo(Node aNode) {
		INodeInfo result;
		switch (aNode.getNodeType()) {
			case Node.ELEMENT_NODE :
				Element element = (Element) aNode;	
				result = createElementInfo(element);
				break;
			
			case Node.ATTRIBUTE_NODE :
				Attr attribute = (Attr) aNode;
				result = createAttributeInfo(attribute);
				break;
		
			default :
				result =  null;
			}
		return result;
	}

	
	/**
	 * Returns null for a null CMNode and after dispose, when the factory is gone; on a cache miss
	 * the new declaration is created and stored so later calls return the same instance.
	 */
	private INodeDeclaration _getNodeDeclaration(CMNode cmNode) {
		if (cmNode==null)
			return null;
		if(mNodeDeclarationFactory==null)
			return null;
		
		INodeDeclaration nodeDeclaration = findNodeDeclaration(cmNode);
		if (nodeDeclaration==null) {
			nodeDeclaration = mNodeDeclarationFactory.createNodeDeclaration(cmNode);
			// Registration keys the cache by the declaration's own getCMNode(), not by the cmNode
			// argument.
			registrationNodeDeclaration(nodeDeclaration);
		}
		return nodeDeclaration;
	}

	private CMNode getCMNode(Node node) {
		return ContentModelUtils.getNodeDeclaration(node);
	}

	
	/**
	 * After dispose the lookup reports no entry instead of touching the released map.
	 */
	private INodeDeclaration findNodeDeclaration(CMNode aCMNodeDeclaration) {
		if (isDisposed())
			return null;
		return mNodeDeclarationCache.get(aCMNodeDeclaration);
	}

	/**
	 * Null declarations and calls after dispose are ignored, so nothing is cached for them.
	 */
	private void registrationNodeDeclaration(INodeDeclaration aNodeDeclaration) {
		if(aNodeDeclaration==null || isDisposed())
			return;
		CMNode cmNode = aNodeDeclaration.getCMNode();
		mNodeDeclarationCache.put(cmNode, aNodeDeclaration);
	}



	/**
	 * Casts on the assumption that element nodes resolve to IElementDeclaration; a missing
	 * declaration is passed to ElementInfoImpl as null rather than rejected.
	 */
	protected IElementInfo createElementInfo(Element aElement) {
		IElementDeclaration elementDeclaration = (IElementDeclaration) getNodeDeclaration(aElement);
		IElementInfo elementInfo = new ElementInfoImpl(elementDeclaration,aElement);
		return elementInfo;
	}

	/**
	 * Unlike createElementInfo, an attribute without a declaration is an error here and raises a
	 * RuntimeException naming the attribute.
	 */
	protected IAttributeInfo createAttributeInfo(Attr aAttribute) {
		if (aAttribute==null)
			throw new NullPointerException();
		IAttributeDeclaration attributeDeclaration = (IAttributeDeclaration) getNodeDeclaration(aAttribute);
		if (attributeDeclaration==null) {
			String nodeName = aAttribute.getNodeName();
			throw new RuntimeException("Attribute declaration of Attribute "+nodeName+" not found!");
		}
		IAttributeInfo attributeInfo = new AttributeInfoImpl(attributeDeclaration, aAttribute);
		return attributeInfo;
	}
	
	@Override
	public Image getNodeIcon(Node node) {
		INodeGuiInfo nodeGuiInfo = getNodeGuiInfo(node);
		Image result = null;
		if (nodeGuiInfo!=null) {
			String iconResource = nodeGuiInfo.getIconResource(node);
			String targetNamespace = nodeGuiInfo.getTargetNamespace();
			result = _getImage(iconResource,targetNamespace);
		}
		return result;
	}

	@Override
	public ImageDescriptor getNodeIconDescriptor(CMNode cmNode) {
		INodeGuiInfo nodeGuiInfo = getNodeGuiInfo(cmNode);
		return getNodeIconDescriptor(nodeGuiInfo);
	}
	
	private ImageDescriptor getNodeIconDescriptor(INodeGuiInfo nodeGuiInfo) {
		if (nodeGuiInfo==null) {
			return null;
		}
		// Passing null asks the gui info for its static icon resource; a null resource ends the
		// lookup with no descriptor.
		String iconResource = nodeGuiInfo.getIconResource(null);
		if (iconResource==null) {
			return null;
		}
		ImageDescriptor imageDescriptor = _getImageDescriptor(iconResource);
		return imageDescriptor;
	}

	/**
	 * Always resolves through the document's plugin resources, never through the gui info's target
	 * namespace.
	 */
	private ImageDescriptor _getImageDescriptor(String iconResource) {
		IPluginResources pluginResources = getPluginResources();
		return pluginResources.getImageDescriptor(iconResource);
	}

	/**
	 * Tries the resources registered for the given target namespace first; when the namespace is
	 * null or nothing is registered for it, the document's own resources are used, and those throw
	 * if they are missing too.
	 */
	private Image _getImage(String iconResource,String targetNamespace) {
		IPluginResources pluginResources = null;
		if (targetNamespace!=null) {
			pluginResources = PluginResourcesFactory.getEditorResources(targetNamespace);
		}
		if (pluginResources==null) {
			pluginResources = getPluginResources();
		}
		return pluginResources.getImage(iconResource);
	}

	@Override
	public String getNodeLabel(Node aContextNode) {
		INodeGuiInfo nodeGuiInfo = getNodeGuiInfo(aContextNode);
		if (nodeGuiInfo==null)
			return null;
		String labelText = nodeGuiInfo.getLabel(aContextNode);
		return labelText;
	}
	
	@Override
	public String getNodeStaticLabel(Node aContextNode) {
		INodeGuiInfo nodeGuiInfo = getNodeGuiInfo(aContextNode);
		if (nodeGuiInfo==null)
			return null;
		// Null context gives the declaration's static label, the same text for every node of this
		// declaration.
		String labelText = nodeGuiInfo.getLabel(null);
		return labelText;
	}
	
	@Override
	public String getNodeToolTipText(Node aContextNode) {
		INodeGuiInfo nodeGuiInfo = getNodeGuiInfo(aContextNode);
		if (nodeGuiInfo==null)
			return null;
		// The tooltip is computed for the given node, so it can differ between instances of the
		// same declaration.
		String labelText = nodeGuiInfo.getToolTipText(aContextNode);
		return labelText;
	}
	
	
	@Override
	public ModelQuery getModelQuery() {
		// Retried here because the lookup in the constructor may have returned null.
		if (mModelQuery==null)
			mModelQuery = ContentModelUtils.getModelQuery(mDocument);
		return mModelQuery;
	}
	
	
	@Override
	public INodeGuiInfo getNodeGuiInfo(CMNode cmNode) {
		INodeDeclaration nodeDeclaration = _getNodeDeclaration(cmNode);
		if (nodeDeclaration==null)
			return null;
		INodeGuiInfo guiInfo = nodeDeclaration.getGuiInfo();
		return guiInfo;
	}
	
	@Override
	public String getNodeLabel(CMNode cmnode) {
		INodeGuiInfo nodeGuiInfo = getNodeGuiInfo(cmnode);
		String label = nodeGuiInfo.getLabel(null);
		return label;
	}

	@Override
	public CMNode[] getSubTreeCMNodes(Element element) {
		INodeDeclaration nodeDeclaration = getNodeDeclaration(element);
		CMNode cmnode = nodeDeclaration.getCMNode();
		IObjectFilter<CMNode> editorShowNodeFilter = new EditorShowNodeFilter(cmnode);
		CMNode[] subTreeNodes = ContentModelUtils.getSubTreeNodes(cmnode,editorShowNodeFilter);
		return subTreeNodes;
	}


	/**
	 * Selects content-model nodes for subtree collection: the root is always kept, and every other
	 * node is rejected when its gui info reports showInTree as true.
	 */
	private class EditorShowNodeFilter implements IObjectFilter<CMNode> {
		private CMNode mRoot;

		public EditorShowNodeFilter(CMNode root) {
			mRoot = root;
		}
		
		@Override
		public boolean isSelected(CMNode cmnode) {
			// With a null root, as created in TreeNodeDeclarationBuilder2, no node matches the
			// root and every node is tested.
			if (!ObjectUtils.equals(mRoot, cmnode, false)) {
				INodeGuiInfo nodeGuiInfo = getNodeGuiInfo(cmnode);
				boolean showInTree = nodeGuiInfo.isShowInTree();
				if (showInTree) // wird nicht angezeigt?
					return false;
			}
			return true;
		}
	}

	@Override
	public INodeDeclaration getNodeDeclaration(CMNode cmNode) {
		return _getNodeDeclaration(cmNode);
	}
	
	@Override
	public INodeEditorPageSettings getAvailableContentsForElement(Element element) {
		INodeDeclaration nodeDeclaration = getNodeDeclaration(element);
		if (nodeDeclaration==null)
			return null;
		boolean isStaticDefinition = nodeDeclaration.isStaticDefinition();
		
		// The cached result is stored unfiltered; each call filters its own copy.
		INodeEditorPageSettings result = mAvailableContentCache.get(nodeDeclaration);
		// A miss builds a declaration tree rooted at the element and turns it into settings;
		// non-static definitions are rebuilt on every call because they are never cached.
		if (result==null) {
			TreeNodeDeclarationBuilder2 treeBuilder = new TreeNodeDeclarationBuilder2();
			TreeNodeDeclaration treeNodeDeclaration = treeBuilder.buildTree(element);
			result = _getAvailableContentsForElement(treeNodeDeclaration);
			if (isStaticDefinition) // nur bei statischen Definitionen darf das geladene Element gecacht werden
				mAvailableContentCache.put(nodeDeclaration, result);
		}
		// Copies the list and the map so that the namespace filter below removes entries from the
		// copy only and never from the cached settings.
		result = new NodeEditorPageSettings(new ArrayList<INodeEditorSettings>(result.getNodeEditorSettings()), new HashMap<INodeDeclaration,NodeValueProvider>(result.getNodeValueProviderMap()));
		// die Namespaces der Eltern sollen nicht wieder angeboten werden
		List<String> parentNamespaces = ContentModelUtils.resolveParentsNamespaces(element); 
		List<INodeEditorSettings> nodeEditorSettings = result.getNodeEditorSettings();
		// The iterator's remove is used to delete during the loop; the same declaration is also
		// removed from the provider map so list and map stay in step. Example: an element in
		// namespace B under a parent in namespace A loses every setting whose target namespace is
		// A.
		for (Iterator iterator = nodeEditorSettings.iterator(); iterator.hasNext();) {
			INodeEditorSettings iNodeEditorSettings = (INodeEditorSettings) iterator.next();
			INodeDeclaration nodeDeclaration2 = iNodeEditorSettings.getNodeDeclaration();
			String targetNamespace = nodeDeclaration2.getTargetNamespace();
			if (parentNamespaces.contains(targetNamespace)) {
				iterator.remove();
				result.getNodeValueProviderMap().remove(nodeDeclaration2);
			}
		}

		return result;
	}
	

	/**
	 * Produces one NodeEditorSettings per value provider, in the order the builder returns them,
	 * and passes the builder's declaration-to-provider map on unchanged.
	 */
	private INodeEditorPageSettings _getAvailableContentsForElement(ITreeNodeDeclaration treeNodeDeclaration) {
		NodeValueProviderTreeBuilder nodeValueProviderTreeBuilder = new NodeValueProviderTreeBuilder2();
		nodeValueProviderTreeBuilder.buildTree(treeNodeDeclaration);
		NodeValueProvider[] nodeValueProviders = nodeValueProviderTreeBuilder.getNodeValueProviders();
		Map<INodeDeclaration, NodeValueProvider> nodeValueProviderMap = nodeValueProviderTreeBuilder.getNodeValueProviderMap();
		
		List<INodeEditorSettings> result = new ArrayList<INodeEditorSettings>(nodeValueProviders.length);
		for (NodeValueProvider nodeValueProvider : nodeValueProviders) {
			ITreeNodeDeclaration treeNodeDeclaration2 = nodeValueProvider.getTreeNodeDeclaration();
			NodeEditorSettings nodeEditorSettings = new NodeEditorSettings(treeNodeDeclaration2);
			result.add(nodeEditorSettings);
		}
		INodeEditorPageSettings settings = new NodeEditorPageSettings(result,nodeValueProviderMap);
		return settings;
	}


	@Override
	public void updateNodeValueProviderNodes(Element element, Map<INodeDeclaration, NodeValueProvider> nodeValueProviderMap) {
		DOMTreeNotShowInTreeWalkStrategy nodeTreeContentStrategy = new DOMTreeNotShowInTreeWalkStrategy();
		NodeValueSetValueVisitor visitor = new NodeValueSetValueVisitor(nodeValueProviderMap);
		TreeTraversal.depthFirstRecursive(element,visitor,nodeTreeContentStrategy);
		visitor.finish();
	}
	
	/**
	 * Leaves out children whose base declaration's gui info reports showInTree as true, so only
	 * the remaining children receive value providers.
	 */
	private class NodeValueProviderTreeBuilder2 extends NodeValueProviderTreeBuilder {
		public NodeValueProviderTreeBuilder2() {
			super(XMLSchemaQuery.this);
		}
		
		@Override
		protected List<ITreeNodeDeclaration> getChildren(ITreeNodeDeclaration node) {
			List<ITreeNodeDeclaration> children = super.getChildren(node);
			List<ITreeNodeDeclaration> result = new ArrayList<ITreeNodeDeclaration>();
			for (ITreeNodeDeclaration treeNodeDeclaration : children) {
				boolean showInTree = treeNodeDeclaration.getBaseNodeDeclaration().getGuiInfo().isShowInTree();
				if (!showInTree)
					result.add(treeNodeDeclaration);
			}
			return result;
		}
	}
	
	/**
	 * Builds a TreeNodeDeclaration tree whose root is a DOM element and whose lower levels are
	 * INodeDeclaration objects taken from the content model.
	 */
	private class TreeNodeDeclarationBuilder2 extends AbstractTreeBuilder<Object, TreeNodeDeclaration> {
		private Map<CMNode,ITreeNodeDeclaration> mCreatedNodeMap = null;
		private IObjectFilter<CMNode> mShowInTreeFilter;

		@Override
		public TreeNodeDeclaration buildTree(Object rootNode) {
			// Each build starts with a new filter and map; the filter's null root means every
			// content-model node is checked.
			mShowInTreeFilter = new EditorShowNodeFilter(null);
			mCreatedNodeMap = new HashMap<CMNode,ITreeNodeDeclaration>();
			TreeNodeDeclaration result = super.buildTree(rootNode);
			return result;
		}
		
		@Override
		protected void addChild(TreeNodeDeclaration parent, TreeNodeDeclaration child) {
			// muss nicht gemacht werden
		}

		@Override
		protected TreeNodeDeclaration createNode(Object node, Object parent, TreeNodeDeclaration buildParent) {
			INodeDeclaration nodeDeclaration = null;
			if (node instanceof Element) {
				nodeDeclaration = getNodeDeclaration((Element) node);
			} else {
				nodeDeclaration = (INodeDeclaration) node;
			}
			TreeNodeDeclaration result = null;
			if (nodeDeclaration!=null) {
				CMNode cmnode = nodeDeclaration.getCMNode();
				TreeNodeDeclaration treeNodeDeclaration = new TreeNodeDeclaration(nodeDeclaration,buildParent);
				mCreatedNodeMap.put(cmnode,treeNodeDeclaration);
				result = treeNodeDeclaration;
			}
			return result;
		}

		@Override
		protected List<INodeDeclaration> getChildren(Object node) {
			List<CMNode> children;
			if (node instanceof Element) {
				children = ContentModelUtils.getChildren((Element)node,mShowInTreeFilter);
			} else {
				INodeDeclaration nodeDeclaration = (INodeDeclaration) node;
				CMNode cmnode = nodeDeclaration.getCMNode();
				children = ContentModelUtils.getChildren(cmnode,mShowInTreeFilter);
			}
			List<INodeDeclaration> result = new ArrayList<INodeDeclaration>(children.size());
			for (CMNode child : children) {
				// Goes through the shared cache, so the declarations in the tree are the same
				// instances other queries return.
				INodeDeclaration childNodeDeclaration = _getNodeDeclaration(child);
				if (isSelectedChild(childNodeDeclaration))
					result.add(childNodeDeclaration);
			}
			return result;
		}

		/**
		 * Definiert ob das Kind verwendet werden soll oder nicht.<br>
		 * Wird das Kind nicht ausgewählt so wird es auch nicht mehr rekursiv weiter bearbeitet
		 */
		protected boolean isSelectedChild(INodeDeclaration childNodeDeclaration) {
			// Same showInTree rule as EditorShowNodeFilter, applied to the declaration instead of
			// to the raw CMNode.
			boolean showInTree = childNodeDeclaration.getGuiInfo().isShowInTree();
			return !showInTree;
		}
	}

	/**
	 * Binds providers to the DOM nodes met during a walk and keeps the providers still without a
	 * node, so finish can reset them.
	 */
	private class NodeValueSetValueVisitor extends EmptyTreeVisitor<Node> {
		private Map<INodeDeclaration,NodeValueProvider> mNodeValueProviderMap;
		private Set<NodeValueProvider> mNodeValueProviderSet;

		NodeValueSetValueVisitor(Map<INodeDeclaration, NodeValueProvider> aNodeValueProviderMap) {
			mNodeValueProviderMap = aNodeValueProviderMap;
			// Starts with every provider unmatched; a provider mapped under several declarations
			// appears once in the set.
			mNodeValueProviderSet = new HashSet<NodeValueProvider>(aNodeValueProviderMap.values());
		}
		
		@Override
		public void visit(Node node) {
			INodeDeclaration nodeDeclaration = XMLSchemaQuery.this.getNodeDeclaration(node);
			if (nodeDeclaration==null)
				return;
			// Tree declarations are unwrapped because the provider map is looked up with the base
			// declaration.
			if (nodeDeclaration instanceof ITreeNodeDeclaration) {
				nodeDeclaration = ((ITreeNodeDeclaration) nodeDeclaration).getBaseNodeDeclaration();
			}
			NodeValueProvider nodeValueProvider = mNodeValueProviderMap.get(nodeDeclaration);
			if (nodeValueProvider==null)
				return;
			nodeValueProvider.setNode(node);
			// Only the first match removes the provider from the set; a later match still calls
			// setNode, so the last visited node wins.
			mNodeValueProviderSet.remove(nodeValueProvider);
		}
		
		protected void finish() { // nicht gefundene NodeValueProvider, deren Node setzen wir auf null
			for (NodeValueProvider nodeValueProvider : mNodeValueProviderSet) {
				nodeValueProvider.setNode(null);
			}
		}
	}

	/**
	 * @see de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery#getCaption()
	 */
	@Override
	public String getCaption() {
		// Takes the root gui caption; if that is empty it uses the resource text under
		// CAPTION_DEFAULT_KEY; if there is still no text, or no declaration or gui info at all, it
		// logs a warning and returns an empty string rather than null.
		INodeDeclaration rootNodeDeclaration = getRootNodeDeclaration();
		String caption = null;
		if (rootNodeDeclaration!=null) {
			INodeGuiInfo guiInfo = rootNodeDeclaration.getGuiInfo();
			if (guiInfo!=null) {
				caption = guiInfo.getCaption();
				if (StringUtilities.isEmpty(caption))
					caption = getTextResolverManager().getResourceBundleText(CAPTION_DEFAULT_KEY, false, rootNodeDeclaration.getTargetNamespace());
			}
		}
		if (caption==null) {
			caption = "";
			String msg = "Node declaration of Root Node ("+rootNodeDeclaration+") not found!";
			CommonPlugin.logWarning(getClass(),msg);
		}
		return caption;
	}

	public INodeDeclaration getRootNodeDeclaration() {
		// A root without a declaration leaves the field null, so the lookup is repeated on every
		// call.
		if (mRootNodeDeclaration==null) {
			Element documentElement = mDocument.getDocumentElement();
			mRootNodeDeclaration = getNodeDeclaration(documentElement);
		}
		return mRootNodeDeclaration;
	}
	
	
	/**
	 * Expects the root declaration and its gui info to exist; every reader collection below is
	 * read from this element.
	 */
	private Element getRootNodeGuiElement() {
		Element guiElement = getRootNodeDeclaration().getGuiInfo().getGuiElement();
		return guiElement;
	}

	
	@Override
	public ElementValuesReaderCollection<CreationTemplateElementReader> getCreationTemplateElementReaders() {
		if (mCreationTemplateElementReaderCollection==null) {
			Element rootNodeGuiElement = getRootNodeGuiElement();
			CreationTemplateElementReader.CreationToolbarElementReaderFactory creationToolbarElementReaderFactory = new CreationTemplateElementReader.CreationToolbarElementReaderFactory(getTextResolverManager());
			mCreationTemplateElementReaderCollection = new ElementValuesReaderCollection<CreationTemplateElementReader>(rootNodeGuiElement, "./*[local-name()='creationTemplates']/*[local-name()='creationTemplate']", creationToolbarElementReaderFactory);
		}
		return mCreationTemplateElementReaderCollection;
	}
	
	@Override
	public List<CreationTemplateElementReader> getCreationToolbarElementReaders() {
		if (mCreationToolbarElementReaders==null) {
			Element rootNodeGuiElement = getRootNodeGuiElement();
			String xpath = "./*[local-name()='buttons']/*[local-name()='button']";
			List<CreationTemplateElementReader> result = resolveCreationTemplates(rootNodeGuiElement,xpath);
			mCreationToolbarElementReaders = result;
		}
		return mCreationToolbarElementReaders;
	}

	
	@Override
	public List<CreationTemplateElementReader> getCreationPopupMenuElementReaders() {
		if (mCreationPopupMenuElementReaders==null) {
			Element rootNodeGuiElement = getRootNodeGuiElement();
			String xpath = "./*[local-name()='popupmenus']/*[local-name()='popupmenu']";
			List<CreationTemplateElementReader> result = resolveCreationTemplates(rootNodeGuiElement,xpath);
			mCreationPopupMenuElementReaders = result;
		}
		return mCreationPopupMenuElementReaders;
	}
	
	
	/**
	 * Maps each named entry found by the XPath to the creation template of the same name, keeping
	 * document order and dropping names without a template. Example: buttons named "a" and "b"
	 * with only template "a" defined give a one-element list.
	 */
	private List<CreationTemplateElementReader> resolveCreationTemplates(Element rootNodeGuiElement, String xpath) {
		ElementValuesReaderCollection<CreationTemplateElementReader> templateElementReaders = getCreationTemplateElementReaders();
		ElementValuesReaderCollection<NamedElementReader> elementValuesReaderCollection = new ElementValuesReaderCollection<NamedElementReader>(rootNodeGuiElement, xpath, NamedElementReader.NamedElementReaderFactory.getInstance());
		List<NamedElementReader> list = elementValuesReaderCollection.toList();
		List<CreationTemplateElementReader> result = new ArrayList<CreationTemplateElementReader>(list.size());
		for (NamedElementReader namedElementReader : list) {
			String name = namedElementReader.getName();
			CreationTemplateElementReader templateElementReader = templateElementReaders.get(name);
			if (templateElementReader!=null) // sicherheitshalber auf null prüfen
				result.add(templateElementReader);
		}
		return result;
	}
	
	@Override
	public List<FilterScopeReader> getFilterScopeReaders() {
		if (mFilterScopeReaderCollection==null) {
			Element rootNodeGuiElement = getRootNodeGuiElement();
			mFilterScopeReaderCollection = new ElementValuesReaderCollection<FilterScopeReader>(rootNodeGuiElement, "./*[local-name()='filterScopeDefinitions']/*[local-name()='filterScopeDefinition']", new FilterScopeReader.FilterScopeReaderFactory(getTextResolverManager()));
		}
		List<FilterScopeReader> list = mFilterScopeReaderCollection.toList();
		return list;
	}
	
	@Override
	public Image getImage(String key) {
		String imageSrc = getImageSource(key);
		Image image = _getImage(imageSrc,null);
		return image;
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(String key) {
		String imageSrc = getImageSource(key);
		ImageDescriptor imageDescriptor = _getImageDescriptor(imageSrc);
		return imageDescriptor;
	}
		
	/**
	 * Liefert die ImageSource zum übergebenen Schlüssel, oder null wenn nichts gefunden wurde.
	 */
	public String getImageSource(String key) {
		ElementValuesReaderCollection<ImagesElementReader> imageElementReaderCollection = getImageElementReaderCollection();
		ImagesElementReader imagesElementReader = imageElementReaderCollection.get(key);
		if (imagesElementReader==null)
			return null;
		// The image path is read from the entry's "src" sub-value.
		String imageSrc = imagesElementReader.getSubNodeValue("src");
		return imageSrc;
	}

	/**
	 * Built on first request from image elements under images in the root gui element and kept
	 * afterwards.
	 */
	private ElementValuesReaderCollection<ImagesElementReader> getImageElementReaderCollection() {
		if (mImageElementReaderCollection==null) {
			Element rootNodeGuiElement = getRootNodeGuiElement();
			mImageElementReaderCollection = new ElementValuesReaderCollection<ImagesElementReader>(rootNodeGuiElement, "./*[local-name()='images']/*[local-name()='image']", ImagesElementReader.ImagesElementReaderFactory.getInstance());
		}
		return mImageElementReaderCollection;
	}
	

	
	@Override
	public void dispose() {
		mDisposed = true;
		mDocument = null;
		mModelQuery = null;
		mNodeDeclarationCache.clear();
		mNodeDeclarationCache = null;
		mTextResolverManager = null;
		mPluginResources = null;
		mNodeDeclarationFactory = null;
		mRootNodeDeclaration = null;
		mImageElementReaderCollection = null;
		mCreationToolbarElementReaders = null;
		mCreationTemplateElementReaderCollection = null;
		mCreationPopupMenuElementReaders = null;
		mFilterScopeReaderCollection = null;
		mAvailableContentCache = null;
	}
	
	@Override
	public boolean isDisposed() {
		return mDisposed;
	}

	/**
	 * Null after dispose, like every other released reference.
	 */
	private TextResolverManager getTextResolverManager() {
		return mTextResolverManager;
	}
	
}
