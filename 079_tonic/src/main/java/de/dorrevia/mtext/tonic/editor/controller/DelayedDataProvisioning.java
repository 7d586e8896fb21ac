package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningExecutor;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningExecutorFactory;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParam;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningPendingException;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultHandler;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.List;

/**
 * Holds one data provisioning call and its arguments so execute can run it later.
 */
class DelayedDataProvisioning
{
	private final DataProvisioning mDataProvisioning;
	private final String mName;
	private final List<DataProvisioningParam> mParams;
	private final String mDataMapping;
	private final List<DataProvisioningParam> mDataMappingParameters;
	private final DataProvisioningResultHandler mResultHandler;
	
	/**
	 * Create a delayed data provisioning object.
	 * 
	 * @param dataProvisioning
	 *            Data provisioning defining which data provider is actually
	 *            called.
	 * @param name
	 *            Name of the data to be retrieved
	 * @param params
	 *            Optional parameters for the data retrieval. May be
	 *            <code>null</code> or an empty collection for no parameters.
	 * @param dataMapping
	 *            Optional data mapping for the data to be retrieved. May be
	 *            <code>null</code> for no mapping.
	 * @param dataMappingParameters
	 *            Parameters mapped by the data mapping, if not
	 *            <code>null</code>. May be <code>null</code> or empty for no
	 *            parameters.
	 * @param resultHandler
	 *            Handler for processing the retrieved data
	 */
	DelayedDataProvisioning(DataProvisioning dataProvisioning, String name,
			List<DataProvisioningParam> params, String dataMapping,
			List<DataProvisioningParam> dataMappingParameters,
			DataProvisioningResultHandler resultHandler)
	{
		mDataProvisioning = dataProvisioning;
		mName = name;
		mParams = params;
		mDataMapping = dataMapping;
		mDataMappingParameters = dataMappingParameters;
		mResultHandler = resultHandler;
	}

	/**
	 * The executor factory and resource loader are looked up when execute runs, not at
	 * construction, so the registrations current then are used. Executor exceptions propagate to
	 * the caller.
	 */
	public void execute() throws DataProvisioningPendingException,
			DataProvisioningException
	{
		DataProvisioningExecutorFactory factory =
				ServiceRegistry.getInstance().getService(
					DataProvisioningExecutorFactory.class);
					
		DataProvisioningExecutor executor = factory.newDataProvisioningExecutor(); 
	
		ResourceLoaderContext resourceLoader = ContextRegistry.
			getInstance().get(ResourceLoaderContext.class);
						
		executor.execute(mDataProvisioning, resourceLoader, mName, mParams,
				mDataMapping, mDataMappingParameters, mResultHandler, true);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		
		// Equality depends only on the provisioning definition. Name, parameters and handler are
		// ignored, so two calls of the same definition with different handlers are equal, and a
		// set keeps only one.
		if (obj instanceof DelayedDataProvisioning)
		{
			return mDataProvisioning.isSameDefinition(((DelayedDataProvisioning) obj).mDataProvisioning);
		}

		return false;
	}
	
	@Override
	public int hashCode()
	{
		return mDataProvisioning.hashCode();
	}
	
	public boolean isProvisioning(DataProvisioning dataProvisioning)
	{
		// Returns false for null without calling isSameDefinition.
		return dataProvisioning != null && mDataProvisioning.isSameDefinition(dataProvisioning);
	}
	
	DataProvisioningResultHandler getResultHandler()
	{
		return mResultHandler;
	}
	
	public DataProvisioning getDataProvisioning()
	{
		return mDataProvisioning;
	}
}
