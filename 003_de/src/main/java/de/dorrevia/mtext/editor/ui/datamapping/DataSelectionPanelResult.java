package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.util.gui.IWizardPanelResult;

import java.util.Collection;

public class DataSelectionPanelResult implements IWizardPanelResult
{
	/**
	 * These are the collections exactly as passed in, not copies, so their contents follow whoever
	 * owns them.
	 */
	private Collection<? extends IServerSideProvider.KeyValueInformation> mDatasources;
	private Collection<? extends IServerSideProvider.KeyValueInformation> mParameters;

	/**
	 * Creates a new object with the data for a data source provider.
	 * 
	 * @param datasources		The data sources with their values
	 * @param parameters		The used parameters
	 */
	public DataSelectionPanelResult(Collection<? extends IServerSideProvider.KeyValueInformation> datasources, Collection<? extends IServerSideProvider.KeyValueInformation> parameters)
	{
		mDatasources = datasources;
		mParameters = parameters;
	}
	
	/**
	 * Gets all data sources with their values.
	 * 
	 * @return the data sources
	 */
	public Collection<? extends IServerSideProvider.KeyValueInformation> getDatasources()
	{
		return mDatasources;
	}
	
	/**
	 * Gets all parameters of the application.
	 * 
	 * @return the parameters of the application
	 */
	public Collection<? extends IServerSideProvider.KeyValueInformation> getParameters()
	{
		return mParameters;
	}

}
