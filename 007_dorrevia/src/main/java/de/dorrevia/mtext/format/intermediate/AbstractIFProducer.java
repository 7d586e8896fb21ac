/*
 * Builds and configures FOP intermediate-format document handlers for a named output destination.
 * FopFactory and FOUserAgent instances are fetched from the subclass's FOPFactoryHolder once per
 * destination name and cached in two maps, so later calls with the same name reuse them. A handler
 * is created through the factory's renderer factory, optionally bound to an output stream, and
 * then set up in a fixed order: user agent context, fonts, key metadata and printer info, then AFP
 * resource mappers. The empty destination name skips every destination lookup in this class and
 * selects the default output MIME type.
 */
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

public abstract class AbstractIFProducer {
    /**
     * Destination used by the overloads that take no destination name; it may be the empty string.
     */
    protected final String mDestinationName;
    /**
     * Per-destination caches keyed by destination name; entries are added on first use and never
     * removed, so later requests for that name get the same instance.
     */
    private Map<String, FOUserAgent> mUserAgentMap = new HashMap<String, FOUserAgent>();
    private Map<String, FopFactory> mFopFactoryMap = new HashMap<String, FopFactory>();

    /**
     * Source of factories, destinations, fonts and AFP mappers; every lookup in this class goes
     * through the holder the subclass returns here.
     */
    protected abstract FOPFactoryHolder getFactory();

    public AbstractIFProducer(String destinationName) {
        mDestinationName = destinationName;
    }

    protected FopFactory getFopFactory() throws FOPException, ConfigurationException {
        return getFopFactory(mDestinationName);
    }

    protected FopFactory getFopFactory(String destinationName) throws FOPException, ConfigurationException {
        // The holder is asked only on a cache miss, and its result is stored under the name, so it
        // is asked at most once per name unless it returns null.
        FopFactory fopFactory = mFopFactoryMap.get(destinationName);
        if (fopFactory == null) {
            fopFactory = getFactory().getFopFactory(destinationName);
            mFopFactoryMap.put(destinationName, fopFactory);
        }
        return fopFactory;
    }

    public FOUserAgent getUserAgent() throws FOPException, ConfigurationException {
        return getUserAgent(mDestinationName);
    }

    /**
     * Creates the user agent from the destination's cached FopFactory on first request, stamps its
     * producer string and caches it; later calls return the same agent, including any state that
     * earlier handler setups left on it.
     */
    public FOUserAgent getUserAgent(String destinationName) throws FOPException, ConfigurationException {
        FOUserAgent userAgent = mUserAgentMap.get(destinationName);
        if (userAgent == null) {
            userAgent = getFopFactory(destinationName).newFOUserAgent();
            // The producer string starts with the product version; for a destination whose PDF
            // reader engine is PDFBOX2 the text " with PDFBox " and the PDFBox version are
            // appended.
            String version = Version.getVersion("M/TEXT version ", AbstractIFProducer.class);
            try {
                // Only a non-empty name is resolved to a destination; a name that fails with a
                // ConfigurationException still gets a user agent with the base producer string.
                if (!"".equals(destinationName)) {
                    Destination destination = getFactory().getDestination(destinationName);
                    final PDFReaderEngine pdfEngine =destination.getPDFEgine();
                    if( pdfEngine == PDFReaderEngine.PDFBOX2){
                        try {
                            // PDFBox is located reflectively through one of its classes; if that
                            // class cannot be loaded or the version lookup fails, the producer
                            // string keeps no PDFBox part.
                            version += Version.getVersion(" with PDFBox ", Class.forName("org.apache.pdfbox.rendering.PageDrawer")); 
                        } catch (ClassNotFoundException | RuntimeException | Error e) {
                           // no pdfbox 2?
                        }
                    }
                }
            } catch (ConfigurationException e) {
            }
            
            // Only the producer is set; creation date, author, title, subject and keywords are
            // passed as null.
            setupUserAgent(userAgent, version, null, null, null, null, null);
            mUserAgentMap.put(destinationName, userAgent);
        }
        return userAgent;
    }

    public void setupHandler(IFDocumentHandler documentHandler) throws FOPException, ConfigurationException {
        setupHandler(documentHandler, false);
    }

    public void setupHandler(IFDocumentHandler documentHandler, boolean protectedFonts) throws FOPException, ConfigurationException {
        setupHandler(documentHandler, mDestinationName, protectedFonts);
    }
    
