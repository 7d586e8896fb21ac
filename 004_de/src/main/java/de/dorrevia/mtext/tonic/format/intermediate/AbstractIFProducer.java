package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.avalon.framework.configuration.Configuration;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.FOPFactoryHolder;
import de.dorrevia.mtext.format.ext.FormatterExtensionContext;
import de.dorrevia.mtext.format.ext.PrinterInfoProvider;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.format.render.metadata.Configurable;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;
import de.dorrevia.mtext.tonic.format.DestinationCaches;
import de.dorrevia.mtext.util.Version;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;

/**
 * Abstract base class for TONIC IF producer implementations.
 */
public abstract class AbstractIFProducer {

    /**
     * "User agents" per destination.
     */
    private final Map<IFProducerDestination, FOUserAgent> mUserAgents = new HashMap<>();
    /**
     * The caches shared among all IF producers.
     */
    private final DestinationCaches mDestinationCaches;
    /**
     * The destination this producer is bound to.
     */
    private final IFProducerDestination mDestination;
    /**
     * The URI resolver for the FOP processor.
     */
    private final URIResolver mUriResolver;
    /**
     * Provider of resources needed for output.
     */
    private final IResourceProvider mResourceProvider;

    /**
     * Create new {@link AbstractIFProducer}.
     * 
     * @param destination
     *            {@link Destination} defining aspects of the output generation.
     * @param rendererMimeType
     *            renderer type of the IF generator.
     * @param postProcessor
     *            {@link PostProcessor}, may be {@code null}.
     * @param destinationCaches
     *            caches for IF producers of a TONIC IF processor.
     * @param uriResolver
     *            the URI resolver for the FOP processor.
     * @param resourceProvider
     *            provider of resources needed for output.
     */
    protected AbstractIFProducer(Destination destination, String rendererMimeType, PostProcessor postProcessor,
            DestinationCaches destinationCaches, URIResolver uriResolver, IResourceProvider resourceProvider) {
        // Packs the raw destination, renderer MIME type and optional post-processor into one
        // IFProducerDestination, which then serves as the key for user agents.
        this(new IFProducerDestination(destination, rendererMimeType, postProcessor), destinationCaches, uriResolver,
                resourceProvider);
    }

    /**
     * Create new {@link AbstractIFProducer}.
     * 
     * @param destination
     *            {@link IFProducerDestination}.
     * @param destinationCaches
     *            caches for IF producers of a TONIC IF processor.
     * @param uriResolver
     *            the URI resolver for the FOP processor.
     * @param resourceProvider
     *            provider of resources needed for output.
     */
    protected AbstractIFProducer(IFProducerDestination destination, DestinationCaches destinationCaches,
            URIResolver uriResolver, IResourceProvider resourceProvider) {
        // No argument is checked for null here. A null caches or destination only fails later,
        // when a factory, user agent or handler is first requested.
        mDestinationCaches = destinationCaches;
        mDestination = destination;
        mUriResolver = uriResolver;
        mResourceProvider = resourceProvider;
    }

    /**
     * Get destination.
     * 
     * @return destination.
     */
    public IFProducerDestination getDestination() {
        return mDestination;
    }

    /**
     * Return provider of resources needed for output.
     * 
     * @return provider of resources needed for output.
     */
    protected IResourceProvider getResourceProvider() {
        return mResourceProvider;
    }

    /**
     * Create {@link FOUserAgent} for given {@link IFProducerDestination}.
     * 
     * @param destination
     *            destination.
     * @return new {@link FOUserAgent}.
     * @exception FOPException
     *                error creating {@link FOUserAgent}.
     */
    protected FOUserAgent createUserAgent(IFProducerDestination destination) throws FOPException {
        // The factory comes from the shared caches, but every call yields a fresh agent. Caching
        // happens only in getUserAgent.
        FOUserAgent result =  this.getFopFactory(destination).newFOUserAgent();

        // Setup runs before getUserAgent stores the agent, so every cached agent already carries
        // the producer string and the cleared metadata. An override in a subclass applies to each
        // new agent once.
        setupUserAgent(result);

        return result;
    }

    /**
     * Get/create {@link FOUserAgent} for given {@link IFProducerDestination}.
     * 
     * @param destination
     *            destination.
     * @return new or stored {@link FOUserAgent}.
     * @exception FOPException
     *                error creating {@link FOUserAgent}.
     */
    public FOUserAgent getUserAgent(IFProducerDestination destination) throws FOPException {
        FOUserAgent result;

        // Agents are reused per destination for the lifetime of this producer, so the equality of
        // IFProducerDestination decides sharing. The plain HashMap is not synchronized, so
        // concurrent calls on one producer may create two agents for the same destination.
        result = mUserAgents.get(destination);
        if (result == null) {
            result = createUserAgent(destination);
            mUserAgents.put(destination, result);
        }

        return result;
    }

