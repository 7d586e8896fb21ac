package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.internal.common.ListUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to search <code>{@link AFPNode}</code>s inside the DOM tree.
 * 
 *
 */
public final class AFPBoxDOMSearch
{

	/**
	 * Visitor using in <code>depthFirstSearch</code> to visit all nodes of the tree.
	 * 
	 *
	 */
	public interface AFPNodeVisitor
	{
		/**
		 * Is called for each node.
		 * 
		 * @param node the node to process
		 * @return <code>true</code> if child nodes should also be visited when the node
		 * 		is an instance of <code>{@link AFPObjectNode}</code> 
		 * @throws IOException when an I/O error occurs
		 * 
		 */
		boolean onNode(AFPNode node) throws IOException;
	}

	/**
	 * Provides a condition to apply on a <code>{@link AFPNode}</code>.
	 * 
	 *
	 */
	public interface AFPNodeCondition
	{
		/**
		 * Returns <code>true</code> if the condition is true for the given node.
		 * 
		 * @param node the node to evaluate for
		 *              
		 * @return <code>true</code> if the condition is met otherwise <code>false</code>
		 * 
		 */ 
		boolean isTrue(AFPNode node);
		
		/**
		 * Matches on getTypeID() alone. An object node reports the type ID of its begin node, or 0
		 * without one, so it matches whenever its begin would.
		 */
		public final class TypeIDEquals implements AFPNodeCondition
		{
			private final int mExpectedTypeID;
			
			public TypeIDEquals(int expectedTypeID)
			{
				mExpectedTypeID = expectedTypeID;
			}

			@Override
			public boolean isTrue(AFPNode node)
			{
				if (node.getTypeID() == mExpectedTypeID)
				{
					return true;
				}
				return false;
			}
		}
	}


	/**
	 * Constructor
	 * <br/>
	 * private so no instance can be created.
	 * 
	 */
	private AFPBoxDOMSearch()
	{
	}


	/**
     * Returns a list of all childs and attribute nodes of the given root node
     * that have the given <code>typeID</code>.
     * <br/>
     * The search includes the root node itself.
     * <br/>
     * 
     * @param root the node to search inside
     * @param typeID the structured field type ID to search for
     *           
     * @return the list of found nodes in the given node
     * 
     */ 
	public static List<AFPNode> findDeepAll(AFPNode root, int typeID)
	{
		return findDeepAll(root, new AFPNodeCondition.TypeIDEquals(typeID));
	}

	/**
     * Returns a list of all childs and attribute nodes of the given root node
     * that fulfills the given <code>{@link AFPNodeCondition}</code>.
     * <br/>
     * The search includes the root node itself.
     * <br/>
     * 
     * @param root the node to search inside
     * @param condition the condition to apply
     *           
     * @return the list of found nodes in the given node
     * 
     */ 
	public static List<AFPNode> findDeepAll(AFPNode root, final AFPNodeCondition condition)
	{
		final List<AFPNode> result = new ArrayList<>();
		try
		{
			// depthFirstSearch passes children only, so begin leaves never reach the condition; an
			// object node stands in for its begin through its type ID.
			depthFirstSearch(root, new AFPNodeVisitor()
			{
				
				@Override
				public boolean onNode(AFPNode node) throws IOException
				{
					if (condition.isTrue(node))
					{
						result.add(node);
					}

					// Always descend, so every node of the subtree is tested, in pre-order.
					return true;
				}
			});
			
		}
		catch (IOException e)
		{
			// The visitor above never throws IOException, so this branch is not expected to run.
			throw new IllegalStateException("Corrupted code.");
		}
		
		return result;		
	}    


	
	/**
     * Searches the given root node and all its children for the first node
     * that has the given <code>typeID</code>.
     * <br/>
     * The search includes the root node itself.
     * <br/>
     * 
     * @param root the node to search inside
     * @param typeID the structured field type ID to search for
     *           
     * @return the found node or <code>null</code> if no node has the given typeID 
     * 
     */ 
	public static AFPNode findDeepFirst(final AFPNode root, final int typeID)
	{
		return  findDeepFirst(root, new AFPNodeCondition.TypeIDEquals(typeID));
	}

	
	
