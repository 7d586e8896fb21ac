package de.dorrevia.mtext.workbench.common.views;

import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Interface the containers of the syntax tree provider model have to implement
 * to be able to react on the model's changes.
 * 
 * 
 */
public interface ISyntaxProviderListener {

	/**
	 * Called by the model's root when it changes to indicate the containers
	 * have to be notified with the new root.
	 * 
	 * @param root
	 *            a value of type ISyntaxTreeProvider
	 * @param oldElement
	 *            a value of type ISyntaxElement
	 */
	public void syntaxTreeRootChanged(ISyntaxTreeProvider root, ISyntaxElement oldElement);

	/**
	 * Called by the model to indicate the container has to react on a
	 * node's property change.
	 * 
	 * @param root
	 *            a value of type ISyntaxTreeProvider
	 * @param element
	 *            a value of type ISyntaxElement
	 */
	public void syntaxPropertiesChanged(ISyntaxTreeProvider root, ISyntaxElement element);

	/**
	 * Called by the model to indicate the container has to react on multiple
	 * nodes' property changes.
	 * 
	 * @param root
	 *            a value of type ISyntaxTreeProvider
	 * @param element
	 *            a value of type ISyntaxElement[]
	 */
	public void syntaxPropertiesChanged(ISyntaxTreeProvider root, ISyntaxElement[] element);

	/**
	 * Called by the model to indicate the container has to locate the node
	 * in the syntax tree (like used by the related containers).
	 * 
	 * @param root
	 *            a value of type ISyntaxTreeProvider
	 * @param element
	 *            a value of type ISyntaxElement
	 */
	public void syntaxElementLocated(ISyntaxTreeProvider root, ISyntaxElement element);

	/**
	 * Called by the model to indicate the container has to select the given
	 * nodes.
	 * 
	 * @param root
	 *            a value of type ISyntaxTreeProvider
	 * @param nodes
	 *            a value of type ISyntaxElement[]
	 */
	public void syntaxElementsSelected(ISyntaxTreeProvider root, ISyntaxElement[] nodes);

}