    /**
     * Get {@link FopFactory} for given {@link IFProducerDestination}.
     * 
     * @param destination
     *            destination.
     * @return {@link FopFactory} for given {@link IFProducerDestination}.
     *         
     * @exception FOPException
     *                error getting/creating {@link FopFactory}.
     */
    public FopFactory getFopFactory(IFProducerDestination destination) throws FOPException {
        // The lookup goes through the caches shared by all producers, with this producer's URI
        // resolver and resource provider passed along. The factory may therefore be shared beyond
        // this producer.
        return mDestinationCaches.getFopFactory(destination.getDestination(), destination.getFopConfiguration(),
                mUriResolver, mResourceProvider);
    }

    /**
     * Setup {@link FOUserAgent}.
     * 
     * @param userAgent
     *            {@link FOUserAgent} to setup.
     */
    protected void setupUserAgent(FOUserAgent userAgent) {
        // The producer string names the TONIC version instead of whatever the agent would report
        // by default.
        userAgent.setProducer(Version.getVersion("M/TEXT TONIC ", AbstractIFProducer.class));
        /*
         * Remove the producer information given by the FO document itself
         */
        userAgent.setCreationDate(null);
        userAgent.setAuthor(null);
        userAgent.setTitle(null);
        userAgent.setSubject(null);
        userAgent.setKeywords(null);
    }

    /**
     * Get document handler for given {@link IFProducerDestination}.
     * 
     * @param output
     *            output stream to write to.
     * @param destination
     *            destination.
     * @return initialized {@link IFDocumentHandler}.
     * @exception FOPException
     *                error getting/creating {@link FOUserAgent}.
     * @exception IFException
     *                error setting up {@link IFDocumentHandler}.
     */
    public IFDocumentHandler getDocumentHandler(OutputStream output, IFProducerDestination destination)
            throws FOPException, IFException {
        IFDocumentHandler documentHandler;

        // The new handler is bound to the cached user agent of the destination, not to a fresh
        // one.
        documentHandler = createDocumentHandler(destination);
        // With a null stream no result is set, and the caller must set one before rendering. Setup
        // still runs either way.
        if (output != null) {
            documentHandler.setResult(new StreamResult(output));
        }
        setupHandler(documentHandler, destination);

        return documentHandler;
    }

    /**
     * Clean the session image cache of the user agent of the given destination.
     * 
     * @param destination
     *            destination.
     * @exception FOPException
     *                error getting/creating cached objects.
     */
    public void cleanSessionCaches(IFProducerDestination destination) throws FOPException {
        // The image manager belongs to the FopFactory, not to the agent. Because the factory comes
        // from the shared caches, this clears session images for every agent built from it.
        getUserAgent(destination).getFactory().getImageManager().clearSessionImagesCache();
    }

    /**
     * Create document handler for given {@link IFProducerDestination} for caller which takes the responsibility to
     * properly setup returned document handler.
     * 
     * @param destination
     *            destination.
     * @return new {@link IFDocumentHandler}.
     * @exception FOPException
     *                error getting/creating {@link FOUserAgent}.
     */
    public IFDocumentHandler createDocumentHandler(IFProducerDestination destination) throws FOPException {
        IFDocumentHandler documentHandler;

        // All handlers for one destination receive the same cached user agent. The renderer is
        // chosen by the destination's MIME type.
        documentHandler = getFopFactory(destination).getRendererFactory().createDocumentHandler(getUserAgent(destination),
                destination.getRendererMimeType());

        return documentHandler;
    }

    /**
     * Setup {@link IFDocumentHandler}.
     * 
     * @param documentHandler
     *            {@link IFDocumentHandler} to setup.
     * @param destination
     *            destination.
     * @exception FOPException
     *                error setting up {@link IFDocumentHandler}.
     */
    protected void setupHandler(IFDocumentHandler documentHandler, IFProducerDestination destination)
            throws FOPException {
        FOUserAgent userAgent;

        userAgent = getUserAgent(destination);
        // Session images are dropped before each handler setup, so a new document does not reuse
        // images loaded for the previous one.
        userAgent.getFactory().getImageManager().clearSessionImagesCache();
        // The context must be set before fonts, keys and AFP resources are applied.
        documentHandler.setContext(new IFContext(userAgent));
        // The override sits on the shared agent, so the last handler set up for a destination is
        // the one FOP renders through.
        userAgent.setDocumentHandlerOverride(documentHandler);
        setupHandlerFonts(documentHandler, destination);
        // Both configuration exception types are rewrapped as FOPException, so callers only deal
        // with FOP and IF exceptions.
        try {
            setupHandlerKeysPrinterInfo(documentHandler, destination);
            setupHandlerAFPResources(documentHandler, destination, userAgent);
        } catch (ConfigurationException | de.dorrevia.avalon.framework.configuration.ConfigurationException e) {
            throw new FOPException(e.getMessage(), e);
        }
    }