	/**
     * Searches the given root node and all its children for the first node
     * that fulfills the given <code>{@link AFPNodeCondition}</code>.
     * <br/>
     * The search includes the root node itself.
     * <br/>
     * 
     * @param root the node to search inside
     * @param condition the condition to apply
     *           
     * @return the found node or <code>null</code> if the condition is not met to any node 
     * 
     */ 
	public static AFPNode findDeepFirst(final AFPNode root, final AFPNodeCondition condition)
	{
		// is current node
		if (condition.isTrue(root))
		{
			// The node itself is tested before anything inside it, so with TypeIDEquals a matching
			// object node is returned instead of its begin leaf.
			return root;
		}

		// search within node
		if (root instanceof AFPObjectNode == false)
		{
			// Leaves have no children, so a non-matching leaf ends this branch.
			return null;
		}
		
		// search begin first
		AFPObjectNode objectRoot = (AFPObjectNode)root;
		// Search order is begin, then children front to back, which follows the order the fields
		// are written in.
		final AFPLeafNode begin = objectRoot.getBegin();
		if (begin != null)
		{
			final AFPNode beginResult = findDeepFirst(begin, condition);
			if (beginResult != null)
			{
				return beginResult;
			}

		}
		
		
		// search children
		for (AFPNode childNode : objectRoot.getChildren())
		{
			final AFPNode childResult = findDeepFirst(childNode, condition);
			if (childResult != null)
			{
				return childResult;
			}
		}
		return null;
	}


	/**
     * Searches the given root node and all its children for the last node
     * that has the given <code>typeID</code>.
     * <br/>
     * The search includes the root node itself.
     * <br/>
     * 
     * @param root the node to search inside
     * @param typeID the structured field type ID to search for
     *           
     * @return the found node or <code>null</code> if no node has the given typeID 
     * 
     */ 
	public static AFPNode findDeepLast(AFPNode root, int typeID)
	{
		return findDeepLast(root, new AFPNodeCondition.TypeIDEquals(typeID));
	}

	
	
	/**
     * Searches the given root node and all its children for the last node
     * that fulfills the given <code>{@link AFPNodeCondition}</code>.
     * <br/>
     * The search includes the root node itself.
     * <br/>
     * 
     * @param root the node to search inside
     * @param condition the condition to apply
     *           
     * @return the found node or <code>null</code> if the condition is not met to any node 
     * 
     */ 
	public static AFPNode findDeepLast(final AFPNode root, final AFPNodeCondition condition)
	{
		// is current node
		if (condition.isTrue(root))
		{
			// The node itself is tested first, so a matching object node is returned even when a
			// later match lies inside it.
			return root;
		}

		// search within node
		if (root instanceof AFPObjectNode == false)
		{
			return null;
		}

		// search children
		final AFPObjectNode objectRoot = (AFPObjectNode)root;
		// Children are searched back to front and the begin last, the reverse of field order, so
		// the first hit is the last match below this node.
		List<AFPNode> reverseChildren = ListUtil.reverse(objectRoot.getChildren());
		for (AFPNode childNode : reverseChildren)
		{
			final AFPNode childResult = findDeepLast(childNode, condition);
			if (childResult != null)
			{
				return childResult;
			}
		}
		
		// search begin
		final AFPLeafNode begin = objectRoot.getBegin();
		if (begin != null)
		{
			AFPNode beginResult = findDeepLast(begin, condition);
			if (beginResult != null)
			{
				return beginResult;
			}
		}
		
		return null;
	}


	/**
	 * Calls the <code>{@link AFPNodeVisitor#onNode(AFPNode)}</code> method for the given
	 * node and all nodes its contains recursively if the <code>{@link AFPNodeVisitor#onNode(AFPNode)}</code>
	 * returns <code>true</code>.
	 * 
	 * @param root the node to search inside
	 * @param visitor the visitor to apply on each node
	 *              
	 * @throws IOException when the visitor throws an I/O error
	 * 
	 */ 
	public static void depthFirstSearch(AFPNode root, AFPNodeVisitor visitor) throws IOException
	{
		// Pre-order: the visitor sees a node before its children, and a false result skips only
		// that node's children, not its siblings.
		boolean processChilds = visitor.onNode(root); 
		
		if (processChilds)
		{
			if (root instanceof AFPObjectNode)
			{
				AFPObjectNode objectNode = (AFPObjectNode)root;
				// The list is taken after onNode returned, so changes the visitor made to this
				// node's children are seen; getChildren returns a copy, so later changes do not
				// disturb this loop.
				List<AFPNode> children = objectNode.getChildren();
				for (AFPNode childNode : children)
				{
					depthFirstSearch(childNode, visitor);
				}
			}
		}
	}

