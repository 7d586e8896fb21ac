/*
 * Stand-in: the document server's service interface that this part implements. The document
 * server is not in the code base; this interface holds just what the implementations here offer,
 * so that they compile and can be called as the server would call them.
 */
package de.dorrevia.mtext.server;

import de.dorrevia.mtext.clientserver.TaskExecuteDataProvisioningData;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;

import java.io.IOException;

/**
 * Runs a data provisioning for a client's task and returns its serialized result.
 */
public interface ExternalDataProvisioningService
{
	byte[] executeDataProvisioning(TaskExecuteDataProvisioningData data, IResourceProvider resourceProvider)
			throws IOException;
}
