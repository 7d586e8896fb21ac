/*
 * Holds one postponed data provisioning request, keeping the definition, name, parameters,
 * mapping, mapping parameters and result handler exactly as they were passed when execution was
 * deferred. execute() later runs it through a freshly created executor. Equality and
 * isProvisioning compare definitions with isSameDefinition, which lets the handler's delayed queue
 * keep one entry per definition and find entries to remove.
 */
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

class DelayedDataProvisioning
{
	private final DataProvisioning mDataProvisioning;
	private final String mName;
	private final List<DataProvisioningParam> mParams;
	private final String mDataMapping;
	private final List<DataProvisioningParam> mDataMappingParameters;
	private final DataProvisioningResultHandler mResultHandler;

	DelayedDataProvisioning(DataProvisioning dataProvisioning, String name, List<DataProvisioningParam> params, String dataMapping,
			List<DataProvisioningParam> dataMappingParams, DataProvisioningResultHandler resultHandler)
	{
		this.mDataProvisioning = dataProvisioning;
		this.mName = name;
		this.mParams = params;
		this.mDataMapping = dataMapping;
		this.mDataMappingParameters = dataMappingParams;
		this.mResultHandler = resultHandler;
	}

	/**
	 * The executor factory and the ResourceLoaderContext are looked up at call time, so the caller
	 * must already have pushed the document's contexts, as executeDelayed does. Both exceptions
	 * propagate to the caller unchanged.
	 */
	public void execute() throws DataProvisioningPendingException, DataProvisioningException
	{
		final DataProvisioningExecutorFactory factory = ServiceRegistry.getInstance()
				.getService(DataProvisioningExecutorFactory.class);
		final DataProvisioningExecutor executor = factory.newDataProvisioningExecutor();
		final ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);

		executor.execute(this.mDataProvisioning, resourceLoader, this.mName, this.mParams, this.mDataMapping, this.mDataMappingParameters,
				this.mResultHandler, true);
	}

	/**
	 * Only the definition is compared. A request with other parameters or another handler for the
	 * same definition counts as equal, so it replaces the queued one.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		else if (obj instanceof DelayedDataProvisioning)
		{
			DelayedDataProvisioning dataProvisioning = (DelayedDataProvisioning) obj;
			return this.mDataProvisioning.isSameDefinition(dataProvisioning.mDataProvisioning);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return this.mDataProvisioning.hashCode();
	}

	/**
	 * Used by removePending to locate the queued entry for a definition.
	 */
	public boolean isProvisioning(DataProvisioning value)
	{
		return this.mDataProvisioning.isSameDefinition(value);
	}

	DataProvisioningResultHandler getResultHandler()
	{
		return mResultHandler;
	}

	public DataProvisioning getDataProvisioning()
	{
		return this.mDataProvisioning;
	}
}
