/*
 * Supplies a JFace tree viewer with the children of DOM nodes and tree items. getChildren resolves
 * the node shown as the parent and gathers its child elements. Elements marked hiddenInTree are
 * replaced by their own children, and elements without a declaration or not shown in the tree are
 * dropped. The rest are sorted by sort order value and wrapped as TreeViewerItem, and the child
 * elements of a referenced node follow as RefNodeTreeViewerItem. hasChildren runs the same path
 * but stops at the first visible child, getParent climbs one DOM level, and inputChanged stores
 * the viewer and refreshes it.
 */
package de.dorrevia.tools.xml.config.ui.tree;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.util.AbstractCachedComparator;
import de.dorrevia.tools.util.ArrayUtils;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.wst.sse.core.internal.provisional.INodeNotifier;
import org.eclipse.wst.sse.ui.internal.contentoutline.IJFaceNodeAdapter;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.CMDocumentManager;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * ContentProvider for XMLTreeViewer.
 */
public class XMLTreeContentProvider<FilteredTreeType> implements ITreeContentProvider {
	/**
	 * The content model document manager.
	 */
	protected CMDocumentManager mDocumentManager;

  /**
   * Sorts nodes by their sort order value; nodes without one keep their original order.
   *
   * @see de.dorrevia.tools.util.AbstractCachedComparator
   */
	private class XMLTreeContentProviderComparatorCached extends AbstractCachedComparator<Node, Node> {
	  /**
	   * Yields each node's GUI info and thereby its sort order value.
	   */
	  private IXMLSchemaQuery schemaQuery;
	  
	  /**
	   * Copy of the unsorted nodes whose index order breaks ties between nodes without a sort
	   * value, so it must not be the array being sorted.
	   */
	  private Node[] nodes;

	  /**
	   * Created on the first comparison of two sort values and reused for the rest of that sort.
	   */
	  private Collator collator;
	  
		public XMLTreeContentProviderComparatorCached(IXMLSchemaQuery schemaQuery, Node[] nodes) {
			this.schemaQuery = schemaQuery;
			this.nodes = nodes;
		}

		/**
		 * Nodes with a sort value sort before nodes without one, two sort values go through the
		 * collator, and two nodes without one keep their order in nodes; e.g. [X (none), Y "b", Z
		 * "a"] sorts to Z, Y, X.
		 */
		protected int compareValues(Node o1, Node o2) {
			// A null on either side counts as smaller, whichever argument it is.
			if(o1 == null || o2 == null) return -1;
			
			String compareValueString1 = getCompareValueString(o1);
			String compareValueString2 = getCompareValueString(o2);
			if(compareValueString1 != null && compareValueString2 != null) {
			  if(this.collator == null) {
			    this.collator = Collator.getInstance();
			    // SECONDARY strength tells accents apart but treats case differences as equal, so
			    // "abc" and "ABC" compare as 0.
			    this.collator.setStrength(Collator.SECONDARY);
			  }
				return this.collator.compare(compareValueString1,compareValueString2);
			}
			
			if(compareValueString1 == null && compareValueString2 == null) {
				int sizei, i;
				// Whichever of the two appears first in the original array is smaller; if neither
				// is found, they compare as equal.
				for(sizei = nodes.length, i = 0; i < sizei; ++i) {
					Node inode = nodes[i];
					if(inode.equals(o1)) return -1;
					if(inode.equals(o2)) return 1;
				} // for i
				return 0;
			}

			// Exactly one value is missing here, and the node that has one sorts first.
			if(compareValueString2 == null)
				return -1;
			return 1;
		}

		/**
		 * The node itself is the compared value, so compareValues receives the nodes unchanged.
		 */
		protected Node getCompareValue(Node o)  {
			return o;
		}

		private String getCompareValueString(Node o) {
		  // Without GUI info there is no sort value, so the node falls back to its original
		  // position.
		  INodeGuiInfo nodeGuiInfo = this.schemaQuery.getNodeGuiInfo(o);
			if(nodeGuiInfo != null) {
				final String sortOrderValue = nodeGuiInfo.getSortOrderValue(o);
				return sortOrderValue;
			} 
		
			return null;
		}
		
	} // class XMLTreeContentProviderComparatorCached

