package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ReferenceKey;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.IteratorToSFIteratorAdapter;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.StructuredFieldIterator;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContextUtil;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a structured field object. The first node is the begin (BXX)
 * structured field, the end (EXX) structured field is generated from it.
 * The begin structured field may be omitted for allowing document fragments to be processed.
 * <br/>
 * This object node also provides the access functionality to the <code>{@link AFPProcessor}</code>
 * for this object.
 * 
 *
 */
public final class AFPObjectNode extends AFPNode
{

	/**
	 * The leading begin node of the object this node represents.
	 * Can be omitted if the tree represents an object fragment or the begin
	 * node is inserted later on.
	 */
	private AFPLeafNode mBegin = null;

	/** Contains the children and data nodes of this object. **/
	private final List<AFPNode> mChildren = new ArrayList<>();
	
	/** Map of StructuredField -> Leaf node to have quick access on a leaf node based on the structured field instance. **/
	private Map<ReferenceKey<StructuredField>, AFPLeafNode> mSFIndex = null;
	

	/**
	 * Constructor.
	 * 
	 */
	public AFPObjectNode() 
	{
		this(new TripletContext());
	}
	
	
	/**
	 * Constructor. 
	 * @param parentTripletContext the triplet context to use 
	 * 
	 */
	public AFPObjectNode(TripletContext parentTripletContext) 
	{
		super(parentTripletContext);
	}
	

	@Override
	public int getTypeID()
	{
		// Without a begin node the object has no type of its own and reports 0.
		return mBegin != null 
			? mBegin.getTypeID()
			: 0;
	}


	public String getName() throws IOException
	{
		if (mBegin == null)
		{
			return null;
		}
		
		// The name is the first token name among the begin node's triplets; further names are
		// ignored.
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(mBegin.accessor());
		return tripletInfo.mTokenNames.isEmpty() == false
			? tripletInfo.mTokenNames.get(0)
			: null;
	}


	public void setName(String name) throws IOException
	{
		if (mBegin == null)
		{
			// A name can only live in the begin node's triplets, so without a begin there is
			// nothing to write it to.
			throw new IllegalStateException();
		}
		
		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(mBegin.accessor());
		// Returning early when the first name already matches avoids rebuilding the begin node and
		// re-adapting every child.
		if (tripletInfo.mTokenNames.size() >= 1 
				&& Objects.equals(tripletInfo.mTokenNames.get(0), name))
		{
			return;
		}
		
		// This replaces all token names, so any names after the first are dropped.
		tripletInfo.mTokenNames = Collections.singletonList(name);
		// A new begin leaf is built rather than changing the old one; setBegin then detaches the
		// old leaf and adapts the children to the new triplets.
		AFPLeafNode begin = new AFPLeafNode(getParentTripletContext(), 
				                	      	SFTripletUtil.replaceWithParsed(mBegin.accessor(), 
				                	      								 	tripletInfo, 
				                                              				getParentTripletContext()));
		setBegin(begin);
	}

	
	
	/**
	 * Returns the leading begin node of the object this node represents.
	 * 
	 * @return the begin node or <code>null</code> if no begin node exists. 
	 * 
	 */
	public AFPLeafNode getBegin()
	{
		return mBegin;
	}


	
	/**
	 * Sets the begin node of this object node.  
	 * 
	 * @param begin the leaf node to set (must be null or a begin structured field node)
	 * 
	 * @throws IOException when an I/O error occurs when adjusting the begin node
	 *                     to fit the triplet context in the tree
	 * 
	 */ 
	public void setBegin(AFPLeafNode begin) throws IOException
	{
		// 168 is the type code of begin structured fields
		if (begin != null 
				&& SFTypeIDs.getTypeCode(begin.getTypeID()) != 168)
		{
			// A null begin passes this check and clears the begin node.
			throw new IllegalArgumentException(String.format("Expected begin but %s found.", 
					 SFTypeIDs.toString(begin.getTypeID())));
		}
		
		
		// remove begin
		if (mBegin != null)
		{
			mBegin.doAttachTo(null, null);
		}
		
		// set new begin
		mBegin = begin;
		if (mBegin != null)
		{
			// The begin hangs under this object's parent context, not under the child context that
			// its own triplets define.
			mBegin.doAttachTo(this, getParentTripletContext());
			
			// adapt children to new begin triplets (triplet fields
			// will be removed or added)
			doAdaptChildrenToParentTripletContext();
		} 
	}

	
	/**
	 * Returns a list of all child nodes of this node.
	 * 
	 * @return the list of child nodes
	 * 
	 */
	public List<AFPNode> getChildren()
	{
		 // A copy is returned, so callers can change the tree while iterating the result.
		 return new ArrayList<>(mChildren);
	}