    /**
     * Sets up a IFDocumentHandler for the given output
     *
     * @param documentHandler
     *          IFDocumentHandler to setup
     * @param destinationName
     *          Name of the destination configuration
     * @throws org.apache.fop.apps.FOPException
     *           if something goes wrong
     */
    public void setupHandler(IFDocumentHandler documentHandler, String destinationName) throws FOPException, ConfigurationException {
        setupHandler(documentHandler, destinationName, false);
    }
    
    /**
     * Sets up a IFDocumentHandler for the given output
     *
     * @param documentHandler
     *          IFDocumentHandler to setup
     * @param destinationName
     *          Name of the destination configuration
     * @param protectedFonts
     *          true when protected fonts are handled
     * @throws org.apache.fop.apps.FOPException
     *           if something goes wrong
     * @throws ConfigurationException
     *           if something goes wrong
     */
    public void setupHandler(IFDocumentHandler documentHandler, String destinationName, boolean protectedFonts) throws FOPException, ConfigurationException {
        // Reuses the cached user agent, so every handler set up for the same destination shares
        // one agent and one FopFactory.
        FOUserAgent userAgent = getUserAgent(destinationName);
        // Clears the session image cache of the shared factory's image manager before the new
        // handler is used, so images cached during an earlier handler's session are not carried
        // over.
        userAgent.getFactory().getImageManager().clearSessionImagesCache();
        documentHandler.setContext(new IFContext(userAgent));
        
        // Registers this handler on the shared agent as the one to render with; a later setup for
        // the same destination replaces it.
        userAgent.setDocumentHandlerOverride(documentHandler);
        
        // Fonts are set up first; the key and AFP steps that follow act only when a destination
        // name is given and the handler unwraps to a CommonDocumentHandler.
        setupHandlerFonts(documentHandler, destinationName, protectedFonts);
        setupHandlerKeysPrinterInfo(documentHandler, destinationName);
        setupHandlerAFPResources(documentHandler, destinationName);
    }

    private void setupHandlerFonts(IFDocumentHandler documentHandler, String destinationName, boolean protectedFonts) throws FOPException {
        getFactory().setupFonts(documentHandler, destinationName, protectedFonts);
    }

    private void setupHandlerKeysPrinterInfo(IFDocumentHandler documentHandler, String destinationName) throws ConfigurationException {
        if (destinationName.equals("")) {
            return; // no destination name, no keys
        }

        // Unwrapping lets a CommonDocumentHandler behind a wrapping handler still be configured;
        // other handler types get no keys or printer info.
        documentHandler = CommonDocumentHandler.unwrap(documentHandler);
        if (documentHandler instanceof CommonDocumentHandler) {
            CommonDocumentHandler commonHandler = (CommonDocumentHandler) documentHandler;
            Destination destination = getFactory().getDestination(destinationName);
            KeyHandler keyMetadataHandler = commonHandler.getKeyHandler();
            if( keyMetadataHandler != null ){
                Configurable keyConfig = keyMetadataHandler.getKeysConfig();
                // Each "keys" child of the destination's FOP configuration is applied in order to
                // the handler's key configuration together with the destination name; an Avalon
                // configuration error is rethrown as the mtext ConfigurationException.
                Configuration[] keys = destination.getFOPConfig().getChildren("keys");
                try {
                    for (Configuration key : keys) {
                        keyConfig.configure(key, destinationName);
                    }
                } catch (org.apache.avalon.framework.configuration.ConfigurationException e) {
                    throw new ConfigurationException(e);
                }
            }
            
            // A custom key handler and a printer info provider are installed only when the
            // destination configures them; the provider first receives a context built from the
            // holder's resource provider.
            if (destination.getKeyHandlerConfiguration() != null) {
                commonHandler.setCustomKeyHandler(destination.getKeyHandler());
            }
            if (destination.getPrinterInfoProviderConfiguration() != null) {
                PrinterInfoProvider printerInfoProvider = destination.getPrinterInfoProvider();
                try {
                    printerInfoProvider.setContext(new FormatterExtensionContext(getFactory().getResourceProvider()));
                } catch (ExtensionException e) {
                    throw new ConfigurationException(e);
                }
                commonHandler.setPrinterInfoProvider(printerInfoProvider);
            }
        }
    }