	/**
	 * Searches for a node in the given tree that will be equivalent to the given node.
	 * <br/>
	 * The search is done as follows:
	 * <ol>
	 * <li>If the given node is leaf node then the node having the first contained SF is searched</li>
	 * <li>If the given node is an object then its begin node or, without begin, its <b>first</b> child node
	 * is searched for and the parent of the found node is returned</li>
	 * </ol>
	 * If no equivalent node exists, then null is returned.
	 * 
	 * @param root the tree to search in
	 * @param original the node to search for an equivalent node
	 *              
	 * @return the found equivalent node or <code>null</code> if no equivalent node exists
	 * 
	 */ 
	public static AFPNode findEquivalentNode(AFPObjectNode root, AFPNode original)
	{
		if (original instanceof AFPLeafNode)
		{
			return findEquivalentNode(root, (AFPLeafNode)original); 
		}
		
		if (original instanceof AFPObjectNode)
		{
			return findEquivalentNode(root, (AFPObjectNode)original); 
		}

		// Reached for node types other than leaf and object; a null original fails here with
		// NullPointerException, as neither instanceof test matches null.
		throw new IllegalArgumentException(String.format("Code corrupted: Unsupported %s.", original.getClass()));
	}	


	/**
	 * Searches for a node in the given tree that will be equivalent to the given object node.
	 * <br/>
	 * The search is done as follows:
	 * <ol>
	 * <li>If the given node has a begin child node then this begin node will be searched for</li>
	 * <li>If the given node has no begin node then the <b>first</b> child node is searched for</li>
	 * </ol>
	 * If no equivalent node exists, then null is returned. If an equivalent node exists,
	 * the parent of this node is used as equivalent node.
	 * 
	 * @param root the tree to search in
	 * @param original the node to search for an equivalent node
	 *              
	 * @return the found equivalent node or <code>null</code> if no equivalent node exists
	 * 
	 */ 
	public static AFPObjectNode findEquivalentNode(AFPObjectNode root, AFPObjectNode original)
	{
		AFPLeafNode begin = original.getBegin();
		if (begin != null)
		{
			// The begin leaf is matched by its first structured field; its parent in the searched
			// tree is the equivalent object.
			AFPLeafNode beginEquivalent = findEquivalentNode(root, begin);
			return beginEquivalent != null 
				? beginEquivalent.getParent()
				: null;
		}
		
		List<AFPNode> children = original.getChildren();
		// Without a begin node the first child decides; later children are not consulted, and an
		// object with neither yields null.
		if (children.isEmpty() == false)
		{
			AFPNode firstChild = children.get(0); 
			// The first child may itself be an object node, in which case the search recurses
			// through its begin or first child.
			AFPNode firstChildEquivalent = findEquivalentNode(root, firstChild);
			return firstChildEquivalent != null 
				? firstChildEquivalent.getParent()
				: null;				
		}
		
		return null;
	}


	/**
	 * Searches for a node in the given tree that will be equivalent to the given leaf node.
	 * <br/>
	 * The search is done for the first structured field contained in the leaf node.
	 * If no equivalent node exists, then null is returned.
	 * 
	 * @param root the tree to search in
	 * @param original the node to search for an equivalent node
	 *              
	 * @return the found equivalent node or <code>null</code> if no equivalent node exists
	 * 
	 */ 
	public static AFPLeafNode findEquivalentNode(AFPObjectNode root, AFPLeafNode original)
	{
		// The leaf must hold at least one structured field; only its first one is looked up in
		// root's index, which is rebuilt on demand after invalidateSFIndex.
		StructuredField equivalentSearchKey = original.getStructuredFields().get(0);
		AFPLeafNode equivalentNode = root.getLeafNodeByStructuredField(equivalentSearchKey);

		return equivalentNode;			
	}	

}
