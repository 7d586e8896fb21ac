package de.dorrevia.mtext.format.intermediate;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.format.FOPFactoryHolder;
import de.dorrevia.mtext.format.ext.FormatterExtensionContext;
import de.dorrevia.mtext.format.ext.PrinterInfoProvider;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.format.render.metadata.Configurable;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;
import de.dorrevia.mtext.util.Version;

import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.image.PDFReaderEngine;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;

/**
 * Common base class for handling FOP's IF rendering machinery.
 * 
 */
public abstract class AbstractIFProducer {

    /**
     * the destination name that should be initially used unless a local destination is specified elsewhere.
     */
    protected final String mDestinationName;

    /**
     * User agents are created once per destination name and then reused. Settings made on one,
     * such as the document handler override, therefore carry over to later documents for the same
     * destination.
     */
    private Map<String, FOUserAgent> mUserAgentMap = new HashMap<>();

    /**
     * Factories are cached per destination name; neither map is synchronized.
     */
    private Map<String, FopFactory> mFopFactoryMap = new HashMap<>();

    /**
     * Returns the factory for this producer.
     * 
     * @return FOPFactoryHolder
     */
    protected abstract FOPFactoryHolder getFactory();

    public AbstractIFProducer(String destinationName) {
        mDestinationName = destinationName;
    }

    /**
     * Returns the FopFactory
     * 
     * @return FopFactory
     * @throws FOPException if we cannot load the FopFactory
     * @throws ConfigurationException if a configuration exception occurs
     */
    protected FopFactory getFopFactory() throws FOPException, ConfigurationException {
        // Uses the destination name given at construction.
        return getFopFactory(mDestinationName);
    }

    /**
     * Returns the FopFactory for the given destination name
     * 
     * @param destinationName the destination name
     * @return FopFactory
     * @throws FOPException if we cannot load the FopFactory
     * @throws ConfigurationException if a configuration exception occurs
     */
    protected FopFactory getFopFactory(String destinationName) throws FOPException, ConfigurationException {
        // A null result from the holder is stored but reads back as null, so the holder is asked
        // again on the next call.
        FopFactory fopFactory = mFopFactoryMap.get(destinationName);
        if (fopFactory == null) {
            fopFactory = getFactory().getFopFactory(destinationName);
            mFopFactoryMap.put(destinationName, fopFactory);
        }
        return fopFactory;
    }

    /**
     * Returns the user agent (containing information on producer, author, key words etc) for the destination name
     * specified earlier (during construction).
     * 
     * @return FOUserAgent
     * @throws FOPException if we cannot load the FOUserAgent
     * @throws ConfigurationException if a configuration exception occurs
     */
    public FOUserAgent getUserAgent() throws FOPException, ConfigurationException {
        return getUserAgent(mDestinationName);
    }

    /**
     * Returns the user agent (containing information on producer, author, key words etc) for the given destination
     * name.
     * 
     * @param destinationName the destination name
     * @return FOUserAgent
     * @throws FOPException if we cannot load the FOUserAgent
     * @throws ConfigurationException if a configuration exception occurs
     */
    public FOUserAgent getUserAgent(String destinationName) throws FOPException, ConfigurationException {
        FOUserAgent userAgent = mUserAgentMap.get(destinationName);
        if (userAgent == null) {
            userAgent = getFopFactory(destinationName).newFOUserAgent();
            // The producer string is the product version. The PDFBox version is appended only when
            // the destination reads PDFs with PDFBOX2.
            String version = Version.getVersion("M/TEXT version ", AbstractIFProducer.class);
            
            try {
                // The empty name stands for no destination, so no destination configuration is
                // looked up.
                if (!"".equals(destinationName)) {
                    Destination destination = getFactory().getDestination(destinationName);
                    PDFReaderEngine pdfEngine = destination.getPDFEgine();
                    if (pdfEngine == PDFReaderEngine.PDFBOX2) {
                        try {
                            // PDFBox may be absent from the class path. A missing class, or any
                            // failure while reading its version, leaves the producer string
                            // unchanged.
                            version = version + Version.getVersion(" with PDFBox ", Class.forName("org.apache.pdfbox.rendering.PageDrawer"));
                        } catch (ClassNotFoundException | RuntimeException | java.lang.Error e) {
                            // version stays as it is / PDFBox version can not be determined
                        }
                    }
                }
            } catch (ConfigurationException ex) {
                // version stays as it is
            }
            // Only the producer is set; creation date, author, title, subject and keywords are all
            // set to null.
            setupUserAgent(userAgent, version, null, null, null, null, null);
            mUserAgentMap.put(destinationName, userAgent);
        }
        return userAgent;
    }

