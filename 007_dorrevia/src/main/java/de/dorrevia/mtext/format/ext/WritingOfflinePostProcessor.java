package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.docstore.model.DocumentContentType;
import de.dorrevia.mtext.docstore.model.PrintedDocumentContent;
import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.util.calendar.CalendarInstance;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.streamio.StreamWriteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Element;

/**
 * A post processor that actually records the generated output to the document
 * store. This class is initialized with the target coordinates of the print
 * within the document store. After the formatting and post processing is
 * finished, the generated data is handed over to the given document database provider
 * by invocation of {@link #store(IDocumentDatabaseProvider)} from within the
 * {@link #postProcess()} method.
 * <p/>
 * The generated data is collected in an internal byte array and written to the
 * document store together with the formatter extension context.
 *
 */
public class WritingOfflinePostProcessor extends OfflinePostProcessor {

    /**
     * Set only by setContext. store dereferences it, so setContext must run before postProcess.
     */
    private FormatterExtensionContext mFormatterContext;
    /**
     * Null until prepareOutputStream is called. Each call replaces it, so only the bytes written
     * to the most recently returned stream are stored.
     */
    private ByteArrayOutputStream mPrintedDataStream;
    private final String mDestination;
    private final String mDocumentName;
    private final String mDescription;

    /**
     * Create a Writing offline post processor to store the generated document
     * to the document store for further processing.
     *
     * @param databaseProvider The document store provider to use for storing the offline document.
     * @param guid             The GUID to use within the document store.
     * @param destination      The destination of the document.
     * @param docName         The related document name.
     * @param description      The description of the document to use.
     */
    public WritingOfflinePostProcessor(
            IDocumentDatabaseProvider databaseProvider,
            String guid,
            String destination,
            String docName,
            String description) {
        super(databaseProvider, guid);
        mDestination = destination;
        mDocumentName = docName;
        mDescription = description;
    }

    /** {@inheritDoc} */
    @Override
    public void postProcess() throws ExtensionException {
        try {
            // Requires prepareOutputStream to have run first. Closing a ByteArrayOutputStream
            // keeps its bytes, so store can still read them with toByteArray.
            mPrintedDataStream.close();
        } catch (IOException e) {
            throw new ExtensionException(e);
        }
        try {
            // Both checked storage exceptions are wrapped, so callers of the extension interface
            // see only ExtensionException.
            store(getDatabaseProvider());
        } catch (SeriousStorageException e) {
            throw new ExtensionException(e);
        } catch (NotAllowedException e) {
            throw new ExtensionException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public OutputStream prepareOutputStream() throws ExtensionException {
        mPrintedDataStream = new ByteArrayOutputStream();
        return mPrintedDataStream;
    }

    /** {@inheritDoc} */
    @Override
    public void configure(Element configuration) {
    }

    /** {@inheritDoc} */
    @Override
    public void setContext(ExtensionContext context) {
        // Any other context type is rejected here rather than causing a failure later in store.
        if (context instanceof FormatterExtensionContext) {
            mFormatterContext = (FormatterExtensionContext) context;
        } else {
            throw new IllegalArgumentException("Parameter 'context' is not of type FormatterExtensionContext");
        }
    }

    /**
     * Store this post processors generated data and formatter extension context in the given
     * document store. The data is retrieved through {@link #prepareOutputStream()}.
     * The formatter extension context and the generated print job
     * is serialized to the document store.
     *
     * @param databaseProvider The provider for the used document store.
     * @throws de.dorrevia.mtext.docstore.storage.SeriousStorageException
     *          In case of a serious serialization exception, e.g.
     *          a database problem.
     * @throws NotAllowedException If the document store does not allow writing the document.
     */

    protected void store(IDocumentDatabaseProvider databaseProvider) throws SeriousStorageException, NotAllowedException {
        // The print and the serialized context share destination, name and description and differ
        // only in content type.
        PrintedDocumentContent aPrintedDocumentContent =
                new PrintedDocumentContent(mDestination, mDocumentName, mDescription, DocumentContentType.PRINTEDDOC, mPrintedDataStream.toByteArray());

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Exception error = null;
        // error is set only by the two catch clauses, so unchecked exceptions from writeToStream
        // pass through unwrapped. Checked ones are logged and rethrown as SeriousStorageException
        // before anything reaches the document store.
        try {
            mFormatterContext.writeToStream(output);
        } catch(IOException e) {
            error = e;
        } catch(StreamWriteException e) {
            error = e;
        } finally {
            if(error != null) {
                Debug.reportException("Error serializing formatter context data.", error);
                throw new SeriousStorageException(error);
            }
        }

        PrintedDocumentContent aExtensionContextContent =
                new PrintedDocumentContent(mDestination, mDocumentName, mDescription, DocumentContentType.FORMATTEREXTCONTEXT, output.toByteArray());
        // The borrowed instance is always returned, even when writeOfflinePrint throws.
        DocumentDatabase database = databaseProvider.borrowDatabaseInstance();
        try {
            database.writeOfflinePrint(aPrintedDocumentContent, aExtensionContextContent, getGUID(), CalendarInstance.getCalendar().getTime());
        } finally {
            databaseProvider.returnDatabaseInstance(database);
        }
    }
}
