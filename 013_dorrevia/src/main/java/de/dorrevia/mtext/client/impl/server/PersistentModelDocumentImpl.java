/*
 * Represents a stored model document on the server, built on DocumentImpl. Its main job is
 * translating between the plain name kept in mName and the stored name, which carries a model
 * token prefix. setName strips the token on the way in, and prefixName adds it on the way out;
 * both use the token cached by getModelToken. The constructor fetches the token once so later
 * calls reuse it. Save, setVersioning and setUserDefinedProperties validate the document state
 * through the inherited checks, and versioning is always reported as on.
 */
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

public class PersistentModelDocumentImpl extends DocumentImpl
        implements PersistentDocument, ModelDocument {

    /**
     * String preceding document names to be stored as model names
     */
    public final static String DEFAULT_MODEL_TOKEN = "#";
    /**
     * Cached model token; stays null until getModelToken either reads it from the environment or
     * falls back to the default.
     */
    protected String mModelToken;

	public PersistentModelDocumentImpl(JobImpl job,
                                       String folderName,
                                       String name,
                                       Configuration configuration,
                                       DocumentAccessMode accessMode,
                                       boolean isNewDocument) {
		super(job, folderName, name, configuration, accessMode, isNewDocument);

        // Resolves and caches the token right away, so later name handling does not need a fresh
        // environment lookup; the return value is ignored here.
        getModelToken();

	}

	/**
	 * Looks the token up only while mModelToken is null, so once it is set it is never re-read. A
	 * closed instance yields the default token. A null environment leaves the field null, and the
	 * next call tries again.
	 */
	private String getModelToken() {
		if (mModelToken == null) {
			// the usual case 
			try {
				Environment env = mJob.getMTextImpl().getEnvironment();
				if (env != null) {
					// String.valueOf converts whatever getModelNameToken returns into the string
					// used for the prefix tests.
					mModelToken = String.valueOf(env.getModelNameToken());
				}
			} catch (MTextInstanceClosedException e) {
				mModelToken = DEFAULT_MODEL_TOKEN;
			}
		}
		return mModelToken;
	}

    protected DocumentInformationImpl createDocumentInformation(MTextImpl mtext,
                                                                FolderImpl folder,
                                                                TaskResultDocHeader data,
                                                                PrintoutInfo[] printout,
                                                                DocumentImpl doc,
                                                                DocumentInformationImpl defaultInformation) {
        // Model documents get a ModelDocumentInformationImpl that is given the document's current
        // mProperties; the printout argument is not passed on.
        ModelDocumentInformationImpl documentInformation = new ModelDocumentInformationImpl(mtext, folder, data, doc, defaultInformation);
        documentInformation.setUserDefinedProperties(mProperties);
        return documentInformation;
    }

	/**
	 * @see PersistentDocument#save()
	 */
	public void save()
		throws JobTerminatedException,
			DocumentReadOnlyException,
			DocumentClosedException,
			MTextInstanceClosedException,
            DocumentTransportedException {

        // The checks run in this order, so a terminated job is reported before a read-only, closed
        // or transported document or a closed instance.
        checkJobTerminated();
        checkDocumentReadOnly();
        checkDocumentClosedOrTransported();
        checkInstanceClosed();

    }

    /**
     * Sets user defined properties. Currently not supported on models.
     *
     * @param userDefinedProperties the properties set
     * @throws MTextInstanceClosedException if the instance is closed
     * @throws DocumentClosedException      if the document is closed
     * @throws DocumentReadOnlyException    if the document is read-only
     * @throws JobTerminatedException       if the job terminated
     * @throws DocumentTransportedException if the document was transported
     */
    public void setUserDefinedProperties(Properties userDefinedProperties) throws MTextInstanceClosedException, DocumentClosedException, DocumentReadOnlyException, JobTerminatedException, DocumentTransportedException {
        // Unlike save, the closed-instance check comes first here, so a closed instance is
        // reported ahead of the job and document states.
        checkInstanceClosed();
        checkJobTerminated();
        checkDocumentClosedOrTransported();
        checkDocumentReadOnly();
    }

    void setName(String name) {
		// Strips one leading token. With token "#", "#Letter" becomes "Letter", "Letter" stays as
		// it is, and "##Letter" becomes "#Letter".
		mName = name.startsWith(getModelToken()) ? 
						name.substring(getModelToken().length()) : name;
	}

	protected String prefixName(String name) {
		// Inverse of setName: with token "#", "Letter" becomes "#Letter", the stored form of the
		// model name.
		return(getModelToken() + name);
	}

	/**
	 * @see PersistentDocument#isVersioning()
	 */
	public boolean isVersioning() throws MTextInstanceClosedException {
		// Reported as true whatever value was passed to setVersioning.
		return true;
	}

	/**
	 * @see PersistentDocument#setVersioning(boolean)
	 */
	public void setVersioning(boolean value)
		throws JobTerminatedException,
			DocumentReadOnlyException,
			DocumentClosedException,
			MTextInstanceClosedException,
            DocumentTransportedException {

        checkJobTerminated();
        checkDocumentReadOnly();
        checkDocumentClosedOrTransported();
        checkInstanceClosed();

    }

    /**
     * Model documents are never treated as temporary.
     */
    boolean isTemporaryDocument() {
		return false;
	}


}
