package de.dorrevia.mtext.api.editor;

import de.dorrevia.mtext.api.databinding.DocumentDataBinding;

import javax.swing.JPanel;

/**
 * Configures data binding of an Editor document template (starting point for a new document).
 * 
 */
public interface TemplateDataSourceProvider {

	/**
	 * Checks whether the data source for the template is available.
	 * 
	 * @param binding
	 *            the data binding
	 * @return <code>true</code> if the data source for the template is
	 *         available, <code>false</code> otherwise.
	 */
	public boolean isDataSourceAvailable(DocumentDataBinding binding);

	/**
	 * Checks whether a user interface has to be shown to the user. Before
	 * this user interface is shown, <code>prepareUserInteraction</code> is called
	 * in order to prepare and add Swing components to the panel.
	 * 
	 * @param binding the data binding
	 * @return <code>true</code> if user interaction is necessary, <code>false</code> otherwise.
	 */
	public boolean isUserInteractionNeeded(DocumentDataBinding binding);

	/**
	 * Called if <code>isUserInteractionNeeded</code> returns <code>true</code>
	 * in order to prepare the user's interaction. A panel is available for
	 * adding components.
	 * 
	 * @param binding
	 *            the data binding
	 * @param panel
	 *            the {@link JPanel} for placing components
	 * @param events
	 *            used to notify about changes
	 */
	public void prepareUserInteraction(DocumentDataBinding binding, JPanel panel, TemplateDataSourceEvents events);

	/**
	 * Sets up the data binding of the document to be created.
	 * 
	 * @param binding
	 *            the data binding
	 * @throws OperationFailedException if data source setup fails
	 */
	public void setupDataBinding(DocumentDataBinding binding) throws OperationFailedException;

	/**
	 * Called if the user tries to accept the changes. Can contain a request,
	 * e.g. whether the changes should be accepted even if there are validation errors.
	 * 
	 * @param containsValidErrors <code>true</code> if the changes contain errors, <code>false</code> otherwise.
	 * @return whether the changes should be accepted.
	 */
	public boolean confirmValidity(boolean containsValidErrors);

}