    /**
     * Sets up the initial rendering machinery for producing the IF rendering of the XML-FO. After that step we can
     * start fireing XML-FO events to fill the IFDocumentHandler.
     * 
     * @param documentHandler the document handler
     * @throws FOPException if a FOP exception occurs
     * @throws ConfigurationException if a configuration exception occurs
     */
    public void setupHandler(IFDocumentHandler documentHandler) throws FOPException, ConfigurationException {
        // Defaults to unprotected fonts and the destination given at construction.
        setupHandler(documentHandler, false);
    }

    /**
     * Sets up the initial rendering machinery for producing the IF rendering of the XML-FO. After that step we can
     * start fireing XML-FO events to fill the IFDocumentHandler.
     * 
     * @param documentHandler the document handler
     * @param protectedFonts specifies if only protected fonts should be used
     * @throws FOPException if a FOP exception occurs
     * @throws ConfigurationException if a configuration exception occurs
     */
    public void setupHandler(IFDocumentHandler documentHandler, boolean protectedFonts) throws FOPException,
            ConfigurationException {
        setupHandler(documentHandler, mDestinationName, protectedFonts);
    }

    /**
     * Sets up the initial rendering machinery for producing the IF rendering of the XML-FO. After that step we can
     * start fireing XML-FO events to fill the IFDocumentHandler.
     * 
     * @param documentHandler the document handler
     * @param destinationName the destination name
     * @throws FOPException if a FOP exception occurs
     * @throws ConfigurationException if a configuration exception occurs
     */
    public void setupHandler(IFDocumentHandler documentHandler, String destinationName) throws FOPException,
            ConfigurationException {
        setupHandler(documentHandler, destinationName, false);
    }

    /**
     * Sets up the initial rendering machinery for producing the IF rendering of the XML-FO. After that step we can
     * start fireing XML-FO events to fill the IFDocumentHandler.
     * 
     * @param documentHandler the document handler
     * @param destinationName the destination name
     * @param protectedFonts specifies if only protected fonts should be used
     * @throws FOPException if a FOP exception occurs
     * @throws ConfigurationException if a configuration exception occurs
     */
    public void setupHandler(IFDocumentHandler documentHandler, String destinationName, boolean protectedFonts)
            throws FOPException, ConfigurationException {
        FOUserAgent userAgent = getUserAgent(destinationName);
        // The user agent is shared by all documents for this destination, so session images cached
        // by an earlier document are dropped before a new one is set up.
        userAgent.getFactory().getImageManager().clearSessionImagesCache();

        // Tell FOP what context we use
        documentHandler.setContext(new IFContext(userAgent));

        // Make sure the prepared document handler is used
        userAgent.setDocumentHandlerOverride(documentHandler);

        // setup fonts and keys metadata for the handler
        setupHandlerFonts(documentHandler, destinationName, protectedFonts);
        // Keys, the custom key handler and printer info are set only when there is a destination
        // name and the handler is a CommonDocumentHandler.
        setupHandlerKeysPrinterInfo(documentHandler, destinationName);

        // setup AFP resource handling
        setupHandlerAFPResources(documentHandler, destinationName);
    }

    /**
     * Sets up fonts for the handler by contacting the factory.
     * 
     * @param documentHandler the document handler
     * @param destinationName the destination name
     * @param protectedFonts specifies if only protected fonts should be used
     * @throws FOPException if a FOP exception occurs
     */
    private void setupHandlerFonts(IFDocumentHandler documentHandler, String destinationName, boolean protectedFonts)
            throws FOPException {
        getFactory().setupFonts(documentHandler, destinationName, protectedFonts);
    }