	/**
	 * The viewer of the content provider.
	 */
	protected StructuredViewer mViewer = null;

	/**
	 * Empty content.
	 */
	private static final Node[] EMPTY_NODES = new Node[0];

	/**
	 * Empty content.
	 */
	private static final TreeViewerItem[] EMPTY_TREE_ITEMS = new TreeViewerItem[0];

	/**
	 * Creates a new XMLTreeContentProvider.
	 */
	public XMLTreeContentProvider() {
	}

	public void dispose() {
	}

	/**
	 * @see ITreeContentProvider#getChildren(Object)
	 */
	public Object[] getChildren(Object element) {
		return getChildren(element,false);
	}
	
	/**
	 * @param element
	 * @param searchFirst if true, returns as soon as the first visible child is found
	 * @return the children of element as tree items
	 */
	private Object[] getChildren(Object element, boolean searchFirst) {
		Node nodeItem = null;
		// Accepts a raw DOM node or a tree item; anything else has no children.
		if(element instanceof Node) nodeItem = (Node) element;
		else if(element instanceof TreeViewerItem) {
		  final TreeViewerItem elementItem = (TreeViewerItem) element;
		  final Node node = elementItem.getNode();
			// A reference item shows children only when its node's GUI info names a node for its
			// child nodes; otherwise it is a leaf.
			if(element instanceof RefNodeTreeViewerItem && showChildrenForReferences(node) == false) return EMPTY_TREE_ITEMS;
			nodeItem = node;
		} else return EMPTY_TREE_ITEMS;
		
	  // The adapter returned here is not used.
	  if (element instanceof INodeNotifier) {
	    ((INodeNotifier) element).getAdapterFor(IJFaceNodeAdapter.class);
	  }
		
		// Children are read from the node resolved as the shown parent, which may differ from the
		// item's own node.
		Node node = XMLSchemaQueryUtil.resolveShowAsParentElement(nodeItem);
    IXMLSchemaQuery schemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(node);
		// Without a schema query nothing can be declared or filtered, so no children are shown.
		if(schemaQuery == null) return EMPTY_NODES;
		
    List<Element> childElementList = new ArrayList<Element>(32);
		DOMUtils.getChildElements(node, childElementList);
		// When the shown parent differs, the item's own child elements are added as well, and the
		// first occurrence of the shown parent is removed from the list if present.
		if(node.equals(nodeItem) == false) {
  		DOMUtils.getChildElements(nodeItem, childElementList);
  		int indexOf = childElementList.indexOf(node);
  		if(indexOf >= 0) childElementList.remove(indexOf);
		}
    
    List<RefNodeTreeViewerItem> refNodeChildren  = new ArrayList<>();
    // Child elements of a referenced node become RefNodeTreeViewerItem entries that are neither
    // filtered nor sorted.
    INodeGuiInfo nodeGuiInfo = XMLSchemaQueryUtil.getGUIInfo(node);
    if (nodeGuiInfo != null) {
      Node referencedNode = nodeGuiInfo.getNodeRefForChildNodes(node);

    	if(referencedNode != null) {
    		List<Element> childNodes = Arrays.asList(DOMUtils.getChildElements(referencedNode));
    		refNodeChildren = childNodes.stream().map(refElem -> new RefNodeTreeViewerItem(refElem)).collect(Collectors.toList());
    	}    	
    }
    
    
		List list = new ArrayList((childElementList.size() + 1) * 2);
		
		boolean textContentOnly = true;
		Node prevIncludedNode = null;
		// The size is read on each pass because hidden elements append their children to this same
		// list; e.g. [A, H] with H hidden and child G becomes [A, H, G], and G is then checked
		// like any other child.
		for (int i = 0; i < childElementList.size(); i++) {
		  Element childNode = childElementList.get(i);

			// elements hidden in the tree are replaced by their children
	    INodeDeclaration nodeDeclaration = null;
	    INodeGuiInfo childNodeGuiInfo = null;
	    boolean hiddenInTree = false;
	    nodeDeclaration = schemaQuery.getNodeDeclaration(childNode);
	    if (nodeDeclaration != null) {
	      childNodeGuiInfo = nodeDeclaration.getGuiInfo();
		    // Only declared elements can be hidden; undeclared ones are dropped further down
		    // instead.
		    hiddenInTree = childNodeGuiInfo.getPropertyBoolean("hiddenInTree"); //$NON-NLS-1$
	    }
	    
			if(hiddenInTree) {
			  Element[] childElementsOfHidden = DOMUtils.getChildElements(childNode);
        childElementList.addAll(Arrays.asList(childElementsOfHidden));
        continue;
			}
      
			final int childNodeType = childNode.getNodeType(); 
      boolean includeNode = true;
			if(includeNode && hasStyleFlag(HIDE_PROCESSING_INSTRUCTION_NODES) && isProcessingInstructionNode(childNode)) includeNode = false;
			if(includeNode && hasStyleFlag(HIDE_WHITE_SPACE_TEXT_NODES) && isIgnorableText(childNode)) includeNode = false;
      if(includeNode && hasStyleFlag(COMBINE_ADJACENT_TEXT_AND_ENTITY_REFERENCES) && isTextOrEntityReferenceNode(childNode)) if(prevIncludedNode != null && isTextOrEntityReferenceNode(prevIncludedNode)) includeNode = false;
			// Every child that is not hidden reaches this check as an element, so textContentOnly
			// stays true only when there were no children or all of them were hidden.
			if(hasStyleFlag(HIDE_ELEMENT_CHILD_TEXT_NODES)) if(childNodeType != Node.TEXT_NODE && childNodeType != Node.ENTITY_REFERENCE_NODE) textContentOnly = false;
      if(includeNode && Node.ELEMENT_NODE == childNodeType) {
        if(nodeDeclaration == null) includeNode = false;
        if(includeNode && isShowElement(childNode, childNodeGuiInfo) == false) includeNode = false;
			}

      if(includeNode) {
        // For hasChildren one wrapped child is enough; if none qualifies, the code falls through
        // and reference children still count.
        if(searchFirst) return new TreeViewerItem[] { new TreeViewerItem(childNode) };
        list.add(childNode);
        prevIncludedNode = childNode;
      }
		} // for numChildren
		
		
		Node[] resultNodes = null;
		// Own children come out empty in this case, but reference children are still appended
		// below.
		if(hasStyleFlag(HIDE_ELEMENT_CHILD_TEXT_NODES) && textContentOnly) resultNodes = EMPTY_NODES;
		else {
			resultNodes = (Node[]) list.toArray(new Node[list.size()]);
			// The clone keeps the pre-sort order for tie breaking while resultNodes is reordered
			// in place.
			Node[] nodes = resultNodes.clone();
			Comparator comparator = new XMLTreeContentProviderComparatorCached(schemaQuery, nodes);
			// Arrays.sort on objects is stable, so nodes that compare as equal keep their relative
			// order.
			Arrays.sort(resultNodes, comparator);
		}
		// Sorted own children come first, reference children last.
		return ArrayUtils.merge(toTreeItems(resultNodes), refNodeChildren.toArray());
	}

