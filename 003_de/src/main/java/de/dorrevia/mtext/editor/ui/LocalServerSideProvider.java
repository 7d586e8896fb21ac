/*
 * Runs print, print-list retrieval and export with the formatter in this process, reading
 * configuration and documents through the resource provider a subclass supplies. The formatter
 * configuration and factory are built on first use and cached in fields until
 * resetFormatterConfiguration clears them. The methods that take a document name open it through
 * the abstract openDocument and pass its content and user-defined properties to the methods that
 * take content. Those methods create a new formatter from the shared factory on each call. Export
 * either formats straight into the target stream or, when a font-metrics destination is given,
 * formats into a buffer and renders that with an IF renderer, collecting errors from both stages
 * in one list.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.model.AutoexecProcedureTargetType;
import de.dorrevia.mtext.docstore.model.AutoexecProceduresLoader;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.editor.view.HyphenationMarkHyphenationEngine;
import de.dorrevia.mtext.format.DocumentHandlerEventListener;
import de.dorrevia.mtext.format.DocumentHandlerProcessingException;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.FormatterException;
import de.dorrevia.mtext.format.MTextFormatter;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.intermediate.MTextIFRenderer;
import de.dorrevia.mtext.format.intermediate.MTextIFRendererFactory;
import de.dorrevia.mtext.format.statics.ImagePreloaderStaticSection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.runtime.EditHash;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.RuntimeExecutor;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.events.Event;
import org.apache.fop.events.EventBroadcaster;
import org.apache.fop.render.intermediate.IFException;
import org.xml.sax.SAXException;

/**
 * Baseclass for server side providers that use the local M/Text formatter.
 */
public abstract class LocalServerSideProvider extends AbstractServerSideProvider implements IServerSideProvider, AutoexecProceduresLoader.IAvailableProjectProvider {
    /**
     * Value returned by getMaxDocumentNameLength.
     */
    private static int MAX_DOCUMENT_NAME_LENGHT_IN_DOCSTORE_DB = 64;

    /**
     * The hyphenation engine is created in getConfiguredFormatterFactory only while this is still
     * null, so an engine assigned before the first factory build is used instead.
     */
    protected HyphenationEngine mHyphenationEngine;
    /**
     * Lazily loaded formatter configuration; null means it is loaded on the next call, and
     * resetFormatterConfiguration sets it back to null.
     */
    private FormatterConfiguration mFormatterConfiguration;
    private AutoexecProceduresLoader mAutoexecProceduresLoader;
    /**
     * Factory cached by getConfiguredFormatterFactory and shared by every formatter this provider
     * creates; cleared by resetFormatterConfiguration.
     */
    private MTextFormatterFactory mFormatterFactory;

    /**
     * When an export target format starts with this prefix, the rest is used as the destination
     * name; otherwise "export-" is put in front of the format.
     */
    public static String EXACT_DESTINATION_PREFIX = "destination:";

    /**
     * Loads the configuration once through the resource provider. On a ConfigurationException it
     * logs a warning and caches a default-constructed configuration, so the load is not tried
     * again until resetFormatterConfiguration is called.
     */
    FormatterConfiguration getFormatterConfiguration() {
        if (this.mFormatterConfiguration == null) {
            try {
                ResourceProviderFormatterConfigurationProvider formatterConfigurationProvider = new ResourceProviderFormatterConfigurationProvider(getResourceProvider());
                formatterConfigurationProvider.setSuppressServerInfoWarnings(true);
                formatterConfigurationProvider.setRequireExtensionClasses(false);
                this.mFormatterConfiguration = formatterConfigurationProvider.getFormatterConfiguration();
            } catch (ConfigurationException e) {
                Debug.warnException("Unable to load formatter configuration.", e);
                // The fallback is stored in the field, so later calls return it without another
                // attempt to load.
                this.mFormatterConfiguration = new FormatterConfiguration();
            }
        }
        return this.mFormatterConfiguration;
    }

