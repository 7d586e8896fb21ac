package de.dorrevia.mtext.workbench.common.views;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Source of a syntax element tree for viewers. ISyntaxProviderListener instances receive its root,
 * property, locate and select events, and it supplies property sources per node. getAdapter has
 * the IAdaptable signature, but this interface does not extend IAdaptable.
 */
public interface ISyntaxTreeProvider {

	/**
	 * Fetch the root from the provider's sources.
	 * 
	 * @return a value of type 'ISyntaxElement' or null if the tree is empty
	 */
	public ISyntaxElement getRootElement();

	/**
	 * Adds the specified listener as one of the stack of listeners waiting
	 * for events.
	 * 
	 * @param listener
	 *            a value of type ISyntaxProviderListener
	 */
	public void addSyntaxProviderListener(ISyntaxProviderListener listener);

	/**
	 * Removes the specified listener.
	 * 
	 * @param listener
	 *            a value of type ISyntaxProviderListener
	 */
	public void removeSyntaxProviderListener(ISyntaxProviderListener listener);

	/**
	 * Requests to select all given nodes in all contexts registered
	 * for the model's nodes.
	 * 
	 * @param selection
	 *            a value of type ISyntaxElement[]
	 */
	public void selectNodes(ISyntaxElement[] selection);

	/**
	 * Implement in a more or less generic way to provide callbacks
	 * for adapters dedicated to the provider.
	 * 
	 * @param adapter
	 *            a value of type Class
	 * @return an Object
	 */
	public Object getAdapter(Class adapter);

	/**
	 * Fetch a property source instance for the specified node.
	 * 
	 * @param node
	 *            a value of type ISyntaxElement
	 * @return an IAdaptable
	 */
	public IAdaptable getPropertySource(ISyntaxElement node);

}
