package de.dorrevia.mtext.workbench.common.property;

/**
 * An input for the tree used to represent a {@link de.dorrevia.mtext.editor.model.Condition} object.
 * 
 */
public interface ConditionTreeEditorInput {

	/**
	 * Gets the root of the condition tree.
	 * 
	 * @return the root of the condition tree.
	 */
	ConditionTreeNode getRoot();

	/**
	 * Sets the root of the condition tree.
	 * 
	 * @param newRoot
	 *            the new root of the condition tree.
	 */
	void setRoot(ConditionTreeNode newRoot);
}