    /**
     * Sets up keys (and printer info) in the handler. We use the configuration of the destination as the basis for the
     * setup and copy relevant settings from there, also for a custom key handler.
     * 
     * @param documentHandler the document handler
     * @param destinationName the destination name
     * @throws ConfigurationException if a configuration exception occurs
     */
    private void setupHandlerKeysPrinterInfo(IFDocumentHandler documentHandler, String destinationName)
            throws ConfigurationException {
        if (destinationName.equals("")) {
            return;
        }
        if (documentHandler instanceof CommonDocumentHandler) {
            CommonDocumentHandler commonHandler = (CommonDocumentHandler) documentHandler;
            Destination destination = getFactory().getDestination(destinationName);

            KeyHandler keyMetadataHandler = commonHandler.getKeyHandler();
            if (keyMetadataHandler != null) {
                Configurable keyConfig = keyMetadataHandler.getKeysConfig();
                // Every keys element of the destination's FOP configuration is applied in turn to
                // the same key configuration.
                Configuration[] keys = destination.getFOPConfig().getChildren("keys");
                try {
                    for (Configuration key : keys) {
                        keyConfig.configure(key, destinationName);
                    }
                } catch (org.apache.avalon.framework.configuration.ConfigurationException e) {
                    // Avalon configuration errors are rethrown as the formatter's own
                    // ConfigurationException.
                    throw new ConfigurationException(e);
                }
            }

            // A custom key handler is installed only when the destination configures one;
            // otherwise the handler's current one stays in place.
            if (destination.getKeyHandlerConfiguration() != null) {
                commonHandler.setCustomKeyHandler(destination.getKeyHandler());
            }
            
            if (destination.getPrinterInfoProviderConfiguration() != null) {
                PrinterInfoProvider printerInfoProvider = destination.getPrinterInfoProvider();
                try {
                    // The provider gets a context with the resource provider before it is handed
                    // to the handler. If that fails, a ConfigurationException is thrown and the
                    // provider is not set.
                    printerInfoProvider.setContext(new FormatterExtensionContext(getFactory().getResourceProvider()));
                } catch (ExtensionException e) {
                    throw new ConfigurationException(e);
                }
                commonHandler.setPrinterInfoProvider(printerInfoProvider);
            }
        }
    }

    /**
     * Sets up AFP resources in the handler
     * 
     * @param documentHandler the document handler
     * @param destinationName the destination name
     * @throws FOPException if a FOP exception occurs
     * @throws ConfigurationException if a configuration exception occurs
     */
    private void setupHandlerAFPResources(IFDocumentHandler documentHandler, String destinationName)
            throws FOPException, ConfigurationException {
        // With no destination name there is no AFP resource configuration to read.
        if (destinationName.equals("")) {
            return;
        }
        if (!(documentHandler instanceof CommonDocumentHandler)) {
            return;
        }

        CommonDocumentHandler commonDocumentHandler = (CommonDocumentHandler) documentHandler;
        Destination destination = getFactory().getDestination(destinationName);
        Configuration resources = destination.getAFPResourcesConfiguration();
        // Without an AFP resources section, the handler keeps its existing mappers unchanged.
        if (resources == null) {
            return;
        }

        FOUserAgent userAgent = getUserAgent(destinationName);
        List<AFPResourceMapper> afpResourceMappers = getFactory().makeAFPResourceMappers(destinationName, userAgent);
        for (AFPResourceMapper resourceMapper : afpResourceMappers) {
            // Each new mapper is first given all mappings of the mapper already registered for its
            // type, and only then added to the handler.
            AFPResourceMapper oldResourceMapper = commonDocumentHandler.getAFPResourceMapper(resourceMapper.getType());
            resourceMapper.addAllMappings(oldResourceMapper);
            commonDocumentHandler.addAFPResourceMapper(resourceMapper);
        }
    }

    /**
     * Prepares a document handler which can be used to generate the IF rendering of the XML-FO.
     * 
     * @param output the output stream for binary data or null
     * @param rendererMimeType the mime type of the renderer
     * @param destinationName the destination name
     * @return IFDocumentHandler
     * @throws FOPException if a FOP exception occurs
     * @throws ConfigurationException if a configuration exception occurs
     * @throws IFException if a document handler exception occurs
     */
    protected IFDocumentHandler getDocumentHandler(OutputStream output, String rendererMimeType, String destinationName)
            throws FOPException, ConfigurationException, IFException {
        return getDocumentHandler(output, rendererMimeType, destinationName, false);
    }