	/**
	 * @param node
	 * @return true if the node's GUI info references a node whose children are shown
	 */
	private static boolean showChildrenForReferences(Node node) {
		if(node == null) return false;
    INodeGuiInfo nodeGuiInfo = XMLSchemaQueryUtil.getGUIInfo(node);
    if(nodeGuiInfo == null) return false;

    Node referencedNode = nodeGuiInfo.getNodeRefForChildNodes(node);
    if(referencedNode != null) return true;
    return false;
	}
	
	private TreeViewerItem[] toTreeItems(Node[] nodes) {
		// Null passes through as null, and an empty array maps to the shared empty item array.
		if(nodes == null) return null;
		if(nodes.length == 0) return EMPTY_TREE_ITEMS;
		TreeViewerItem[] result = new TreeViewerItem[nodes.length];
		int sizei, i;
		for(sizei = nodes.length, i = 0; i < sizei; ++i) result[i] = new TreeViewerItem(nodes[i]);
		return result;
	}
	
	/**
	 * @see ITreeContentProvider#getElements(Object)
	 */
	public Object[] getElements(Object element) {
		return getChildren(element);
	}

	/**
	 * @see ITreeContentProvider#getParent(Object)
	 */
	public Object getParent(Object o) {
	  if (o instanceof INodeNotifier) {
	    ((INodeNotifier) o).getAdapterFor(IJFaceNodeAdapter.class);
	  }
		
		Node node = null;
		if(o instanceof Node) node = (Node) o;
		else if(o instanceof TreeViewerItem) node = ( (TreeViewerItem) o).getNode();
		else return null;
		
		Node result = null;
		if(node != null) {
			// DOM gives attributes no parent node, so an attribute's parent is its owner element.
			if(node.getNodeType() == Node.ATTRIBUTE_NODE) {
		    final Attr attrNode = (Attr) node;
				result = attrNode.getOwnerElement();
			} else result = node.getParentNode();
		}
		// Result stays null when the item has no node or the node has no parent, and is passed on
		// unchanged.
		return XMLEditorUtils.createTreeObject(result);
	}