    /**
     * Setup document handler with FOP fonts stored in given {@link IFProducerDestination} identified by the target
     * name.
     * 
     * @param documentHandler
     *            {@link IFDocumentHandler} to setup.
     * @param destination
     *            {@link IFProducerDestination} destination.
     * @exception FOPException
     *                error reading FOP fonts.
     */
    private void setupHandlerFonts(IFDocumentHandler documentHandler, IFProducerDestination destination)
            throws FOPException {
        // Fonts are looked up by destination name. Unlike keys and AFP resources, this also runs
        // for the empty-name default output.
        mDestinationCaches.setupFonts(documentHandler, destination.getName());
    }

    /**
     * Setup document handler with keys stored in given {@link IFProducerDestination} identified by the target name.
     * 
     * @param documentHandler
     *            {@link IFDocumentHandler} to setup.
     * @param destination
     *            {@link IFProducerDestination} destination.
     * @exception ConfigurationException
     *                error reading keys configuration.
     */
    private void setupHandlerKeysPrinterInfo(IFDocumentHandler documentHandler, IFProducerDestination destination)
            throws ConfigurationException {
        // An empty name marks the default output. The name must not be null, or equals throws.
        if (destination.getName().equals("")) {
            /*
             * We're doing the default output so there are no keys to setup.
             */
            return;
        }

        // Handlers of other types silently get no keys, key handler or printer info.
        if (documentHandler instanceof CommonDocumentHandler) {
            CommonDocumentHandler commonHandler;
            Destination fopDestination;
            KeyHandler keyMetadataHandler;

            commonHandler = (CommonDocumentHandler) documentHandler;
            fopDestination = destination.getDestination();
            keyMetadataHandler = commonHandler.getKeyHandler();
            if (keyMetadataHandler != null) {
                try {
                    Configurable keyConfig;
                    Configuration[] keys;

                    keyConfig = keyMetadataHandler.getKeysConfig();
                    // Each "keys" child of the destination's FOP configuration is applied together
                    // with the destination name. With no such children, nothing is configured.
                    keys = fopDestination.getFOPConfig().getChildren("keys");
                    for (Configuration key : keys) {
                        keyConfig.configure(key, destination.getName());
                    }
                } catch (de.dorrevia.avalon.framework.configuration.ConfigurationException e) {
                    // Converted so that setupHandler only has to catch its two declared
                    // configuration exceptions.
                    throw new ConfigurationException(e);
                }
            }
            // A custom key handler is installed only when one is configured for the destination.
            if (fopDestination.getKeyHandlerConfiguration() != null) {
                commonHandler.setCustomKeyHandler(fopDestination.getKeyHandler());
            }
            if (fopDestination.getPrinterInfoProviderConfiguration() != null) {
                PrinterInfoProvider printerInfoProvider;
                
                printerInfoProvider = fopDestination.getPrinterInfoProvider();
                try {
                    // The context is set before the provider reaches the handler, so it can use
                    // this producer's resource provider.
                    printerInfoProvider.setContext(new FormatterExtensionContext(mResourceProvider));
                } catch (ExtensionException e) {
                    throw new ConfigurationException(e);
                }
                commonHandler.setPrinterInfoProvider(printerInfoProvider);
            }
        }
    }

    /**
     * Setup document handler with AFP Resources stored in given {@link IFProducerDestination} identified by the target
     * name.
     * 
     * @param documentHandler
     *            {@link IFDocumentHandler} to setup.
     * @param destination
     *            {@link IFProducerDestination} destination.
     * @param userAgent
     *            the underlying {@link FOUserAgent}.
     * @exception FOPException
     *                error creating AFP resource mapper.
     * @exception ConfigurationException
     *                error reading AFP resources configuration.
     * @exception de.dorrevia.avalon.framework.configuration.ConfigurationException
     *                error setting up AFP resources.
     */
    private void setupHandlerAFPResources(IFDocumentHandler documentHandler, IFProducerDestination destination,
            FOUserAgent userAgent) throws FOPException, ConfigurationException,
            de.dorrevia.avalon.framework.configuration.ConfigurationException {
        // The same skip rules as for keys apply: default output, or a handler that is not a
        // CommonDocumentHandler.
        if (destination.getName().equals("") || !(documentHandler instanceof CommonDocumentHandler)) {
            /*
             * We're doing the default output or the handler is no CommonDocumentHandler.
             */
            return;
        }

        CommonDocumentHandler commonDocumentHandler = (CommonDocumentHandler) documentHandler;
        Destination fopDestination = destination.getDestination();
        Configuration resources = fopDestination.getAFPResourcesConfiguration();

        if (resources == null) {
            // A destination without AFP resource configuration leaves the handler's mappers
            // untouched.
            return;
        }

        List<AFPResourceMapper> afpResourceMappers = FOPFactoryHolder.makeAFPResourceMappers(userAgent, fopDestination);
        for (AFPResourceMapper resourceMapper : afpResourceMappers) {
            // Mappings already registered for this type are copied into the new mapper before it
            // is added, so earlier mappings are carried forward.
            AFPResourceMapper oldResourceMapper = commonDocumentHandler.getAFPResourceMapper(resourceMapper.getType());
            resourceMapper.addAllMappings(oldResourceMapper);
            commonDocumentHandler.addAFPResourceMapper(resourceMapper);
        }
    }
}
