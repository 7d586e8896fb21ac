package de.dorrevia.mtext.tonic.workbench.core.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A very stripped down generic tree-structured model. Most of the details are
 * abstract.
 * 
 */
public abstract class BasicModel {
	private final AbstractProperties mProperties;
	private final PropertyValues mValues = new PropertyValues();
	/**
	 * A node is a root when mRoot == this, which is the state after construction. add points the
	 * added node and its descendants at the parent's root, and remove resets only the removed node
	 * to itself.
	 */
	private BasicModel mRoot;
	private boolean mBlockEvents;
	private ArrayList<ModelListener> mListeners;
	private ArrayList<ModelListener> mRootListeners;

	/**
	 * Interface for all models which provide support for ids
	 */
	public interface IHasElementId {
		/** @return id as string */
		public String getElementId();
	}

	protected BasicModel(AbstractProperties properties) {
		mProperties = properties;
		mRoot = this;
	}

	/**
	 * Returns the value assigned to a property.
	 * 
	 * @param property
	 *            The property to retrieve the value of.
	 * @return The value of the property.
	 */
	public <T> T get(Property<T> property) {
		T result = mValues.get(property);
		// Lists are returned read-only, so children can only be changed through add, remove and
		// move, which fire events. Internal code reads mValues directly to get the modifiable
		// list.
		if(result instanceof List) {
			// an unmodifiable list is returned for lists
			return (T) Collections.unmodifiableList((List<?>)result);
		}
		return result;
	}

	/**
	 * Set a value to a given property.
	 * 
	 * @param property
	 *            The property to set the value of.
	 * @param value
	 *            The new value of the property.
	 */
	public <T> void set(Property<T> property, T value) {
		// Setting a value fires no event.
		mValues.set(property, value);
	}

	/**
	 * Returns all possible property names for this model.
	 * 
	 * @return An array containing one entry for each possible property.
	 */
	public Property[] getPropertyNames() {
		return mProperties.getPropertyNames();
	}

	/**
	 * Add a new node to this node (at the end of the current model).
	 * 
	 * @param property
	 *            The property holding the child list.
	 * @param value
	 *            The node to add.
	 */
	public <T> void add(Property<T> property, BasicModel value) {
		add(property, -1, value);
	}

	/**
	 * Add a model to the current model to the given index.
	 * 
	 * @param property
	 *            The property holding the child list.
	 * @param index
	 *            The index where to add, -1 to append
	 * @param value
	 *            The model which should be added
	 */
	public <T> void add(Property<T> property, int index, BasicModel value) {
		// The property must hold a List<BasicModel>, otherwise the cast fails. The list is created
		// on the first add.
		List<BasicModel> current = (List<BasicModel>) mValues.get(property);
		if (current == null) {
			current = new ArrayList<BasicModel>();
			set((Property) property, current);
		}
		// Any negative index appends, not only -1. An index greater than the list size throws
		// IndexOutOfBoundsException.
		if (index > -1) {
			current.add(index, value);
		} else {
			current.add(value);
		}
		setRootRecursive(value, getRoot());
		fireStructureChanged();
	}

	/**
	 * @return Returns the number of elements for a given property
	 */
	public <T> int size(Property<T> property) {
		List<BasicModel> current = (List<BasicModel>) mValues.get(property);
		return current == null ? 0 : current.size();
	}

	/**
	 * @return Returns the index of the given element for a given property or -1
	 */
	public <T> int indexOf(Property<T> property, BasicModel value) {
		List<BasicModel> current = (List<BasicModel>) mValues.get(property);
		return current == null ? -1 : current.indexOf(value);
	}

	/**
	 * Remove the given object from the model. Does nothing, if the model does not
	 * contain the object.
	 * 
	 * @param property
	 *            The property holding the child list.
	 * @param value
	 *            The object to remove from the current node.
	 */
	public <T> void remove(Property<T> property, BasicModel value) {
		List<BasicModel> current = (List<BasicModel>) mValues.get(property);
		// Removal uses equals. The root is reset and an event fired only when an element was
		// actually removed.
		if (current != null && current.remove(value)) {
			value.setRoot(value);
			fireStructureChanged();
		}
	}