	/**
	 * @see ITreeContentProvider#hasChildren(Object)
	 */
	public boolean hasChildren(Object element) {
		final Object[] children = getChildren(element,true);
		if(children.length > 0) return true;
		return false;
	}

	/**
	 * @see IContentProvider#inputChanged(Viewer, Object, Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Setting the same input again does nothing; a null old input always gets past this check.
		if(oldInput != null && oldInput.equals(newInput)) return;

    // Any other viewer type clears the stored viewer, and then nothing is refreshed.
    if (viewer instanceof StructuredViewer) mViewer = (StructuredViewer) viewer;
		else mViewer = null;
		if(mViewer != null) mViewer.refresh();
	  return;
	}

  /**
   * Display style flags of the tree.
   */
  protected int style = HIDE_WHITE_SPACE_TEXT_NODES |
    COMBINE_ADJACENT_TEXT_AND_ENTITY_REFERENCES |
    HIDE_ELEMENT_CHILD_TEXT_NODES |
    HIDE_ATTRIBUTES |
    HIDE_COMMENT |
    HIDE_PROCESSING_INSTRUCTION_NODES;

  /**
   * The flags are distinct powers of two, so they combine with | in style and are tested by
   * hasStyleFlag.
   */
  public static final int HIDE_WHITE_SPACE_TEXT_NODES = 8;

  public static final int COMBINE_ADJACENT_TEXT_AND_ENTITY_REFERENCES = 16;

  public static final int HIDE_ELEMENT_CHILD_TEXT_NODES = 32;

  public static final int HIDE_PROCESSING_INSTRUCTION_NODES = 64;

  public static final int HIDE_ATTRIBUTES = 128;

  public static final int HIDE_COMMENT = 256;

  private boolean hasStyleFlag(int flag) {
    if((this.style & flag) != 0) return true;
    return false;
  } 

	private boolean isTextOrEntityReferenceNode(Node node) {
		if(node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.ENTITY_REFERENCE_NODE) return true;
		return false;
	}

  /**
   * @param node
   * @return true if node is a text node containing only white space
   */
  private boolean isIgnorableText(Node node) {
    boolean result = false;
    if(node.getNodeType() == Node.TEXT_NODE) {
      String data = ((Text) node).getData();
      // Null data, or data that is empty after trimming, counts as white space.
      result = data == null || data.trim().length() == 0;
    }
    return result;
  }
  
  private boolean isProcessingInstructionNode(Node aNode) {
    final int nodeType = aNode.getNodeType();
    if (Node.PROCESSING_INSTRUCTION_NODE == nodeType) return true;
    return false;
  }
    
  /**
   * 
   * @param aNode
   * @return true if element should be shown for aNode, false otherwise. Root element is always shown.
   */
  private boolean isShowElement(Node aNode, INodeGuiInfo nodeGuiInfo) {
    // Elements directly under the document are always shown; otherwise missing GUI info means
    // shown, and isShowInTree decides in every other case.
    Node parentNode = DOMUtils.getParentNode(aNode);
    short parentNodeType = parentNode.getNodeType();
    if (parentNodeType == Node.DOCUMENT_NODE) return true; // root element is always shown
    if(nodeGuiInfo == null) return true;
    return nodeGuiInfo.isShowInTree();
  }

} // class XMLTreeContentProvider
