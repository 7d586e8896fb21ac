package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.sf.raw.iterators.StructuredFieldIterator;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

/**
 * <p>
 * Base class for any node in the AFP tree. The concrete node types are {@link AFPLeafNode}, which
 * holds structured fields directly, and {@link AFPObjectNode}, which holds an optional begin leaf
 * node and child nodes.
 * 
 * @see AFPLeafNode
 * @see AFPObjectNode
 * @see AFPBoxDOMLayer
 */
public abstract class AFPNode implements Cloneable {

	/**
	 * The parent node of this node or null if this is the root node.
	 */
	private AFPObjectNode mParent = null;

	/**
	 * The triplet context inherited from the parent.
	 */
	private TripletContext mParentTripletContext;

	/**
	 * Creates a new node.
	 * 
	 * @param parentTripletContext the triplet context
	 */
	AFPNode(TripletContext parentTripletContext) {
		mParentTripletContext = parentTripletContext;
	}

	/**
	 * Returns the parent of this node or null if this node has no parent.
	 */
	public AFPObjectNode getParent() {
		return mParent;
	}

	/**
	 * Returns the structured field type ID of this node. In the case of an {@link AFPLeafNode}, this
	 * is the type ID of its first structured field. In the case of {@link AFPObjectNode}, this is
	 * the type ID of the begin structured field, or 0 if there is no begin.
	 */
	public abstract int getTypeID();

	/**
	 * Internal method to attach this node to a parent (or detach it when the parent is null). The
	 * structured field indexes of the old and the new parent are invalidated, and the node is adapted
	 * to the given triplet context if it is not null.
	 * 
	 * @param parent the parent to set
	 * @param parentTripletContext the triplet context to adapt to, or null to keep the current one
	 * 
	 * @throws IOException if the triplets could not be read correctly from the underlying structured
	 *         fields
	 */
	protected void doAttachTo(AFPObjectNode parent, TripletContext parentTripletContext) throws IOException {
		// The leaf set under both the old and the new parent changes, so both indexes are cleared.
		// Invalidation walks up to the root.
		AFPObjectNode oldParent = getParent();
		if (oldParent != null) {
			oldParent.invalidateSFIndex();
		}
		mParent = parent;
		if (parent != null) {
			parent.invalidateSFIndex();
		}

		// Detaching passes null, so a removed node keeps its current context and data.
		if (parentTripletContext != null) {
			doAdaptToParentTripletContext(parentTripletContext);
		}
	}

	protected abstract StructuredFieldIterator newStructuredFieldIterator();

	@Override
	public abstract AFPNode clone();

	/**
	 * Returns a copy of the parent triplet context of this node.
	 */
	public TripletContext getParentTripletContext() {
		// Callers may modify the returned copy (accessor() sets its type ID) without affecting
		// this node.
		return new TripletContext(mParentTripletContext);
	}

	/**
	 * Adapts this node and the children to a new parent triplet context. Leaves whose data depends on
	 * the context get rewritten structured fields.
	 * 
	 * @param newTripletContext the new parent triplet context
	 * @throws IOException if the underlying structured fields could not be read or rewritten
	 * @throws IllegalArgumentException if this node is not a root node
	 */
	public final void adaptToParentTripletContext(TripletContext newTripletContext) throws IOException {
		// Attached nodes are adapted by their parent through doAttachTo, with the parent's child
		// context. Only a root can take a context from outside.
		if (getParent() != null) {
			throw new IllegalArgumentException("Only root can be passed to this method.");
		}
		doAdaptToParentTripletContext(newTripletContext);
	}

	/**
	 * Internal method for adapting the nodes to a new parent triplet context. Do not forget to call
	 * {@link #doSetParentTripletContext(TripletContext)} after adapting all nodes to the new parent
	 * triplet context.
	 * 
	 * @param newTripletContext the triplet context
	 * 
	 * @throws IOException if the underlying structured fields are not readable or the parsing of
	 *         them failed
	 * 
	 * @see #getParentTripletContext()
	 */
	protected abstract void doAdaptToParentTripletContext(TripletContext newTripletContext) throws IOException;

	/**
	 * Sets the parent triplet context without performing any other actions like manipulating the data
	 * stored in the structured fields. The type ID of the stored copy is reset to 0.
	 * 
	 * @param parentTripletContext the new parent triplet context
	 * 
	 * @see #getParentTripletContext()
	 * @see #adaptToParentTripletContext(TripletContext)
	 */
	void doSetParentTripletContext(TripletContext parentTripletContext) {
		// The copy keeps later changes to the caller's object out of this node. A stored context
		// never carries a type ID.
		mParentTripletContext = new TripletContext(parentTripletContext);
		mParentTripletContext.mTypeID = 0;
	}

	@Override
	public abstract String toString();

}