    /**
     * Prepares a document handler which can be used to generate the IF rendering of the XML-FO.
     * 
     * @param output the output stream for binary data or null
     * @param rendererMimeType the mime type of the renderer
     * @param destinationName the destination name
     * @param protectedFonts specifies if only protected fonts should be used
     * @return IFDocumentHandler
     * @throws FOPException if a FOP exception occurs
     * @throws ConfigurationException if a configuration exception occurs
     * @throws IFException if a document handler exception occurs
     */
    protected IFDocumentHandler getDocumentHandler(OutputStream output, String rendererMimeType, String destinationName,
            boolean protectedFonts) throws FOPException, ConfigurationException, IFException {
        IFDocumentHandler documentHandler = createDocumentHandler(rendererMimeType, destinationName);
        // With a null output no result is set here, so the caller must set one before rendering.
        if (output != null) {
            documentHandler.setResult(new StreamResult(output));
        }
        setupHandler(documentHandler, destinationName, protectedFonts);
        return documentHandler;
    }

    /**
     * Creates a document handler which can be used to generate the IF rendering of the XML-FO.
     * 
     * @param rendererMimeType the mime type of the renderer
     * @param destinationName the destination name
     * @return IFDocumentHandler
     * @throws FOPException if a FOP exception occurs
     * @throws ConfigurationException if a configuration exception occurs
     */
    public IFDocumentHandler createDocumentHandler(String rendererMimeType, String destinationName)
            throws FOPException, ConfigurationException {
        // The handler is created but not set up; setupHandler must run before it is used, as
        // getDocumentHandler does.
        IFDocumentHandler documentHandler = getFopFactory(destinationName).getRendererFactory()
                .createDocumentHandler(getUserAgent(destinationName), rendererMimeType);
        return documentHandler;
    }

    /**
     * Creates a document handler which can be used to generate the IF rendering of the XML-FO.
     * 
     * @param rendererMimeType the mime type of the renderer
     * @return IFDocumentHandler
     * @throws FOPException if a FOP exception occurs
     * @throws ConfigurationException if a configuration exception occurs
     */
    public IFDocumentHandler createDocumentHandler(String rendererMimeType) throws FOPException, ConfigurationException {
        IFDocumentHandler documentHandler = getFopFactory().getRendererFactory()
                .createDocumentHandler(getUserAgent(), rendererMimeType);
        return documentHandler;
    }

    /**
     * Prepares a document handler which can be used to generate the IF rendering of the XML-FO.
     * 
     * @param output the output stream for binary data or null
     * @return IFDocumentHandler
     * @throws FOPException if a FOP exception occurs
     * @throws ConfigurationException if a configuration exception occurs
     * @throws IFException if a document handler exception occurs
     */
    public IFDocumentHandler getDocumentHandler(OutputStream output) throws FOPException, ConfigurationException,
            IFException {
        return getDocumentHandler(output, false);
    }

    /**
     * Prepares a document handler which can be used to generate the IF rendering of the XML-FO.
     * 
     * @param output the output stream for binary data or null
     * @param protectedFonts specifies if only protected fonts should be used
     * @return IFDocumentHandler
     * @throws FOPException if a FOP exception occurs
     * @throws ConfigurationException if a configuration exception occurs
     * @throws IFException if a document handler exception occurs
     */
    public IFDocumentHandler getDocumentHandler(OutputStream output, boolean protectedFonts) throws FOPException,
            ConfigurationException, IFException {
        // With no destination name the default output MIME type is used; otherwise the
        // destination's renderer type is used.
        String rendererMimeType = mDestinationName.equals("") ? DestinationConfiguration.getDefaultOutputMime()
                : getFactory().getDestination(mDestinationName).getRendererMimeType();
        return getDocumentHandler(output, rendererMimeType, mDestinationName, protectedFonts);
    }

    /**
     * Sets up an user agent with information about the specific "document".
     * 
     * @param userAgent the user agent
     * @param producer the producer
     * @param creationDate the creation date
     * @param author the author
     * @param title the title
     * @param subject the subject
     * @param keywords the key words
     */
    private void setupUserAgent(FOUserAgent userAgent, String producer, Date creationDate, String author, String title,
            String subject, String keywords) {
        userAgent.setProducer(producer);
        userAgent.setCreationDate(creationDate);
        userAgent.setAuthor(author);
        userAgent.setTitle(title);
        userAgent.setSubject(subject);
        userAgent.setKeywords(keywords);
    }
}
