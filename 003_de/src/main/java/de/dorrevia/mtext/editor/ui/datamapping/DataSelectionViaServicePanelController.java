/*
 * Finds the data binding of the template selected on the application selection page. It hands that
 * binding, together with the panel and a change callback, to the data mapping service that fills
 * the panel. Value changes reported by the service become a panelValuesProperty event on the
 * shared PropertyChangeSupport. The binding is kept as the result only after the service call
 * returns, and a missing binding shows an error dialog and leaves the result null.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.editor.TemplateDataSourceEvents;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.dialog.SelectionResult;
import de.dorrevia.mtext.util.gui.ApplicationFrame;
import de.dorrevia.mtext.util.gui.IWizardPanelResultProvider;

import java.beans.PropertyChangeSupport;

import javax.swing.JOptionPane;

/** 
 * Controller for the panel that calls the service of {@link SwingDataMappingUI} 
 * to let the user select the data for the template processing.
 */
public class DataSelectionViaServicePanelController 
{
	private DataSelectionViaServicePanel mView;

	private DataMappingProvider mDataMappingProvider;

	private IWizardPanelResultProvider mApplicationSelectionProvider;

	private DocumentDataBinding mDataBinding;

	private PropertyChangeSupport mPropertyChangeSupport;

	/**
	 * Callback handed to the service; it forwards its change notices to mPropertyChangeSupport.
	 */
	private TemplateDataSourceEvents mChangeSupport;

	private Localizator mLocalizator;

	/**
	 * Creates controller for the wizard panel.
	 */
    public DataSelectionViaServicePanelController(DataSelectionViaServicePanel dataSelectionViaServicePanel,
    		DataMappingProvider provider, IWizardPanelResultProvider applicationSelectionResult, 
    		PropertyChangeSupport propertyChangeSupport, Localizator localizator)
    {
    	mView = dataSelectionViaServicePanel;
        mDataMappingProvider = provider;
		mApplicationSelectionProvider = applicationSelectionResult;
        mPropertyChangeSupport = propertyChangeSupport;
        mLocalizator = localizator;

        mChangeSupport = new DataSourceChangeEvent();
	}
	
	class DataSourceChangeEvent implements TemplateDataSourceEvents
	{
		/**
		 * @see de.dorrevia.mtext.api.editor.TemplateDataSourceEvents#fireValuesChanged()
		 */
		public void fireValuesChanged()
		{
			// Both values are null, so the event is not suppressed as unchanged, and listeners
			// re-read the panel's state.
			mPropertyChangeSupport.firePropertyChange("panelValuesProperty", null, null);
		}
	}

	/**
	 * Gets the currently selected template.
	 * 
	 * @return the currently selected template, may be null!
	 */
	private IDocumentTemplate getTemplate()
	{
		ApplicationSelectionPanelResult result = (ApplicationSelectionPanelResult)mApplicationSelectionProvider.getResult();
		if (result != null)
		{
			SelectionResult selected = result.getSelectionResult();
			IDocumentTemplate template = selected.getTemplate();
			if (template != null)
				return template;
		}
		return null;
	}

	/**
	 * Gets the data binding of the current template.
	 */
	private DocumentDataBinding getDataBinding()
	{
		// No template gives null without a message; a template without a binding gives null after
		// an error dialog.
		DocumentDataBinding dataBinding = null;
		IDocumentTemplate template = getTemplate();
		if (template != null)
		{
			try
			{
				dataBinding = mDataMappingProvider.getDataBinding(template, true);
			}
			catch (DataBindingNotFoundException e)
			{
				// show error message box
				errorMessage(mLocalizator.getString("ERROR_READING_DATABINDING"));
			}
		}
		return dataBinding;
	}

	private void errorMessage(String message)
	{
		// release runs only after the modal message dialog has closed.
		JOptionPane.showMessageDialog(ApplicationFrame.getOwnerFrame(null), message,
				mLocalizator.getString("DataMappingUI_errorTitle"), JOptionPane.ERROR_MESSAGE);
		ApplicationFrame.release();
	}

	public void callService()
	{
		DocumentDataBinding dataBinding = getDataBinding();
		// Reset before the call so that a failed lookup, or an exception from the service, leaves
		// no binding from an earlier template as the result.
		mDataBinding = null;
		if (dataBinding != null)
		{
			// call mapping UI
			SwingDataMappingUI.getService().prepareUserInteraction(dataBinding, mView, mChangeSupport);
			// store result
			mDataBinding = dataBinding;
		}
	}

	/**
	 * Null until callService has completed with a binding.
	 */
	protected DocumentDataBinding getResult()
	{
		return mDataBinding;

	}


}
