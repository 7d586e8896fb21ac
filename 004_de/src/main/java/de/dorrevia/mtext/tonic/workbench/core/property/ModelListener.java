package de.dorrevia.mtext.tonic.workbench.core.property;

/**
 * Listener interface which defines the change methods.
 */
public interface ModelListener {
	/**
	 * Method called when the structure of a model changed, i.e. elements had
	 * been removed or added.
	 * 
	 * @param model
	 *            The model which notified the listener (may be a node within
	 *            the tree).
	 */
	public void structureChanged(BasicModel model);
	
	/**
	 * Method called when the a property within the model changed.
	 * 
	 * @param model
	 *            The model which notified the listener.
	 * @param unaffectsAttributes
	 *            The flag passed on by the model.
	 */
	public void propertiesChanged(BasicModel model, boolean unaffectsAttributes);
}
