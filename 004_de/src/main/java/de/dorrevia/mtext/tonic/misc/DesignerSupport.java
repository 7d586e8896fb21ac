/*
 * Declares the hooks an implementation supplies for resource providers, export of a document to a
 * print format or an OMS task, data provisioning, data binding setup, and per-server user and
 * database details. Most methods take an MTextServer, and canUse lets a caller ask whether an
 * implementation applies to a given server. Only two methods carry defaults, so implementers may
 * leave those out.
 */
package de.dorrevia.mtext.tonic.misc;

import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.ResourceNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Designer hooks.
 */
public interface DesignerSupport {

    IResourceProvider getResourceProvider(IResourceProvider parent);

    IResourceProvider getSearchTreeResourceProvider(MTextServer server);

    /**
     * Returns nothing, so any output reaches the caller only through the supplied buffer or
     * content.
     */
    public void exportToPrintFormat(MTextServer server, DocumentName documentName, String formatId, String printerName,
            ByteArrayInputOutputStream buffer, Content content) throws JobExecutionException, SerializationException,
            IOException, XMLStreamException, MTextException;

    public Map<String, Object> exportToOMS(MTextServer server, DocumentName documentName, String omsTaskId, Content content)
            throws JobExecutionException, SerializationException, IOException, XMLStreamException, MTextException;

    public boolean canUse(MTextServer server);

    public byte[] executeDataProvisioning(String dataProvisioningScriptName, String target,
            Map<String, String> aliases, String printerName, Map<String, String> variables)
            throws DataProvisioningException;

    /**
     * The boolean reports the outcome, and the log list is passed in so messages can be appended
     * to it.
     */
    public boolean setupDatabinding(MTextServer server, DocumentDataBinding binding, String documentName, List<String> log)
            throws ResourceNotFoundException;

    /**
     * Defaults to false unless an implementation overrides it.
     */
    public default boolean isUseResourceStoreTimestamp() {
        return false;
    }

    public DocumentUserInformationProvider getUserInformationProvider(MTextServer server);

    public String getServerDatabaseName(MTextServer server);
    
    /**
     * Defaults to null, so a caller must check for null before running the listener.
     */
    public default Runnable getCommunicationTimeoutExpiredListener() {
        return null;
    }
}