	/**
	 * Move an element within this model.
	 * 
	 * @param from
	 *            Index of the element to move.
	 * @param to
	 *            Index where the element is inserted.
	 */
	public <T> void move(Property<T> property, int from, int to) {
		List<BasicModel> current = (List<BasicModel>) mValues.get(property);
		if(current == null) {
			throw new IndexOutOfBoundsException("Index " + from +
					" is out of bounds on an empty list in move() property " + property);
		}
		// The target index refers to the list after the removal. For example, [a,b,c] with from=0
		// and to=2 gives [b,c,a].
		BasicModel value = current.remove(from);
		current.add(to, value);
		fireStructureChanged();
	}

	/**
	 * Moves the given modelToMove node to the newParent.
	 * @param modelToMove Model to move
	 * @param newParent parent where the model should be added to
	 * @param targetIndex index within the new parent
	 */
	public void move(BasicModel modelToMove, BasicModel newParent, int targetIndex) {
		// This node must be the current parent, and both child lists must already exist, or a
		// NullPointerException is thrown. The moved node's root is not changed. Both parents fire
		// an event.
		Property originalParentProperty = getChildProperty(modelToMove);
		Property newParentProperty = newParent.getChildProperty(modelToMove);
		List<BasicModel> originalParentModels = (List<BasicModel>) mValues.get(originalParentProperty);
		List<BasicModel> newParentModels = (List<BasicModel>) newParent.mValues.get(newParentProperty);
		
		originalParentModels.remove(modelToMove);
		newParentModels.add(targetIndex, modelToMove);
		
		fireStructureChanged();
		newParent.fireStructureChanged();
	}

	/**
	 * Removes the given range of model elements. The range is given by the start index
	 * and an element after the last element to delete (the specific index is NOT deleted)
	 * 
	 * @param property The property to use
	 * @param from The start index
	 * @param to The index after the last element to delete
	 */
	public <T> void removeRange(Property<T> property, int from, int to) {
		List<BasicModel> current = (List<BasicModel>) mValues.get(property);
		if (current != null) {
			// Removes from the back so that earlier indices do not shift. For example, from=1 and
			// to=3 removes index 2 and then index 1. Roots of removed nodes are not reset, and the
			// event fires even when the list is absent.
			for (int i = to - 1; i >= from; i--) {
				current.remove(i);
			}
		}
		fireStructureChanged();
	}

	/**
	 * Get the root element of this node.
	 * 
	 * @return The root element of this node.
	 */
	public BasicModel getRoot() {
		return mRoot;
	}

	/**
	 * Sets the root element of this model.
	 * 
	 * @param root
	 *            The new root element of this node.
	 */
	public void setRoot(BasicModel root) {
		mRoot = root;
	}

	private void setRootRecursive(BasicModel node, BasicModel root) {
		// Descendants first, so a setRoot override still finds the node's old root.
		for (Property<?> property : node.getChildrenPropertyNames()) {
			List<BasicModel> kids = (List<BasicModel>) node.mValues.get(property);
			if (kids != null) {
				for (BasicModel kid : kids) {
					setRootRecursive(kid, root);
				}
			}
		}
		node.setRoot(root);
	}

	/**
	 * Adds a listener to this model.
	 * 
	 * @param listener
	 *            The listener which should be added.
	 */
	public void addListener(ModelListener listener) {
		if (mListeners == null) {
			mListeners = new ArrayList<ModelListener>();
		}
		mListeners.add(listener);
	}

	/**
	 * Removes a listener from this model.
	 * 
	 * @param listener
	 *            The listener which should be removed.
	 */
	public void removeListener(ModelListener listener) {
		if (mListeners != null) {
			mListeners.remove(listener);
		}
	}
	
	/**
	 * Removes all listener from this model.
	 */
	public void clearListeners() {
		if (mListeners != null) {
			mListeners.clear();
		}
	}

	/**
	 * Adds a top level listener to this model. Any listeners added to this
	 * method will receive notifications for changes within anywhere in the
	 * entire model. Top level listeners (root listeners) are attached to exactly
	 * one model for an entire tree.
	 * 
	 * @param listener The listener which should be added.
	 */
	public void addRootListener(ModelListener listener) {
		// Root listeners are stored only on the root, and a null root counts as this node.
		// removeRootListener forwards to the root in the same way.
		if (mRoot == null || mRoot == this) {
			if (mRootListeners == null) {
				mRootListeners = new ArrayList<ModelListener>();
			}
			mRootListeners.add(listener);
		} else {
			mRoot.addRootListener(listener);
		}
	}

