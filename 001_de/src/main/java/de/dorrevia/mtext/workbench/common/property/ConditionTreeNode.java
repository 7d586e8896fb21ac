package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Condition;

import java.util.ArrayList;

/**
 * A editor for a boolean condition represented by the {@link Condition} object.
 * 
 */
public class ConditionTreeNode {

	/**
	 * Listener implementation that is called when this node or one of its descendants has changed.
	 * 
	 */
	public interface ChangeListener {

		/**
		 * Called when a value was set, or a child was added or removed, in this node or one of its descendants.
		 * 
		 * @param newValue
		 *            the node that has changed.
		 */
		void valueChanged(ConditionTreeNode newValue);
	}

	/**
	 * Nesting depth of beginUpdate calls. Events are suppressed while it is above zero.
	 */
	private int mUpdating;
	private ConditionTreeNode mParent;
	private ArrayList<ConditionTreeNode> mChildren;
	/**
	 * Created on first addChangeListener and reset to null when the last listener is removed.
	 */
	private ArrayList<ChangeListener> mListeners;
	private Condition mValue;

	/**
	 * Create a new instance of this class for the given value.
	 * 
	 * @param value
	 *            the condition that should be edited by this object.
	 */
	public ConditionTreeNode(Condition value) {
		mChildren = new ArrayList<ConditionTreeNode>();
		mValue = value;
	}

	/**
	 * Add the given child node to this editor.
	 * 
	 * @param child
	 *            the node to be added.
	 */
	public void add(ConditionTreeNode child) {
		add(Integer.MAX_VALUE, child);
	}

	/**
	 * Add the given child node to this editor.
	 * 
	 * @param insertAt
	 *            the index where the new node should be inserted (0 is the leftmost position). If the index is too big,
	 *            the child will be added at the right.
	 * @param child
	 *            the child to be added.
	 */
	public void add(int insertAt, ConditionTreeNode child) {
		// Detaching from any previous parent first keeps a node in at most one children list. The
		// old parent fires its own change event.
		if (child.getParent() != null)
			child.getParent().remove(child);
		if (insertAt < 0)
			insertAt = 0;

		// A negative index is clamped to 0, and an index past the end appends. For example, with 3
		// children, insertAt 7 puts the child at index 3.
		if (insertAt > mChildren.size())
			mChildren.add(child);
		else
			mChildren.add(insertAt, child);
		child.setParent(this);
		fireValueChanged(this);
	}

	/**
	 * Remove the given (child) node from this node.
	 * 
	 * @param child
	 *            the node to be removed.
	 */
	public void remove(ConditionTreeNode child) {
		mChildren.remove(child);
		child.setParent(null);
		fireValueChanged(this);
	}

	/**
	 * Gets the parent of this node.
	 * 
	 * @return the parent of this node or <code>null</code> if this is the root.
	 */
	public ConditionTreeNode getParent() {
		return mParent;
	}

	private void setParent(ConditionTreeNode parent) {
		mParent = parent;
	}

	/**
	 * Gets the index of the given child.
	 * 
	 * @param child
	 *            the child to be checked.
	 * @return the index of the child if found and -1 otherwise.
	 */
	public int indexOf(ConditionTreeNode child) {
		return mChildren.indexOf(child);
	}

	/**
	 * Get the condition object associated with this node.
	 * 
	 * @return the condition object associated with this node.
	 */
	public Condition getValue() {
		return mValue;
	}

	/**
	 * Recursively create the condition tree.
	 * 
	 * @return the boolean condition that corresponds to the condition tree represented by this node.
	 */
	//
	// The node type (this object) decides, how a boolean condition must be created.
	// Combined conditions are built from the first two children, a Condition.Not from the first child;
	// any other node returns its own value.
	//
	public Condition createConditionTree() {
		// Only the first two children are used. For example, an And node with one child gives
		// AndCondition(left, null). A combined condition that is neither And nor Or falls through
		// and returns its own value.
		if (mValue instanceof Condition.CombinedCondition) {
			Condition lValue = getChildTreeValue(0);
			Condition rValue = getChildTreeValue(1);
			if (mValue instanceof Condition.AndCondition)
				return new Condition.AndCondition(lValue, rValue);
			if (mValue instanceof Condition.OrCondition)
				return new Condition.OrCondition(lValue, rValue);
		}

		if (mValue instanceof Condition.Not)
			return new Condition.Not(getChildTreeValue(0));

		return mValue;
	}

