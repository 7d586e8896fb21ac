package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentReadOnlyException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.Environment;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ModelDocument;
import de.dorrevia.mtext.api.PersistentDocument;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;

import java.util.Properties;

/**
 * Implements a persistent model document.<br>
 * Save and versioning operations only perform the usual state checks
 * and do nothing else.
 */
public class PersistentModelDocumentImpl extends DocumentImpl implements PersistentDocument, ModelDocument {

    // a model must be distinguished from a "normal" persistent document
    // by prefixing its name with the model token
    public final static String DEFAULT_MODEL_TOKEN = "#";

    protected String mModelToken;           // the model token - used to prefix the model name

    public PersistentModelDocumentImpl(JobImpl job, String folderName, String name, Configuration config, DocumentAccessMode accessMode, boolean isNewDocument) {
        super(job, folderName, name, config, accessMode, isNewDocument);
        // Resolved in the constructor so that setName and prefixName use the same cached token
        // from the start.
        getModelToken();
    }

    /**
     * The token is looked up once and then cached. With no environment it stays null and is looked
     * up again on the next call. With a closed instance it falls back to DEFAULT_MODEL_TOKEN.
     */
    private String getModelToken() {
        if (mModelToken == null) {
            try {
                Environment env = mJob.getMTextImpl().getEnvironment();
                if (env != null) {
                    mModelToken = String.valueOf(env.getModelNameToken());
                }
            }
            catch (MTextInstanceClosedException ex) {
                mModelToken = DEFAULT_MODEL_TOKEN;
            }
        }
        return mModelToken;
    }

    protected DocumentInformationImpl createDocumentInformation(MTextImpl mtext, FolderImpl folder, TaskResultDocHeader taskresultdocheader, PrintoutInfo[] printoutinfo, DocumentImpl document, DocumentInformationImpl documentinformation) {
        // Printout info is not passed on, unlike for text documents; only the user defined
        // properties are copied.
        ModelDocumentInformationImpl result = new ModelDocumentInformationImpl(mtext,folder,taskresultdocheader,document,documentinformation);
        result.setUserDefinedProperties(mProperties);
        return result;
    }

    /**
     * For a model, save only runs the state checks and writes nothing.
     */
    public void save() throws JobTerminatedException, DocumentReadOnlyException,
            DocumentClosedException, MTextInstanceClosedException,
            DocumentTransportedException {
        checkJobTerminated();
        checkDocumentReadOnly();
        checkDocumentClosedOrTransported();
        checkInstanceClosed();
    }

    public void setUserDefinedProperties(Properties userdefinedproperties) throws MTextInstanceClosedException,
            DocumentClosedException, DocumentReadOnlyException, JobTerminatedException,
            DocumentTransportedException {
        checkInstanceClosed();
        checkJobTerminated();
        checkDocumentClosedOrTransported();
        checkDocumentReadOnly();
    }

    // our name is the model name without the model token
    void setName(String s) {
        // Only one leading token is stripped. With token "#", "#Letter" becomes "Letter",
        // "##Letter" becomes "#Letter", and a name without the token is kept as given.
        mName = (s.startsWith(getModelToken()) ? s.substring(getModelToken().length()) : s);
    }

    // prefix our name with our model token
    protected String prefixName(String s) {
        return getModelToken() + s;
    }

    public boolean isVersioning() throws MTextInstanceClosedException {
        return true;
    }

    /**
     * The flag is ignored, so isVersioning keeps returning true.
     */
    public void setVersioning(boolean b) throws JobTerminatedException, DocumentReadOnlyException, DocumentClosedException, MTextInstanceClosedException, DocumentTransportedException {
        // just a dummy operation to generate the same exceptions like the persistent document does
        checkJobTerminated();
        checkDocumentReadOnly();
        checkDocumentClosedOrTransported();
        checkInstanceClosed();
    }

    boolean isTemporaryDocument() {
        return false;
    }
}