    private void setupHandlerAFPResources(IFDocumentHandler documentHandler, String destinationName) throws FOPException, ConfigurationException {
        documentHandler = CommonDocumentHandler.unwrap(documentHandler);
        // Nothing is mapped without a destination name, for a handler that is not a
        // CommonDocumentHandler, or when the destination has no AFP resources configuration.
        if (destinationName.equals("") || !(documentHandler instanceof CommonDocumentHandler)) {
            return;
        }
        CommonDocumentHandler commonDocumentHandler = (CommonDocumentHandler) documentHandler;
        Destination destination = getFactory().getDestination(destinationName);
        Configuration resources = destination.getAFPResourcesConfiguration();
        if (resources == null) {
            return;
        }

        FOUserAgent userAgent = getUserAgent(destinationName);
        // The mappers are built on each call from the cached user agent; this class does not cache
        // them.
        List<AFPResourceMapper> afpResourceMappers = getFactory().makeAFPResourceMappers(destinationName, userAgent);

        for (AFPResourceMapper resourceMapper : afpResourceMappers) {
            // For each type, the mapper already on the handler hands its mappings to the new
            // mapper before the new one is added, so mappings from earlier setups are carried
            // over.
            AFPResourceMapper oldResourceMapper = commonDocumentHandler.getAFPResourceMapper(resourceMapper.getType());
            resourceMapper.addAllMappings(oldResourceMapper);
            commonDocumentHandler.addAFPResourceMapper(resourceMapper);
        }
    }

    protected IFDocumentHandler getDocumentHandler(OutputStream output, String rendererMimeType, String destinationName) throws FOPException, ConfigurationException, IFException {
        return getDocumentHandler(output, rendererMimeType, destinationName, false);
    }

    /**
     * The stream is optional: with a null output no result is set and the handler is set up
     * without one.
     */
    protected IFDocumentHandler getDocumentHandler(OutputStream output, String rendererMimeType, String destinationName, boolean protectedFonts) throws FOPException, ConfigurationException, IFException {
        IFDocumentHandler documentHandler = createDocumentHandler(rendererMimeType, destinationName);
        if (output != null) {
            documentHandler.setResult(new StreamResult(output));
        }
        setupHandler(documentHandler, destinationName, protectedFonts);
        return documentHandler;
    }

    /**
     * Only creates the handler through the destination's renderer factory; unlike
     * getDocumentHandler it neither sets a result nor runs setupHandler.
     */
    public IFDocumentHandler createDocumentHandler(String rendererMimeType, String destinationName) throws FOPException, ConfigurationException {
        IFDocumentHandler documentHandler = getFopFactory(destinationName).getRendererFactory().createDocumentHandler(getUserAgent(destinationName), rendererMimeType);
        return documentHandler;
    }
    
    public IFDocumentHandler createDocumentHandler(String rendererMimeType) throws FOPException, ConfigurationException {
        IFDocumentHandler documentHandler = getFopFactory().getRendererFactory().createDocumentHandler(getUserAgent(), rendererMimeType);
        return documentHandler;
    }

    public IFDocumentHandler getDocumentHandler(OutputStream output) throws FOPException, ConfigurationException, IFException {
        return getDocumentHandler(output, false);
    }

    public IFDocumentHandler getDocumentHandler(OutputStream output, boolean protectedFonts) throws FOPException, ConfigurationException, IFException {
        // An empty destination name falls back to the default output MIME type of
        // DestinationConfiguration; otherwise the destination's renderer MIME type chooses the
        // handler.
        String rendererMimeType = mDestinationName.equals("") ? DestinationConfiguration.getDefaultOutputMime() :
                getFactory().getDestination(mDestinationName).getRendererMimeType();
        return getDocumentHandler(output, rendererMimeType, mDestinationName, protectedFonts);
    }

    /**
     * Copies the document metadata onto the user agent; every argument is passed through
     * unchanged, nulls included.
     */
    private void setupUserAgent(FOUserAgent userAgent, String producer,
                                      Date creationDate, String author, String title,
                                      String subject, String keywords) {
        //fo: Producer key
        userAgent.setProducer(producer);
        //fo: CreationDate key (Date/GregorianCalendar)
        userAgent.setCreationDate(creationDate);
        //fo: Author key
        userAgent.setAuthor(author);
        //fo: Title key
        userAgent.setTitle(title);
        //fo: Subject key
        userAgent.setSubject(subject);
        //fo: Keywords key
        userAgent.setKeywords(keywords);
    }
}