	/**
	 * Get the value of the child condition tree with the given index (0 is the leftmost).
	 * 
	 * @param index
	 *            the index of the child tree.
	 * @return the boolean condition object associated with the child condition tree.
	 */
	public Condition getChildTreeValue(int index) {
		// An index past the last child returns null instead of throwing, so incomplete nodes yield
		// null operands.
		if (mChildren.size() > index) {
			ConditionTreeNode node = mChildren.get(index);
			return node.createConditionTree();
		} else
			return null;
	}

	/**
	 * Sets the given boolean condition as the new value of this editor.
	 * 
	 * @param value
	 *            the new value of this node.
	 */
	public void setValue(Condition value) {
		// When the current value is null, every call fires, even when setting null again. An equal
		// non-null value fires nothing.
		if (mValue == null || !mValue.equals(value)) {
			mValue = value;
			fireValueChanged(this);
		}
	}

	/**
	 * Get the count of children of this node.
	 * 
	 * @return the number of child nodes of this node.
	 */
	public int getChildCount() {
		return mChildren.size();
	}

	/**
	 * Get the node with the given index (0 is the leftmost).
	 * 
	 * @param index
	 *            the index of the node to be returned.
	 * @return the child node with the given index. Due to array boundary rules, this method may throw an exception, if
	 *         the index is not valid.
	 */
	public ConditionTreeNode getChild(int index) {
		return mChildren.get(index);
	}

	/**
	 * Get all (direct) children of this node.
	 * 
	 * @return all (direct) children of this node.
	 */
	public ConditionTreeNode[] getChildren() {
		// Returns a new array, so changing it does not alter this node's children.
		return mChildren.toArray(new ConditionTreeNode[mChildren.size()]);
	}

	private void fireValueChanged(ConditionTreeNode valueData) {
		// Bubbling stops at the first node that is inside an update. Nodes below it still notify
		// their own listeners, so beginUpdate on the root silences only the root's listeners.
		if (!isUpdating()) {
			if (mListeners != null) {
				int cnt = mListeners.size();
				for (int i = 0; i < cnt; i++)
					mListeners.get(i).valueChanged(valueData);
			}
			if (mParent != null)
				mParent.fireValueChanged(valueData);
		}
	}

	/**
	 * Add the given change listener to this editor.
	 * 
	 * @param listener
	 *            the listener to be added.
	 */
	public void addChangeListener(ChangeListener listener) {
		if (mListeners == null)
			mListeners = new ArrayList<ChangeListener>();
		mListeners.add(listener);
	}

	/**
	 * Remove the given change listener from this editor.
	 * 
	 * @param listener
	 *            the listener to be removed.
	 */
	public void removeChangeListener(ChangeListener listener) {
		if (mListeners != null) {
			mListeners.remove(listener);
			if (mListeners.size() == 0)
				mListeners = null;
		}
	}

	/**
	 * Get a string representation of this node.
	 * 
	 * @return a string representation of this node.
	 */
	@Override public String toString() {
		// Nested form, e.g. "AndCondition(Not(IsEmpty()), null())". A child with a null value
		// prints as "null()".
		StringBuffer result = new StringBuffer();
		if (mValue != null)
			result.append(mValue.getClass().getSimpleName());
		else
			result.append("null");
		result.append("(");
		for (int i = 0; i < mChildren.size(); i++) {
			if (i > 0)
				result.append(", ");
			ConditionTreeNode child = mChildren.get(i);
			result.append(child);
		}
		result.append(")");
		return result.toString();
	}

	/**
	 * Marks the beginning of a change transaction.
	 * <p>
	 * All subsequent calls to add/remove/setValue methods do not fire events to the listeners. After the function
	 * endUpdate() has been called, a single change event is fired for this node.
	 * <p>
	 * The <code>beginUpdate()</code> calls can be nested. In this case, the <code>endUpdate()</code> calls must be
	 * balanced to <code>beginUpdate()</code> calls.
	 */
	public void beginUpdate() {
		mUpdating++;
	}

	/**
	 * Marks the end of a change transaction. See {@link #beginUpdate()} for details.
	 */
	public void endUpdate() {
		mUpdating--;
		// The event fires only when the outermost endUpdate brings the count back to zero, and it
		// is sent from this node upward.
		if (mUpdating == 0)
			fireValueChanged(this);
	}

	/**
	 * Gets a value that indicates whether an update transaction is active.
	 * <p>
	 * Update transactions are started using the <code>beginUpdate</code> method and ended using the
	 * <code>endUpdate</code> methods.
	 * 
	 * @return <code>true</code>, if update transaction is active and <code>false</code> otherwise.
	 */
	public boolean isUpdating() {
		return mUpdating > 0 ? true : false;
	}
}