	/**
	 * Returns <code>true</code> if the node has children, false otherwise.
	 * 
	 * @return <code>true</code> when the node has children, false otherwise
	 * 
	 */
	public boolean hasChildren()
	{
		return mChildren.isEmpty() == false;
	}


	/**
	 * Inserts the given node immediately before the given target node. 
	 * 
	 * @param newNode the leaf node to insert
	 * @param targetNode the target node which must be a child of this node
	 * 
	 * @throws IOException when an I/O error occurs  
	 * 
	 */
	public void insertBefore(AFPNode newNode, AFPNode targetNode) throws IOException
	{
		// A node can have only one parent; callers must remove it from its old parent first.
		checkParentNull(newNode);
		
		int targetNodeIndex = mChildren.indexOf(targetNode);
		mChildren.add(targetNodeIndex, newNode);
		// Children are attached with the context after this object's begin triplets are applied,
		// unlike the begin itself.
		newNode.doAttachTo(this, getChildTripletContext());
	}


	/**
	 * Inserts the given node immediately after the given target node. 
	 * 
	 * @param newNode the node to insert
	 * @param targetNode the target child which must be a child of this node
	 * 
	 * @throws IOException when an I/O error occurs 
	 * 
	 */
	public void insertAfter(AFPNode newNode, AFPNode targetNode) throws IOException
	{
		checkParentNull(newNode);
		
		int targetNodeIndex = mChildren.indexOf(targetNode);
		mChildren.add(targetNodeIndex + 1, newNode);
		
		newNode.doAttachTo(this, getChildTripletContext());
	}


	/**
	 * Adds the given node to the front of list of children.
	 * 
	 * @param node the node to add
	 * 
	 * @throws IOException when an I/O error occurs 
	 * 
	 */
	public void addFirst(AFPNode node) throws IOException
	{
		checkParentNull(node);
		
		mChildren.add(0, node);
		node.doAttachTo(this, getChildTripletContext());
	}


	/**
	 * Adds the given node to the end of list of children.
	 * 
	 * @param node the node to add
	 * 
	 * @throws IOException when an I/O error occurs 
	 * 
	 */
	public void addLast(AFPNode node) throws IOException
	{
		checkParentNull(node);
		
		mChildren.add(node);
		node.doAttachTo(this, getChildTripletContext());
	}


	/**
	 * Removes the given child node from the list of children.
	 * 
	 * @param node the node to remove
	 * 
	 * @throws IOException when an I/O error occurs 
	 * 
	 */
	public void removeChild(AFPNode node) throws IOException
	{
		node.doAttachTo(null, null);
		mChildren.remove(node);
	}


	/**
	 * Replaces the given target node with the given new node.
	 * 
	 * @param newNode the new node to set
	 * @param targetNode the node that shall be replaced
	 * 
	 * @throws IOException when an I/O error occurs 
	 * 
	 */
	public void replaceChild(AFPNode newNode, AFPNode targetNode) throws IOException
	{
		checkParentNull(newNode);

		// targetNode must be a child of this node; otherwise indexOf yields -1 and set throws
		// IndexOutOfBoundsException.
		targetNode.doAttachTo(null, null);
		
		mChildren.set(mChildren.indexOf(targetNode), newNode);
		newNode.doAttachTo(this, getChildTripletContext());
	}


