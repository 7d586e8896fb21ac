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
 * <p>
 * An object node consists of an optional begin leaf node and any number of child nodes. Without a
 * begin it acts as a pure container. When iterated, an object node with a begin yields the begin,
 * the structured fields of all children and a generated end structured field.
 * 
 * @see AFPNode
 * @see AFPBoxDOMLayer
 */
public final class AFPObjectNode extends AFPNode {

	private AFPLeafNode mBegin = null;

	/**
	 * The children (sub nodes) of this node.
	 */
	private final List<AFPNode> mChildren = new ArrayList<>();

	/**
	 * The structured field index used internally for faster access to the internal structured fields.
	 */
	private Map<ReferenceKey<StructuredField>, AFPLeafNode> mSFIndex = null;

	/**
	 * Creates a new container node.
	 */
	public AFPObjectNode() {
		this(new TripletContext());
	}

	/**
	 * Creates a new node.
	 * 
	 * @param parentTripletContext the triplet context
	 */
	public AFPObjectNode(TripletContext parentTripletContext) {
		super(parentTripletContext);
	}

	@Override
	public int getTypeID() {
		// A container without a begin reports 0.
		return mBegin != null ? mBegin.getTypeID() : 0;
	}

	public String getName() throws IOException {
		// Returns null for a container, and also when the begin carries no token name.
		if (mBegin == null) {
			return null;
		}

		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(mBegin.accessor());
		return !tripletInfo.mTokenNames.isEmpty() ? tripletInfo.mTokenNames.get(0) : null;
	}

	/**
	 * Sets the name of this node (e.g. the name of a resource). This reads and parses the data of the
	 * begin leaf node and replaces the begin with a rewritten one carrying the new name.
	 * 
	 * @param name the new name
	 * @throws IllegalStateException if this node has no begin
	 */
	public void setName(String name) throws IOException {
		if (mBegin == null) {
			throw new IllegalStateException();
		}

		ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(mBegin.accessor());
		// Only the first name is compared. A match returns early, so the begin is not rewritten.
		if (tripletInfo.mTokenNames.size() >= 1 && Objects.equals(tripletInfo.mTokenNames.get(0), name)) {
			// Already the expected name. Just do nothing.
			return;
		}

		// Any further token names are dropped, leaving only the new one.
		tripletInfo.mTokenNames = Collections.singletonList(name);
		// The rewritten begin is built with this node's own parent context, the same one setBegin
		// attaches it to.
		AFPLeafNode begin = new AFPLeafNode(getParentTripletContext(), SFTripletUtil.replaceWithParsed(mBegin.accessor(), tripletInfo, getParentTripletContext()));
		setBegin(begin);
	}

	/**
	 * Gets the begin leaf node used for the begin structured field or null if no begin structured
	 * field exists.
	 */
	public AFPLeafNode getBegin() {
		return mBegin;
	}

	/**
	 * Sets the begin (must be structured field begin or null) to this node. If there was a begin
	 * before, it will be replaced.
	 * 
	 * @throws IOException if any I/O problem occurs during modification or reading of the specified
	 *         leaf node
	 */
	public void setBegin(AFPLeafNode begin) throws IOException {
		// Type code 168 (0xA8) denotes a begin structured field
		if (begin != null && SFTypeIDs.getTypeCode(begin.getTypeID()) != 168) {
			throw new IllegalArgumentException(String.format("Expected begin but %s found.", SFTypeIDs.toString(begin.getTypeID())));
		}

		// The old begin is detached first, which clears the structured field indexes up the tree.
		if (mBegin != null) {
			mBegin.doAttachTo(null, null);
		}

		mBegin = begin;
		if (mBegin != null) {
			// The child context is derived from the begin, so all children must be re-adapted
			// after it changes.
			mBegin.doAttachTo(this, getParentTripletContext());
			doAdaptChildrenToParentTripletContext();
		}
	}

	/**
	 * Returns the child nodes (which can be empty) as a copy of the list holding them.
	 */
	public List<AFPNode> getChildren() {
		// Changes to the returned list do not affect this node. Children must be changed through
		// the add, insert, remove and replace methods so parents, indexes and contexts stay in
		// sync.
		return new ArrayList<>(mChildren);
	}

	/**
	 * Gets a value indicating whether this node has at least one child node.
	 */
	public boolean hasChildren() {
		return !mChildren.isEmpty();
	}

	/**
	 * Insert a new (<b>detached!</b>) node before another child in this object node.
	 * 
	 * @param newNode the node to add into the child list
	 * @param targetNode the target node where the new node should be added before
	 * 
	 * @throws IOException if any I/O problem occurs
	 * @throws IllegalStateException if {@code newNode.getParent() != null}
	 */
	public void insertBefore(AFPNode newNode, AFPNode targetNode) throws IOException {
		checkParentNull(newNode);

		// If targetNode is not a child, indexOf returns -1 and add throws
		// IndexOutOfBoundsException before newNode is attached.
		int targetNodeIndex = mChildren.indexOf(targetNode);
		mChildren.add(targetNodeIndex, newNode);
		// The node is listed before it is attached, so the attach invalidates an index that
		// already reflects the new child.
		newNode.doAttachTo(this, getChildTripletContext());
	}