	/**
	 * Removes a top level listener to this model.
	 * 
	 * @param listener The listener which should be removed.
	 */
	public void removeRootListener(ModelListener listener) {
		if (mRoot == null || mRoot == this) {
			if (mRootListeners != null) {
				mRootListeners.remove(listener);
			}
		} else {
			mRoot.removeRootListener(listener);
		}
	}

	/**
	 * Trigger the given event. 
	 */
	protected void fireStructureChanged() {
		fireStructureChanged(this);
	}

	/**
	 * Trigger the given event. 
	 */
	void fireStructureChanged(BasicModel node) {
		if (isBlockEvents()) {
			return;
		}
		if (mListeners != null) {
			for (ModelListener modelListener : mListeners) {
				modelListener.structureChanged(node);
			}
		}
		// Root listeners are notified for changes anywhere in the tree, the root itself included.
		if (mRoot != null) {
			List<ModelListener> rootListeners = mRoot.mRootListeners;
			if (rootListeners != null) {
				for (ModelListener modelListener : rootListeners) {
					modelListener.structureChanged(node);
				}
			}
		}
	}
	/**
	 * Trigger the given event
	 * @param visual The flag passed on to the listeners
	 */
	protected void firePropertiesChanged(boolean visual) {
		firePropertiesChanged(this, visual);
	}

	/**
	 * Trigger the given event
	 * @param node The changed node
	 * @param visual The flag passed on to the listeners
	 */
	private void firePropertiesChanged(BasicModel node, boolean visual) {
		if (isBlockEvents()) {
			return;
		}
		if (mListeners != null) {
			for (ModelListener modelListener : mListeners) {
				modelListener.propertiesChanged(node, visual);
			}
		}
		if (mRoot != null) {
			List<ModelListener> rootListeners = mRoot.mRootListeners;
			if (rootListeners != null) {
				for (ModelListener modelListener : rootListeners) {
					modelListener.propertiesChanged(node, visual);
				}
			}
		}
	}

	/**
	 * Build the path (top down) from the root to this node.
	 * 
	 * @param path
	 *            The list the path should be build in.
	 */
	public <T> void buildPath(List<BasicModel> path) {
		// findPath appends the leaf first and its ancestors afterwards, and the reverse makes the
		// path root-first. The path is left unchanged when this node is not reachable from its
		// root.
		mRoot.findPath(this, path);
		Collections.reverse(path);
	}

	private <T> boolean findPath(BasicModel node, List<BasicModel> path) {
		if (node == this) {
			path.add(this);
			return true;
		}

		// Depth-first search through every property that can hold children.
		for (Property<?> property: getChildrenPropertyNames()) {
			List<BasicModel> kids = (List<BasicModel>) mValues.get(property);
			if (kids != null) {
				for (BasicModel kid : kids) {
					if (kid.findPath(node, path)) {
						path.add(this);
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * @param child The unique child node
	 * @return The property associated with the given child node 
	 */
	public Property getChildProperty(BasicModel child) {
		return mProperties.getChildProperty(child);
	}

	/**
	 * @return The property names which can have children
	 */
	public Property[] getChildrenPropertyNames() {
		return mProperties.getChildrenPropertyNames();
	}

	/** @return Is event propagation blocked */
	public boolean isBlockEvents() {
		// Only this node's flag and its root's flag are checked. Flags on intermediate ancestors
		// have no effect.
		if (mBlockEvents) {
			return true;
		} else if (mRoot != null) {
			return mRoot.mBlockEvents;
		}
		return false;
	}

	/** 
	 * Defines if events should be propagated
	 * @param blockEvents true if events should not be propagated
	 */
	public void setBlockEvents(boolean blockEvents) {
		mBlockEvents = blockEvents;
	}
	
	protected ArrayList<ModelListener> getListeners() {
		return mListeners;
	}

	/**
	 * Special exception for not existing property names
	 */
	protected class NotDefinedPartException extends Exception {
		public NotDefinedPartException() {
		}
	}
}
