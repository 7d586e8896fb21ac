/*
 * Runs a named data provisioning against the caller's resource provider and returns its result as
 * serialized XML bytes. executeDataProvisioning builds a new resource loader on each call and
 * passes it, with the task's name, query parameters, base and mapping settings, to an executor. It
 * then writes the result node through an XML serializer. The executor and serializer are created
 * lazily, kept in fields and reused by later calls on the same instance. Provisioning failures and
 * serialization failures both reach callers as IOException.
 */
package de.dorrevia.mtext.tonic.server;

import de.dorrevia.mtext.clientserver.TaskExecuteDataProvisioningData;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.server.ExternalDataProvisioningService;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningExecutorJVM;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultNode;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.serialize.DOMSerializationStrategy;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.XMLSerializer;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public class TonicDataProvisioningService implements ExternalDataProvisioningService
{
	/**
	 * Created on the first call from that call's resource provider. Later calls reuse it whatever
	 * provider they pass.
	 */
	private DataProvisioningExecutorJVM		mExecutor;		// not thread-safe!
	private XMLSerializer					mElementSerializer;
	
	public byte[] executeDataProvisioning(TaskExecuteDataProvisioningData data, IResourceProvider resourceProvider)
			throws IOException
	{
		try
		{
			ResourceProviderResourceLoader resourceLoader = new ResourceProviderResourceLoader(resourceProvider);
			DataProvisioningExecutorJVM executor = getExecutor(resourceProvider);
			DataProvisioningResultNode result = executor.execute(resourceLoader, 
					data.getName(), data.getQueryParams(), data.getBase(), data.getMappingName(), data.getMappingParams());
			
			try
			{
				return getXMLSerializer().write(result).toByteArray();
			}
			catch (SerializationException | XMLStreamException e)
			{
				// Serialization errors get a full exception report. Provisioning failures below
				// are only logged as a message at level 3. Both keep the original exception as the
				// cause.
				Debug.reportException("Unexpected serialization exception in execution of data provisioning '" + data.getName() + "'. " + e.getMessage(), e);
				throw new IOException("Unexpected serialization exception in execution of data provisioning '" + data.getName() + "'. " + e.getMessage(), e);
			}
		}
		catch (DataProvisioningException e)
		{
			Debug.message("Execution of data provisioning '" + data.getName() + "' failed with " + e.getMessage(), 3);
			throw new IOException(e.getMessage(), e);
		}
	}

	private DataProvisioningExecutorJVM getExecutor(IResourceProvider provider)
	{
		if (mExecutor == null)
			mExecutor = new DataProvisioningExecutorJVM(provider);
		
		return mExecutor;
	}
	
	private XMLSerializer getXMLSerializer()
	{
		if (mElementSerializer == null)
			mElementSerializer = new XMLSerializer(new DOMSerializationStrategy());
		
		return mElementSerializer;
	}
}