	/**
	 * Insert a new (<b>detached!</b>) node after another child in this object node.
	 * 
	 * @throws IOException if any I/O problem occurs
	 * @see #insertBefore(AFPNode, AFPNode)
	 */
	public void insertAfter(AFPNode newNode, AFPNode targetNode) throws IOException {
		checkParentNull(newNode);

		int targetNodeIndex = mChildren.indexOf(targetNode);
		mChildren.add(targetNodeIndex + 1, newNode);
		newNode.doAttachTo(this, getChildTripletContext());
	}

	/**
	 * Adds a new node (child) at the start of this node's child list.
	 * 
	 * @throws IOException if any exception occurs during modification of the added node or this
	 *         object node
	 */
	public void addFirst(AFPNode node) throws IOException {
		checkParentNull(node);
		mChildren.add(0, node);
		node.doAttachTo(this, getChildTripletContext());
	}

	/**
	 * Adds a new node at the end of this node's child list.
	 * 
	 * @throws IOException if any exception occurs during modification of the added node or this
	 *         object node
	 */
	public void addLast(AFPNode node) throws IOException {
		checkParentNull(node);
		mChildren.add(node);
		node.doAttachTo(this, getChildTripletContext());
	}

	/**
	 * Detaches the node and removes it from this object node.
	 * 
	 * @param node the node to detach and remove from this object node
	 * 
	 * @throws IOException if any I/O problem does occur during updating the specified node
	 */
	public void removeChild(AFPNode node) throws IOException {
		// The node is detached before it is removed, which clears the indexes. Its context and
		// data are left unchanged.
		node.doAttachTo(null, null);
		mChildren.remove(node);
	}

	public void replaceChild(AFPNode newNode, AFPNode targetNode) throws IOException {
		checkParentNull(newNode);
		targetNode.doAttachTo(null, null);
		mChildren.set(mChildren.indexOf(targetNode), newNode);
		newNode.doAttachTo(this, getChildTripletContext());
	}

	/**
	 * Gets the leaf node holding the specified structured field instance.
	 */
	public AFPLeafNode getLeafNodeByStructuredField(StructuredField structuredField) {
		// The index is built lazily. Any attach or detach below this node resets it to null.
		if (mSFIndex == null) {
			buildSFIndex();
		}
		// Returns null when the field is not held by any leaf under this node.
		return mSFIndex.get(new ReferenceKey<>(structuredField));
	}

	private static void checkParentNull(AFPNode node) {
		if (node.getParent() != null) {
			throw new IllegalStateException("Parent is not null.");
		}
	}

	/**
	 * Invalidates the structured field index of this node and all relevant parent nodes.
	 */
	void invalidateSFIndex() {
		// Ancestor indexes include this node's fields, so they are cleared as well.
		mSFIndex = null;
		if (getParent() != null) {
			getParent().invalidateSFIndex();
		}
	}

	/**
	 * Builds the structured field index for faster access to the internal structured fields and their
	 * containing leaf node.
	 */
	private void buildSFIndex() {
		mSFIndex = new LinkedHashMap<>();
		try {
			AFPBoxDOMSearch.depthFirstSearch(this, (node) -> {
				// An object node contributes only its begin, because the search visits its
				// children separately. Each field of a segmented leaf maps to the same leaf.
				AFPLeafNode leafNode = node instanceof AFPObjectNode ? ((AFPObjectNode) node).getBegin() : (AFPLeafNode) node;
				if (leafNode == null) {
					return true;
				}
				for (StructuredField nodeStructuredField : leafNode.getStructuredFields()) {
					mSFIndex.put(new ReferenceKey<>(nodeStructuredField), leafNode);
				}
				return true;
			});
		} catch (IOException e) {
			// The callback does no I/O, so an IOException here is unexpected and is rethrown
			// unchecked.
			throw new IllegalStateException("Unexpected exception caught.", e);
		}
	}

	/**
	 * Creates a processor over the structured fields of this node.
	 */
	public AFPProcessor newAFPProcessor() throws IOException {
		return new AFPProcessor(newStructuredFieldIterator(), getParentTripletContext());
	}

	@Override
	protected void doAdaptToParentTripletContext(TripletContext newTripletContext) throws IOException {
		// If the context is compatible, neither the begin nor any child is touched.
		if (TripletContextUtil.isCompatible(getParentTripletContext(), newTripletContext)) {
			return;
		}

		if (mBegin != null) {
			ParsedTripletInfo info = SFTripletUtil.readAndParse(mBegin.accessor());
			AFPLeafNode begin = new AFPLeafNode(newTripletContext, SFTripletUtil.replaceWithParsed(mBegin.accessor(), info, new TripletContext(newTripletContext)));
			doSetParentTripletContext(newTripletContext);
			setBegin(begin);
		} else {
			// Without a begin, the child context is the stored parent context. It must therefore
			// be set before the children are adapted.
			doSetParentTripletContext(newTripletContext);
			doAdaptChildrenToParentTripletContext();
		}
	}