    /**
     * Builds the factory on the first call from this provider's resources, the UI's barcode engine
     * and encoding, the hyphenation engine and getFormatterConfiguration, then returns the cached
     * instance. UI.getInstance() must be available at the time of the first call.
     */
    protected MTextFormatterFactory getConfiguredFormatterFactory() throws FormatterException, ConfigurationException, OperationFailedException {
        if (this.mFormatterFactory == null) {
            UI ui = UI.getInstance();
            if (this.mHyphenationEngine == null) {
                // The spell-dictionary hyphenation engine is wrapped in a
                // HyphenationMarkHyphenationEngine before the factory receives it.
                this.mHyphenationEngine = new HyphenationMarkHyphenationEngine(
                        new MSpellHyphenationEngine(ui.getSpellDictionaryProvider(), ui.getResourceProvider(), ui.getSpellConfiguration()));
            }
            this.mFormatterFactory = new MTextFormatterFactory(getResourceProvider(),
                    new SwingBarcodeResolver(ui.getBarcodeEngine()), this.mHyphenationEngine, getFormatterConfiguration(),
                    ui.getConfiguration().getEncoding());
        }
        // The provider is registered with the image preloader's static hook on every call,
        // including calls that return the cached factory.
        ImagePreloaderStaticSection.setFormatterFactoryProvider(this.mFactoryProvider);
        return this.mFormatterFactory;
    }

