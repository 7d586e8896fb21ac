package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;

import java.util.List;

import org.eclipse.swt.dnd.DND;

/**
 * Defines an abstract drop action, its parent and sibling.
 *
 */
public abstract class AbstractDropAction extends AbstractAddItemAction {
	/** the insert feedback received from SWT. */
	protected int mInsertFeedback;

	/**
	 * Returns the insertion feedback.
	 * @return The insertion feedback.
	 */
	public int getInsertFeedback() {
		// DND feedback bit flags, tested with masks rather than equality.
		return mInsertFeedback;
	}

	/**
	 * Sets the insertion feedback.
	 * @param insertFeedback The insertion feedback to set.
	 */
	public void setInsertFeedback(int insertFeedback) {
		this.mInsertFeedback = insertFeedback;
	}
	
	/**
	 * Defines the inserting mode.
	 * @return true if insertion has to be done before the calculated object.
	 */
	protected boolean isInsertBefore() {
		// a drop onto an object inserts before its first child
		return (mInsertFeedback & DND.FEEDBACK_INSERT_BEFORE) != 0 || (mInsertFeedback & DND.FEEDBACK_SELECT) != 0 ? true : false;
	}

	/**
	 * Returns the parent, the actual object should be inserted to. If the current selected object allows children and
	 * the drop is onto it, the selected object will be returned. Otherwise the parent of the selected object is returned.
	 * @return The parent, the actual object should be inserted to.
	 */
	protected AbstractDesignerObject getParent() {
		// Requires a selected AbstractDesignerObject; with no selection the next line throws a
		// NullPointerException.
		final AbstractDesignerObject selectedObject = (AbstractDesignerObject) getSelectedObject();
		
		// A drop onto an object that cannot have children inserts next to it in its parent.
		if (selectedObject.canHaveChildren() && (mInsertFeedback & DND.FEEDBACK_SELECT) != 0) {
			return selectedObject;
		}
		else {
			return selectedObject.getParent();
		}
	}

	/**
	 * Returns the sibling, the actual object should be inserted before or after. If the parent
	 * was dropped on, its first child or null is returned.
	 * @return The sibling, the object should be placed before or after.
	 */
	protected AbstractDesignerObject getSibling() {
		final AbstractDesignerObject selectedObject = (AbstractDesignerObject) getSelectedObject();
		// True only for a drop onto a container, which then positions against its first child.
		if (selectedObject.equals(getParent())) {
			final List<AbstractDesignerObject> children = selectedObject.getChildren();
			// An empty container gives null, so no sibling positioning is done.
			return children.isEmpty() ? null : children.get(0);
		}
		else {
			// Otherwise the dropped-on object itself is the sibling.
			return selectedObject;
		}
	}
}