	/**
	 * Returns the leaf nodes containing the given structured field.
	 * <br/>
	 * The index is built on the first call to this method and dropped
	 * by <code>{@link #invalidateSFIndex()}</code>.
	 * 
	 * @param structuredField the structured field to search for
	 * 
	 * @return the found leaf node or <code>null</code> if no node found
	 */ 
	public AFPLeafNode getLeafNodeByStructuredField(StructuredField structuredField) 
	{
		// Built lazily on first lookup and kept until invalidateSFIndex clears it.
		if (mSFIndex == null)
		{
			buildSFIndex();
		}
		
		return mSFIndex.get(new ReferenceKey<>(structuredField));
	}

	
	/**
	 * Checks if the given node has no parent. 
	 * 
	 * @param node the node to check
	 * 
	 * @throws IllegalStateException if the node has a parent
	 * 
	 */
	private static void checkParentNull(AFPNode node)
	{
		if (node.getParent() != null) 
		{
			throw new IllegalStateException("Parent is not null.");
		}
	}


	
	// ------------------------------------------
	// Index maintenance
	// ------------------------------------------

	
	/**
	 * Invalidates the map containing the StructuredField -> Leaf node mapping.
	 * 
	 */
	void invalidateSFIndex()
	{
		// Every ancestor's index also covers this subtree, so all of them are cleared up to the
		// root.
		mSFIndex = null;
		if (getParent() != null)
		{
			getParent().invalidateSFIndex();
		}
	}


	/**
	 * Builds the StructuredField -> Leaf node index.
	 * 
	 */
	private void buildSFIndex()
	{
		mSFIndex = new LinkedHashMap<>();
		try
		{
			AFPBoxDOMSearch.depthFirstSearch(this, new AFPBoxDOMSearch.AFPNodeVisitor()
			{
				
				@Override
				public boolean onNode(AFPNode node) throws IOException
				{
					// Object nodes are indexed through their begin leaf, as depthFirstSearch never
					// passes begin leaves themselves.
					AFPLeafNode leafNode = node instanceof AFPObjectNode
						? ((AFPObjectNode)node).getBegin()
						: (AFPLeafNode)node;
					
					if (leafNode == null)
					{
						//objectNode without begin
						return true;
					}
					
					for (StructuredField nodeStructuredField : leafNode.getStructuredFields())
					{
						// When the same structured field occurs in two leaves, the one visited
						// later in pre-order replaces the earlier entry.
						mSFIndex.put(new ReferenceKey<>(nodeStructuredField), leafNode);
					}
					
					return true; //continue to process child
				}
			});
			
		}
		catch (IOException e)
		{
			// The visitor throws no IOException itself; it is rethrown unchecked so lookups need
			// not declare it.
			throw new IllegalStateException("Unexpected exception caught.", e);
		}
	}



	

	
	// ------------------------------------------
	// AFPProcessor functionality
	// ------------------------------------------

	/**
	 * Creates a new <code>{@link AFPProcessor}</code> implementation to read
	 * the structured field object that is rooted by this object node.
	 * 
	 * @return the processor to use for reading this object tree
	 * 
	 * @throws IOException when an I/O error occurs
	 * 
	 */
	public AFPProcessor newAFPProcessor() throws IOException
	{
		// The processor starts from this node's parent triplet context, so that context must be
		// set before calling this.
		return new AFPProcessor(newStructuredFieldIterator(), getParentTripletContext());
	}
	
	
	
	
	
	
	// ------------------------------------------
	// Triplet related functionality
	// ------------------------------------------