    /**
     * Supplies the configured formatter factory to the image preloader static section.
     */
    private final ImagePreloaderStaticSection.FormatterFactoryProvider mFactoryProvider = new ImagePreloaderStaticSection.FormatterFactoryProvider() {
        @Override
        public MTextFormatterFactory getFormatterFactory() {
            // Each checked failure of getConfiguredFormatterFactory is rethrown as an
            // IllegalStateException that keeps the original exception as its cause.
            try {
                return getConfiguredFormatterFactory();
            } catch (FormatterException e) {
                throw new IllegalStateException(e);
            } catch (ConfigurationException e) {
                throw new IllegalStateException(e);
            } catch (OperationFailedException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    /**
     * Drops only the configuration and the factory, so the next getConfiguredFormatterFactory call
     * reloads the configuration and builds a new factory; the hyphenation engine and the autoexec
     * loader are kept.
     */
    public void resetFormatterConfiguration() {
        this.mFormatterConfiguration = null;
        this.mFormatterFactory = null;
    }

    /**
     * Source of the formatter configuration, the formatter factory, the IF renderer factory and
     * the autoexec loader.
     */
    protected abstract IResourceProvider getResourceProvider();

    @Override
    public int getMaxDocumentNameLength() {
        return MAX_DOCUMENT_NAME_LENGHT_IN_DOCSTORE_DB;
    }

    @Override
    public boolean isValidDocumentName(FolderName folder, String documentName) {
        // Names whose first character has code 35 are rejected; an empty name skips this check and
        // is judged only by isDocNameMTextFriendly. The folder is not used.
        if ((documentName.length() > 0) && (documentName.charAt(0) == 35)) {
            return false;
        }

        return (DocumentName.isDocNameMTextFriendly(documentName));
    }

    @Override
    public DocumentName makeDocumentName(FolderName folder, String documentName, boolean shouldExist) {
        // Both folder and shouldExist are ignored for validation; the name is wrapped without
        // being checked.
        return new DocumentName(folder, documentName);
    }


    /**
     * Format a document for the given printer destination.
     *
     * @param printerName
     * @param additionalDestinationsNames
     * @param document
     * @param documentName
     * @param printParams
     * @param documentMetadata
     * @param documentContent
     * @param debugger
     * @throws OperationFailedException
     */
    @Override
    public void printDocumentContent(String printerName, String[] additionalDestinationsNames, Document document, DocumentName documentName, MultiProperties printParams, DocumentMetadata documentMetadata, SourceContent documentContent, IInternalDebugger debugger) throws OperationFailedException {
        //do the formatting
        try {
            MTextFormatterFactory factory = getConfiguredFormatterFactory();
            // The formatter is bound to printerName as its destination and receives a new
            // user-information provider from getDocumentUserInformation.
            MTextFormatter formatter = factory.newFormatter(getDocumentUserInformation(), printerName, debugger);
            formatter.setAdditionalDestinationsNames(additionalDestinationsNames);
            // The print parameters go under *90 into a copy of the document's own properties, so
            // neither the document nor the print parameters are changed.
            MultiProperties userDefinedProperties = (MultiProperties) documentMetadata.getUserDefinedProperties().clone();
            if (printParams != null) {
                userDefinedProperties.put("*90", printParams);
            }
            // Errors the formatter reports are collected in this list; they do not cause an
            // exception here.
            ArrayList<MTextFormatException> errors = new ArrayList<MTextFormatException>();
            formatter.format(documentContent, new DocumentMetadata(documentName, userDefinedProperties), errors);
            //todo: react on errors
        } catch (ConfigurationException e) {
            // Each checked failure from configuration, I/O or formatting is wrapped in
            // OperationFailedException.
            throw new OperationFailedException(e);
        } catch (IOException e) {
            throw new OperationFailedException(e);
        } catch (FormatterException e) {
            throw new OperationFailedException(e);
        }
    }

    /**
     * Retrieve the print.lst data for the given document formatted for the given destination.
     *
     * @param documentName
     * @param mfdDestinationName
     * @param additionalDestinationsNames
     * @param userDefinedProperties
     * @param documentContent
     * @param printParams
     * @param debugger
     * @return
     * @throws OperationFailedException
     */
    @Override
    public RetrievePrintLstResult retrievePrintLst(DocumentName documentName, String mfdDestinationName, String[] additionalDestinationsNames, MultiProperties userDefinedProperties, SourceContent documentContent, MultiProperties printParams, IInternalDebugger debugger) throws OperationFailedException {
        //do the formatting
        try {
            MTextFormatterFactory factory = getConfiguredFormatterFactory();

            // A null destination name falls back to "preview".
            MTextFormatter formatter = factory.newFormatter(getDocumentUserInformation(), (mfdDestinationName != null) ? mfdDestinationName : "preview", debugger);
            formatter.setAdditionalDestinationsNames(additionalDestinationsNames);
            //Now write the output into a byte array
            ByteArrayInputOutputStream outputModel = new ByteArrayInputOutputStream();

            // The *90 entry is put directly into the caller's userDefinedProperties without a
            // copy, so that map still contains it after the call and any earlier *90 value is
            // replaced.
            if (printParams != null) {
                userDefinedProperties.put("*90", printParams);
            }

            ArrayList<MTextFormatException> errors = new ArrayList<MTextFormatException>();
            // Formatted output goes into an in-memory stream, not to a device.
            formatter.format(documentContent, new DocumentMetadata(documentName, userDefinedProperties), outputModel, errors);
            // Formatting errors are returned with the output in the result, not thrown; the stream
            // is closed only after its content has been given to the result.
            RetrievePrintLstResult result = new RetrievePrintLstResult(outputModel.toInputStream(), errors);
            outputModel.close();

            return result;
        } catch (ConfigurationException e) {
            throw new OperationFailedException(e);
        } catch (IOException e) {
            throw new OperationFailedException(e);
        } catch (FormatterException e) {
            throw new OperationFailedException(e);
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void exportDocumentContent(DocumentName documentName, MultiProperties printParams, DocumentMetadata documentMetadata, SourceContent documentContent, String targetFormat, OutputStream target, PageRange pageRange, Destination testDocumentFontMetricsDestination) throws OperationFailedException {
        try {
            //do the formatting
            MTextFormatterFactory factory = getConfiguredFormatterFactory();
            // Both the formatting stage and the rendering listener add to this one list.
            List<Exception> errors = new ArrayList<Exception>();

            // For example, "destination:abc" selects the destination "abc", while "pdf" becomes
            // "export-pdf".
            if (targetFormat.startsWith(EXACT_DESTINATION_PREFIX)) {
                targetFormat = targetFormat.substring(EXACT_DESTINATION_PREFIX.length());
            } else {
                targetFormat = "export-" + targetFormat;
            }
            // Two-stage path: format with the font-metrics destination into a buffer, then render
            // the buffer in targetFormat into target.
            if (testDocumentFontMetricsDestination != null) {
                // This formatter uses the font-metrics destination, not targetFormat, and it is
                // given no debugger.
                MTextFormatter formatter = factory.newFormatter(getDocumentUserInformation(), testDocumentFontMetricsDestination.getName(), null);
                formatter.setPageRange(pageRange);
                ByteArrayInputOutputStream tempOutputStream = new ByteArrayInputOutputStream();
                formatter.format(documentContent, documentMetadata, tempOutputStream, formatter.getDestination().getRendererMimeType(), errors);
                // Formatting errors stop the export before anything is rendered into target.
                if (errors.size() > 0) {
                    throw new DocumentExportException("Formatting errors encountered while trying to export " + documentName, formatLocalizedMessage("DOCUMENT_FORMATTING_FAILED", documentName), errors);
                }
                // A DocumentHandlerProcessingException raised while an event is processed is added
                // to errors, not allowed to leave the renderer's event dispatch, and all such
                // errors are reported together after rendering.
                DocumentHandlerEventListener errorListener = new DocumentHandlerEventListener() {
                    @Override
                    public void processEvent(Event event) {
                        try {
                            super.processEvent(event);
                        } catch (DocumentHandlerProcessingException e) {
                            errors.add(e);
                        }
                    }
                };
                // Starts as null so the finally block removes the listener only if it was
                // registered.
                EventBroadcaster eventBroadcaster = null;
                try {
                    // The renderer is chosen by targetFormat after the prefix handling above.
                    MTextIFRenderer renderer = getIFRendererFactory().newRenderer(targetFormat);
                    FOUserAgent userAgent = renderer.getUserAgent();
                    eventBroadcaster = userAgent.getEventBroadcaster();
                    eventBroadcaster.addEventListener(errorListener);
                    renderer.render(new ByteArrayInputStream(tempOutputStream.toByteArray()), target);
                } catch (TransformerException e) {
                    throw new OperationFailedException(e);
                } catch (IFException e) {
                    throw new OperationFailedException(e);
                } catch (SAXException e) {
                    throw new OperationFailedException(e);
                } finally {
                    // The listener is removed even if rendering fails, so the user agent's
                    // broadcaster does not keep a reference to it.
                    if (eventBroadcaster != null) {
                        eventBroadcaster.removeEventListener(errorListener);
                    }
                }
                // Rendering errors are checked only after rendering ends, so target may already
                // hold partial output when this exception is thrown.
                if (errors.size() > 0) {
                    throw new DocumentExportException("Rendering errors encountered while trying to export " + documentName, formatLocalizedMessage("DOCUMENT_FORMATTING_FAILED", documentName), errors);
                }
            } else {
                // Direct path: the formatter uses targetFormat as its destination and writes
                // straight into target.
                MTextFormatter formatter = factory.newFormatter(getDocumentUserInformation(), targetFormat, null);
                formatter.setPageRange(pageRange);
                formatter.format(documentContent, documentMetadata, target, formatter.getDestination().getRendererMimeType(), errors);
                if (errors.size() > 0) {
                    // The error messages are appended one per line and logged before the exception
                    // is thrown.
                    StringBuilder message = new StringBuilder("Formatting errors encountered while trying to export " + documentName);
                    for (Exception e : errors) {
                        message.append("\n");
                        message.append(e.getMessage());
                    }
                    Debug.message(message.toString(), 3);
                    throw new DocumentExportException("Formatting errors encountered while trying to export " + documentName, formatLocalizedMessage("DOCUMENT_FORMATTING_FAILED", documentName), errors);
                }
            }
        } catch (ConfigurationException e) {
            throw new OperationFailedException(e);
        } catch (IOException e) {
            throw new OperationFailedException(e);
        } catch (FormatterException e) {
            throw new OperationFailedException(e);
        }
    }

    /**
     * Builds a new renderer factory on each call from the UI's formatter configuration, not the
     * one cached in this class, and adds the UI font aliases and this provider's resources.
     */
    private MTextIFRendererFactory getIFRendererFactory() throws ConfigurationException {
        MTextIFRendererFactory rendererFactory = new MTextIFRendererFactory(UI.getInstance().getFormatterConfiguration(null), null);
        rendererFactory.setFontAliasesOverride(UI.getInstance().getFontNameAliases());
        rendererFactory.setResourceProvider(getResourceProvider());

        return rendererFactory;
    }


    /**
     * Execute a program with the given edit hash as input.
     *
     * @param programName the program name to be executed
     * @param parameters  the program's parameters
     * @param editHash    the edit hash that holds the current state as input data
     * @return the edit hash with the program's return code set
     * @throws OperationFailedException
     */
    @Override
    public EditHash executeServerSidePgm(String programName, String parameters, EditHash editHash) throws OperationFailedException {
        try {
            // The edit hash object that was passed in is given the return code and returned.
            int rc = RuntimeExecutor.executePgm(editHash, programName, parameters);
            editHash.setReturnCode(rc);
            return editHash;
        } catch (IOException e) {
            // I/O failures and interruption both lead to the same localized
            // OperationFailedException, which keeps the cause.
            throw new OperationFailedException("Program execution failed with unexpected error.", formatLocalizedMessage("ERROR_REMOTE_PGM_EXECUTION_FAILED"), e);
        } catch (InterruptedException e) {
            throw new OperationFailedException("Program execution failed with unexpected error.", formatLocalizedMessage("ERROR_REMOTE_PGM_EXECUTION_FAILED"), e);
        }
    }

    /**
     * Every name-based operation in this class calls this with forOutput set to true.
     */
    @Override
    public abstract EditorActionOpenData openDocument(DocumentName documentName, String password, boolean forOutput) throws DocumentStorageException;


    /**
     * Print the document using the given printer.
     *
     * @param printerName                 name of the printer to print to
     * @param additionalDestinationsNames additional destinations for printing
     * @param password                    password used to open the document
     * @param printParams                 property values to be used with the *90 marker
     * @param documentName                name of the document to be printed
     * @param debugger
     * @throws OperationFailedException
     */
    @Override
    public void printDocument(String printerName, String[] additionalDestinationsNames, String password, MultiProperties printParams, DocumentName documentName, IInternalDebugger debugger) throws OperationFailedException {
        EditorActionOpenData content = openDocument(documentName, password, true);
        // There is no Document object on this path, so null is passed; the metadata is built from
        // the opened document's properties.
        printDocumentContent(printerName, additionalDestinationsNames, null, documentName, printParams, new DocumentMetadata(documentName, content.getUserDefinedProperties()), content.getContent(), debugger);
    }


    @Override
    public RetrievePrintLstResult retrievePrintLst(DocumentName documentName, String mfdDestinationName, String[] additionalDestinationsNames, MultiProperties printParameters, String password, IInternalDebugger debugger) throws OperationFailedException {
        // Delegates with a null version.
        return retrievePrintLst(documentName, null, mfdDestinationName, additionalDestinationsNames, printParameters, password, debugger);
    }

    @Override
    public RetrievePrintLstResult retrievePrintLst(DocumentName documentName, DocumentVersion version, String mfdDestinationName, String[] additionalDestinationsNames, MultiProperties printParameters, String password, IInternalDebugger debugger) throws OperationFailedException {
        // The document is opened by name and password, and its own property map is passed on; that
        // map then receives any *90 print parameters.
        EditorActionOpenData content = openDocument(documentName, password, true);
        return retrievePrintLst(documentName, mfdDestinationName, additionalDestinationsNames, content.getUserDefinedProperties(), content.getContent(), printParameters, debugger);
    }

    /**
     * Export the document to the target stream using the given format.
     *
     * @param documentName name of the document to be exported
     * @param printParams  property values to be used with the *90 marker
     * @param password     password used to open the document
     * @param targetFormat
     * @param target       stream receiving the exported data
     * @param pageRange
     * @throws OperationFailedException
     */
    @Override
    public void exportDocument(DocumentName documentName, MultiProperties printParams, String password, String targetFormat, OutputStream target, PageRange pageRange) throws OperationFailedException {
        EditorActionOpenData content = openDocument(documentName, password, true);
        // No font-metrics destination is passed, so the export takes the direct formatting path.
        exportDocumentContent(documentName, printParams, new DocumentMetadata(documentName, content.getUserDefinedProperties()), content.getContent(), targetFormat, target, pageRange, null);
    }

    @Override
    public IDocumentResource[] getAutoexecProcedures(FolderName folder, String procedureName, AutoexecProcedureTargetType targetType) throws OperationFailedException {
        // The work is done by the loader, which is created on the first call.
        IDocumentResource[] result = getAutoexecProceduresLoader().getAutoexecProcedures(folder, procedureName, targetType);
        return result;
    }

    private AutoexecProceduresLoader getAutoexecProceduresLoader() {
        if (this.mAutoexecProceduresLoader == null) {
            // The loader is created once and given this provider as its source of available
            // projects.
            this.mAutoexecProceduresLoader = new AutoexecProceduresLoader(getResourceProvider(), this);
        }
        return this.mAutoexecProceduresLoader;
    }

    @Override
    public EditorActionOpenData performDatamapping(String projectName, DocumentName documentName, Collection<? extends KeyValueInformation> datasources, Collection<? extends KeyValueInformation> parameters, DocumentDataBinding binding) throws MTextRuntimeException, MTextException, IOException, OperationFailedException {
        // Data mapping is not available here, so every call fails with a wrapped
        // KernelNotAvailableException.
        throw new OperationFailedException(new KernelNotAvailableException());
    }


    /**
     * Returns a new DummyUserInformationProvider on each call, so each formatter gets its own
     * instance; subclasses can override this method.
     */
    protected DocumentUserInformationProvider getDocumentUserInformation() {
        return new DummyUserInformationProvider();
    }
}