	private void doAdaptChildrenToParentTripletContext() throws IOException, AFPException {
		TripletContext childTripletContext = getChildTripletContext();
		for (AFPNode child : mChildren) {
			child.doAdaptToParentTripletContext(childTripletContext);
		}
	}

	/**
	 * Gets the current triplet context which is passed to the child nodes of this object node. This
	 * is the parent triplet context extended by the begin structured field of this node.
	 * 
	 * @return the triplet context for the child nodes or same as
	 *         {@link AFPNode#getParentTripletContext()} if no begin was set
	 * @throws AFPException if the begin is broken and its data cannot be parsed
	 * @throws IOException if the begin triplets are not readable
	 */
	protected TripletContext getChildTripletContext() throws IOException, AFPException {
		// This is a copy of the parent context, extended by the begin's triplets when a begin
		// exists.
		TripletContext childTripletContext = getParentTripletContext();
		if (mBegin != null) {
			StructuredFieldAccessor accessor = mBegin.accessor();
			TripletContextUtil.applyStructuredFieldToTripletContext(childTripletContext, accessor);
		}
		return childTripletContext;
	}

	@Override
	protected StructuredFieldIterator newStructuredFieldIterator() {
		return new StructuredFieldIterator() {
			private static final int NEXT_BEGIN = 0;
			private static final int NEXT_CHILDREN = 1;
			private static final int NEXT_END = 2;
			private static final int NEXT_FINISHED = 3;

			private final Iterator<AFPNode> mChildrenIterator = mChildren.iterator();
			private StructuredFieldIterator mCurrentIterator = null;
			private int mNextIteratorType = NEXT_BEGIN;

			@Override
			public StructuredField current() throws IOException {
				// Skips sources that yield nothing, such as a missing begin or an empty child
				// container, until a field is found or all states are done.
				while (mCurrentIterator == null || mCurrentIterator.current() == null) {
					if (mNextIteratorType == NEXT_BEGIN) {
						if (mBegin != null) {
							mCurrentIterator = mBegin.newStructuredFieldIterator();
						}
						mNextIteratorType = NEXT_CHILDREN;
					} else if (mNextIteratorType == NEXT_CHILDREN) {
						if (mChildrenIterator.hasNext()) {
							mCurrentIterator = mChildrenIterator.next().newStructuredFieldIterator();
						} else {
							mNextIteratorType = NEXT_END;
						}
					} else if (mNextIteratorType == NEXT_END) {
						if (mBegin != null) {
							mCurrentIterator = makeEndIterator();
						}
						mNextIteratorType = NEXT_FINISHED;
					} else {
						break;
					}
				}
				// A null result marks the end of iteration.
				return mCurrentIterator != null ? mCurrentIterator.current() : null;
			}

			private StructuredFieldIterator makeEndIterator() {
				// The end field has the same category as the begin, with type code 169 in place of
				// 168.
				int typeCategory = SFTypeIDs.getTypeCategory(mBegin.getStructuredFields().get(0).mTypeID);
				// Type code 169 (0xA9) denotes an end structured field
				int endTypeID = SFTypeIDs.getTypeID(169, typeCategory);
				// The end field is generated fresh on each iteration and never stored in the tree,
				// so it is not in the structured field index.
				StructuredField endStructuredField = new StructuredField(endTypeID);
				Iterator<StructuredField> iterator = Collections.singletonList(endStructuredField).iterator();
				return new IteratorToSFIteratorAdapter(iterator);
			}

			@Override
			public void next() throws IOException {
				// current() must have been called first and returned non-null. Otherwise
				// mCurrentIterator may still be null.
				mCurrentIterator.next();
			}
		};
	}

	@Override
	public AFPObjectNode clone() {

		try {
			// The clone starts detached. setBegin and addLast adapt the copies to the clone's
			// contexts.
			AFPObjectNode result = new AFPObjectNode(getParentTripletContext());
			if (mBegin != null) {
				result.setBegin(mBegin.clone());
			}
			for (AFPNode node : mChildren) {
				result.addLast(node.clone());
			}
			return result;
		} catch (IOException e) {
			// clone() cannot throw checked exceptions, so the IOException is wrapped.
			throw new IllegalStateException("IOException caught when cloning().", e);
		}
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("AFPObjectNode ");
		stringBuilder.append(SFTypeIDs.toString(getTypeID()));
		stringBuilder.append('@');
		stringBuilder.append(Integer.toHexString(hashCode()));
		for (AFPNode child : mChildren) {
			stringBuilder.append("\n    ");
			String childString = child.toString();
			// Each nesting level indents its lines by four more spaces.
			childString = childString.replace("\n", "\n    ");
			stringBuilder.append(childString);
		}
		return stringBuilder.toString();
	}
}
