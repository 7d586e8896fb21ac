/*
 * Provides the text-document kind of DocumentImpl for temporary documents, opened either by folder
 * and name within a job or from a transportable form. Both constructors pass the same trailing
 * true flag to the DocumentImpl constructor. createDocumentInformation supplies text-specific
 * information objects, and isTemporaryDocument is overridden to return true. Closing and producing
 * a transportable form are handed to the inherited implementation.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.TemporaryTextDocument;
import de.dorrevia.mtext.api.TextDocument;
import de.dorrevia.mtext.api.TransientDocument;
import de.dorrevia.mtext.api.TransportableDocumentFormat;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;

/**
 * Represents a text document that is transient.
 */
public class TemporaryTextDocumentImpl extends DocumentImpl implements
        TransientDocument, TextDocument, TemporaryTextDocument {

    /**
     * Opens the named document of the given job as a temporary document.
     */
    TemporaryTextDocumentImpl(JobImpl job, String folderName, String name,
                              Configuration documentDataBinding,
                              DocumentAccessMode accessMode) {
        // Package-private, so only code in this package can open a temporary document by folder
        // and name.
        super(job, folderName, name, documentDataBinding, accessMode, true);
    }

    /**
     * Opens a transportable document as a temporary document
     */
    public TemporaryTextDocumentImpl(JobImpl job,
                                     TransportableDocumentFormat transportable) {
        super(job, transportable, true);
    }

    @Override
    protected DocumentInformationImpl createDocumentInformation(
            MTextImpl mtext, FolderImpl folder, TaskResultDocHeader data, PrintoutInfo[] printout, DocumentImpl document, DocumentInformationImpl defaults) {
        // Builds the text-specific information type, passing every argument through unchanged.
        return new TextDocumentInformationImpl(mtext, folder, data, printout, document, defaults);
    }

    public void close() {
        // Closing only runs the shared close logic inherited from DocumentImpl.
        commonClose();
    }

    public TransportableDocumentFormat getTransportableFormat(Configuration documentDataBinding) throws MTextInstanceClosedException,
                                                                                                        DocumentClosedException, JobTerminatedException,
                                                                                                        DocumentTransportedException {
        // Adds nothing to the inherited conversion; the override only declares the exceptions a
        // temporary text document may throw.
        return super.getTransportableFormat(documentDataBinding);
    }

    @Override
    boolean isTemporaryDocument() {
        return true;
    }
}
