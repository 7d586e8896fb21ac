package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.util.gui.IWizardPanelResult;

/**
 * Result of the panel where user can select data source values via a service.
 * Contains the data binding modified by the user.
 */
public class DataSelectionViaServiceResult implements IWizardPanelResult 
{
	/** The data binding with values set by the user. */
	private DocumentDataBinding mDataBinding;

	/**
	 * Creates a new object with the changed values of the data binding.
	 * 
	 * @param dataBinding		The data binding
	 */
	public DataSelectionViaServiceResult(DocumentDataBinding dataBinding)
	{
		// The same binding object the controller holds and the service UI edits, not a copy.
		mDataBinding = dataBinding;
	}

	/**
	 * Gets the data binding.
	 * 
	 * @return the data binding
	 */
	public DocumentDataBinding getDataBinding() 
	{
		return mDataBinding;
	}

	/**
	 * Sets a new data binding.
	 */
	void setDataBinding(DocumentDataBinding dataBinding)
	{
		// Package-private: only classes in this package can replace the binding.
		mDataBinding = dataBinding;
	}

}
