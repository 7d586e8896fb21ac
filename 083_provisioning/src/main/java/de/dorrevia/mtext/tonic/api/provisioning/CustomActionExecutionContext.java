package de.dorrevia.mtext.tonic.api.provisioning;

import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.server.MTextServer;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface is used to provide information to the action executor. It includes also functions
 * with side effects such as inserting new attachments into the document.
 */
public interface CustomActionExecutionContext
{
    /**
     * Used to retrieve an MText server instance.
     * @return MText server instance.
     */
    MTextServer getMTextServer();

    /**
     * Used to retrieve the internal text document of the editor.
     * @return Internal text document of the editor.
     */
    PersistentTextDocument getEditorTextDocument();

    /**
     * Adds a new binary object (attachment) to the document.
     * @param objectName Name of the object to add.
     * @param stream Stream to read the object data from.
     * @throws IOException Stream errors.
     * @throws JobExecutionException Job execution errors.
     */
    void addEmbeddedObject(String objectName, InputStream stream) throws IOException, JobExecutionException;

    /**
     * Used to get the display name of the current document.
     */
    String getDocumentName();
}