	@Override
	protected void doAdaptToParentTripletContext(TripletContext newTripletContext) throws IOException
	{
	    // Nothing to rewrite when the new context is compatible with the current one; begin and
	    // children stay as they are.
	    if (TripletContextUtil.isCompatible(getParentTripletContext(), newTripletContext))
	    {
	        return;
	    }
	    
	    if (mBegin != null)
	    {
	        //parse and replace begin with parsed triplet
	        ParsedTripletInfo info = SFTripletUtil.readAndParse(mBegin.accessor());
	        // The begin is rebuilt with its triplets written for the new context.
	        AFPLeafNode begin = new AFPLeafNode(newTripletContext, 
	                                            SFTripletUtil.replaceWithParsed(mBegin.accessor(), info, new TripletContext(newTripletContext)));
	        doSetParentTripletContext(newTripletContext);
	        setBegin(begin);
	    }
	    else
	    {
            // The context is stored before the children are adapted, because
            // getChildTripletContext reads it; without a begin, children see it unchanged.
            doSetParentTripletContext(newTripletContext);
            doAdaptChildrenToParentTripletContext();
	    }
	}

	
	/**
	 * Adapts all children of this object again to the parent triplet context of this object.
	 * 
	 * @throws IOException when an I/O error occurs
	 * @throws AFPException when an internal error occurs
	 * 
	 */
	private void doAdaptChildrenToParentTripletContext() throws IOException, AFPException 
	{
		TripletContext childTripletContext = getChildTripletContext();
	    
	    for (AFPNode child : mChildren)
		{
			child.doAdaptToParentTripletContext(childTripletContext);
		}
	}

	/**
	 * Returns the triplet context to use for children of this object, no matter
	 * if set set externally using <code>{@link #doAdaptToParentTripletContext(TripletContext)}</code>
	 * or internally using <code>{@link #setBegin(AFPLeafNode)}</code>.
	 * 
	 * @return the triplet context to use for children if this object
	 * 
	 * @throws IOException when an I/O error occurs
	 * @throws AFPException when an internal error occurs
	 * 
	 */
	protected TripletContext getChildTripletContext() throws IOException, AFPException
	{
		// Starts from the parent context and, when a begin exists, applies the begin's triplets on
		// top; without a begin, children share the parent context.
		TripletContext childTripletContext = getParentTripletContext();
		if (mBegin != null)
		{
			StructuredFieldAccessor accessor = mBegin.accessor();
			TripletContextUtil.applyStructuredFieldToTripletContext(childTripletContext, accessor);
		}
		return childTripletContext;
	}



