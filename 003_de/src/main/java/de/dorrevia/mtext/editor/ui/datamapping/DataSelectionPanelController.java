/*
 * Supplies the data source and parameter names for the panel from the data binding of the template
 * selected on the application selection page. It also remembers which data sources that binding
 * marks as optional. The template is read fresh from the other page's result on each load. A
 * missing template or binding yields an empty name list rather than an error. isOptionalDataSource
 * answers from the list filled by the latest loadDataSourceNames call.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.ui.dialog.SelectionResult;
import de.dorrevia.mtext.format.dataprovider.TypedDocumentDataBinding;
import de.dorrevia.mtext.util.gui.IWizardPanelResultProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSelectionPanelController 
{
	private final DataMappingProvider mDataMappingProvider;
	IWizardPanelResultProvider mApplicationSelectionProvider;

	private DataSelectionPanelModel mModel;
	private DataSelectionPanel mView;
	/**
	 * Lower-cased names of the optional data sources from the last load; emptied at the start of
	 * each load.
	 */
	private List<String> mOptionalDataSources = new ArrayList<String>();

	public DataSelectionPanelController(DataSelectionPanel view, DataSelectionPanelModel model, DataMappingProvider provider, IWizardPanelResultProvider applicationSelectionResult)
	{
		mView = view;
		mModel = model;
		mDataMappingProvider = provider;
		mApplicationSelectionProvider = applicationSelectionResult;
	}
	
	public DataSelectionPanelModel getModel()
	{
		return mModel;
	}
	
	public DataSelectionPanel getView()
	{
		return mView;
	}

	/**
	 * Gets the names of the data sources of the
	 * current active application.
	 * 
	 * @return the data source names
	 */
	public Iterator<String> loadDataSourceNames()
	{
		// Cleared first so names from a previously selected template do not linger when the new
		// one has no binding, or no typed binding.
		mOptionalDataSources.clear();
		
		DocumentDataBinding dataBinding;
		try
		{
			IDocumentTemplate template = getTemplate();
			if (template == null)
				return Collections.EMPTY_LIST.iterator();
	
			dataBinding = mDataMappingProvider.getDataBinding(template, true);
		}
		catch (DataBindingNotFoundException e)
		{
			// OK ignore
			return Collections.EMPTY_LIST.iterator();
		}
		// fill optional data source list
		Iterator<String> dataSourceNames = dataBinding.getDataSourceNames();
		// Only a TypedDocumentDataBinding can mark sources as optional; for other bindings the
		// list stays empty.
		if (dataBinding instanceof TypedDocumentDataBinding)
		{
			while(dataSourceNames.hasNext())
			{
				String ds = dataSourceNames.next();
				if (((TypedDocumentDataBinding)dataBinding).isOptionalDataSource(ds))
					mOptionalDataSources.add(ds.toLowerCase());
			}
		}
		// The first iterator was used up by the loop above, so a fresh one is fetched for the
		// caller.
		return dataBinding.getDataSourceNames();
	}

	/**
	 * Gets the names of the parameters of the
	 * current active application.
	 * 
	 * @return the parameter names
	 */
	public Iterator<String> loadParameterNames()
	{
		try
		{
			IDocumentTemplate template = getTemplate();
			if (template == null)
				return Collections.EMPTY_LIST.iterator();
	
			// Unlike loadDataSourceNames, this uses the single-argument getDataBinding.
			DocumentDataBinding dataBinding = mDataMappingProvider.getDataBinding(template);
			return dataBinding.getParameterNames();
		}
		catch (DataBindingNotFoundException e)
		{
			// OK ignore
			return Collections.EMPTY_LIST.iterator();
		}
	}

	/**
	 * Gets the currently selected template.
	 * 
	 * @return the currently selected template, may be null!
	 */
	private IDocumentTemplate getTemplate()
	{
		// Casts the other page's result; a null result, or a selection without a template, gives
		// null.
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
	 * Checks case-insensitively whether the data source is optional.
	 */
	public boolean isOptionalDataSource(String dataSourceName) 
	{
		// Lower-casing both sides makes the lookup case-insensitive: Address and ADDRESS both
		// match a stored address. The name must not be null.
		return mOptionalDataSources.contains(dataSourceName.toLowerCase());
	}
	
}