	// ------------------------------------------
	// PSN structured field iterator functionality
	// ------------------------------------------


	
	/**
	 * Creates a new iterator over this node and all its children
	 * and attributes in their logical order.
	 * <br/>
	 * The order is begin (if set) + children + end attribute.
	 * 
	 * @return the iterator
	 * 
	 */
	@Override
	protected StructuredFieldIterator newStructuredFieldIterator()
	{
		// Yields begin, then each child's fields in order, then a generated end field; begin and
		// end are both left out when there is no begin node.
		return new StructuredFieldIterator()
		{
			/** Iterate next through the begin node. **/
			private static final int NEXT_BEGIN = 0;
			
			/** Iterate next through the children of this node. **/
			private static final int NEXT_CHILDREN = 1;

			/** Iterate next through the end attribute of this node. **/
			private static final int NEXT_END = 2;

			/** Iteration finished and next() calls have no effect. **/
			private static final int NEXT_FINISHED = 3;

			
			/** The iterator for the children of this node. **/
			private final Iterator<AFPNode> mChildrenIterator = mChildren.iterator();
			
			/** The current iterator over the child node that contains the current structured field. **/
			private StructuredFieldIterator mCurrentIterator = null;

			/** Contains the next iterator type to use for creating a new current iterator if an iterator is finished. **/
			private int mNextIteratorType = NEXT_BEGIN;
			
			@Override
			public StructuredField current() throws IOException
			{
				//current iterator may contain a non-existing current structured field -> next iterator must be taken
				while (mCurrentIterator == null || mCurrentIterator.current() == null)
				{
					if (mNextIteratorType == NEXT_BEGIN)
					{
						if (mBegin != null)
						{
							mCurrentIterator = mBegin.newStructuredFieldIterator();
						}
						// The state moves on even without a begin, so the begin step is never
						// retried.
						mNextIteratorType = NEXT_CHILDREN;
					}
					else if (mNextIteratorType == NEXT_CHILDREN)
					{
						if (mChildrenIterator.hasNext())
						{
							// The children iterator runs over the live child list; adding or
							// removing children during iteration makes next() throw
							// ConcurrentModificationException.
							mCurrentIterator = mChildrenIterator.next().newStructuredFieldIterator();
						}
						else
						{
							mNextIteratorType = NEXT_END;
						}
					}
					else if (mNextIteratorType == NEXT_END)
					{
						if (mBegin != null)
						{
							// The end field is only generated when a begin exists, keeping begin
							// and end paired.
							mCurrentIterator = makeEndIterator();
						}
						mNextIteratorType = NEXT_FINISHED;
					}
					else //NEXT_FINISHED
					{
						// Leaves the last, exhausted iterator in place, so current() keeps
						// returning null.
						break; //nothing more
					}
				}
				
				//return current structured field or null if no iterator is left
				return mCurrentIterator != null
					? mCurrentIterator.current()
					: null;
			}


			/**
			 * Creates an iterator for the end (EXX) structured field.
			 * <br/>
			 * It is expected that this method is only called when the iterator
			 * has not finished and the begin node is set.
			 * 
			 * @return the iterator for the end (EXX) structured field
			 * 
			 */
			private StructuredFieldIterator makeEndIterator()
			{
				StructuredField beginSF = mBegin.getStructuredFields().get(0);
				// The end keeps the begin's type category with the end type code, so each object
				// type closes with its matching end field.
				int objectType = SFTypeIDs.getTypeCategory(beginSF.mTypeID);
				// 169 is the type code of end structured fields
				int endTypeID = SFTypeIDs.getTypeID(169, objectType);
				StructuredField endStructuredField = new StructuredField(endTypeID);
				
				Iterator<StructuredField> iterator = Collections.singletonList(endStructuredField).iterator();
				return new IteratorToSFIteratorAdapter(iterator);
			}


			@Override
			public void next() throws IOException
			{
				// current() must have been called first: it picks the iterator to advance, and
				// mCurrentIterator is null before that.
				mCurrentIterator.next();
			}
		};
	}




	
	/**
	 * Clones this node and the complete sub tree below this node.
	 * 
	 * @return the cloned node
	 * 
	 */
	@Override
	public AFPObjectNode clone()
	{
		try
		{
			// The copy starts detached, with this node's parent context; begin and children are
			// cloned and attached in the same order.
			AFPObjectNode result = new AFPObjectNode(getParentTripletContext());
			if (mBegin != null)
			{
				// Begin is set before the children are added, so they are attached with the
				// context the cloned begin defines.
				result.setBegin(mBegin.clone());
			}
			for (AFPNode node : mChildren)
			{
				result.addLast(node.clone());
			}
			return result;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("IOException caught when cloning().", e);
		}
	}


	
	@Override
    public String toString()
    {
	    StringBuilder stringBuilder = new StringBuilder();
	    
	    //header
	    stringBuilder.append("AFPObjectNode ");
	    stringBuilder.append(SFTypeIDs.toString(getTypeID()));
	    stringBuilder.append('@');
	    stringBuilder.append(Integer.toHexString(hashCode()));
	    
	    //children
	    for (AFPNode child : mChildren)
        {
	    	stringBuilder.append("\n    ");
	    	
	    	String childString = child.toString();
	    	// Indents every line of a nested child's text, not only its first, so deeper levels
	    	// step further right.
	    	childString = childString.replace("\n", "\n    "); //make indention for child nodes working
			stringBuilder.append(childString);
        }
	    
	    return stringBuilder.toString();
    }
	

}
