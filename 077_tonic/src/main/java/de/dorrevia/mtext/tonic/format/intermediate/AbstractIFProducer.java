/*
 * Base for producers that render FOP intermediate-format output to a configured destination. The
 * FopFactory for a destination comes from the shared DestinationCaches, and one FOUserAgent per
 * destination is created from it on first use and then reused. getDocumentHandler creates a
 * document handler for the destination's renderer MIME type and attaches the output stream. It
 * then runs setupHandler, which binds the user agent and configures fonts, key metadata, printer
 * info and AFP resource mappings. Configuration errors raised during that setup are rethrown as
 * FOPException.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import org.apache.avalon.framework.configuration.Configuration;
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
import org.apache.xmlgraphics.image.loader.ImageManager;

public abstract class AbstractIFProducer {

    /**
     * User agents keyed by destination, filled lazily by getUserAgent and never removed here, so
     * each destination keeps one agent for the producer's lifetime.
     */
    private final Map<IFProducerDestination, FOUserAgent> mUserAgents = new HashMap<>();

    private final DestinationCaches mDestinationCaches;

    private final IFProducerDestination mDestination;

    private final URIResolver mUriResolver;

    private final IResourceProvider mResourceProvider;

    /**
     * Convenience constructor that wraps the raw destination, renderer MIME type and
     * post-processor into an IFProducerDestination.
     */
    protected AbstractIFProducer(Destination destination, String rendererMimeType,
            PostProcessor postProcessor, DestinationCaches destinationCaches, URIResolver uriResolver,
            IResourceProvider resourceProvider) {
        this(new IFProducerDestination(destination, rendererMimeType, postProcessor), destinationCaches,
                uriResolver, resourceProvider);
    }

    protected AbstractIFProducer(IFProducerDestination destination, DestinationCaches destinationCaches,
            URIResolver uriResolver, IResourceProvider resourceProvider) {
        mDestinationCaches = destinationCaches;
        mDestination = destination;
        mUriResolver = uriResolver;
        mResourceProvider = resourceProvider;
    }

    public IFProducerDestination getDestination() {
        return mDestination;
    }

    protected IResourceProvider getResourceProvider() {
        return mResourceProvider;
    }

    /**
     * Builds a fresh agent from the destination's factory and applies setupUserAgent, so an
     * override of setupUserAgent affects every agent created afterwards.
     */
    protected FOUserAgent createUserAgent(IFProducerDestination destination) throws FOPException {
        FOUserAgent result = getFopFactory(destination).newFOUserAgent();
        setupUserAgent(result);
        return result;
    }

    /**
     * Returns the cached agent for the destination, creating and storing one on the first request;
     * IFProducerDestination's equality decides whether two destinations share an agent.
     */
    public FOUserAgent getUserAgent(IFProducerDestination destination) throws FOPException {
        FOUserAgent result = mUserAgents.get(destination);
        if (result == null) {
            result = createUserAgent(destination);
            mUserAgents.put(destination, result);
        }
        return result;
    }

    /**
     * Delegates to DestinationCaches with the destination's FOP configuration, the URI resolver
     * and the resource provider; whether a new factory is built on each call depends on that
     * cache.
     */
    public FopFactory getFopFactory(IFProducerDestination destination) throws FOPException {
        return mDestinationCaches.getFopFactory(destination.getDestination(), destination.getFopConfiguration(),
                mUriResolver, mResourceProvider);
    }

    /**
     * Setup the user agent.
     */
    protected void setupUserAgent(final FOUserAgent userAgent) {
        // The producer string comes from Version.getVersion with the TONIC prefix; creation date,
        // author, title, subject and keywords are all cleared to null.
        userAgent.setProducer(Version.getVersion("M/TEXT TONIC ", AbstractIFProducer.class));
        userAgent.setCreationDate(null);
        userAgent.setAuthor(null);
        userAgent.setTitle(null);
        userAgent.setSubject(null);
        userAgent.setKeywords(null);
    }

    /**
     * Creates the handler and points it at the output stream when one is given; with a null output
     * no result is set here. The handler is then configured by setupHandler.
     */
    public IFDocumentHandler getDocumentHandler(OutputStream output, IFProducerDestination destination)
            throws FOPException, IFException {
        final IFDocumentHandler documentHandler = createDocumentHandler(destination);
        if (output != null) {
            documentHandler.setResult(new StreamResult(output));
        }
        setupHandler(documentHandler, destination);
        return documentHandler;
    }

    /**
     * Clears the session image cache of this destination's factory image manager; calling it
     * creates the user agent if none exists yet.
     */
    public void cleanSessionCaches(IFProducerDestination destination) throws FOPException {
        getUserAgent(destination).getFactory().getImageManager().clearSessionImagesCache();
    }

    /**
     * Asks the factory's renderer factory for a handler matching the destination's MIME type,
     * bound to the cached user agent for that destination.
     */
    public IFDocumentHandler createDocumentHandler(IFProducerDestination destination) throws FOPException {
        final IFDocumentHandler documentHandler = getFopFactory(destination).getRendererFactory()
                .createDocumentHandler(getUserAgent(destination), destination.getRendererMimeType());
        return documentHandler;
    }

    /**
     * This method sets some important properties on the document handler.
     * 
     * <p>
     * Subclasses can override this method to apply further customizations to the document handler instance.
     * </p>
     */
    protected void setupHandler(IFDocumentHandler documentHandler, IFProducerDestination destination)
            throws FOPException {
        FOUserAgent userAgent = getUserAgent(destination);
        
        ImageManager imgMgr = userAgent.getFactory().getImageManager();
        // The session image cache is cleared before every handler setup, so images cached for an
        // earlier document are loaded again.
        imgMgr.clearSessionImagesCache();

        documentHandler.setContext(new IFContext(userAgent));
        // Registering the configured handler as the override makes FOP use this instance for the
        // user agent instead of creating its own.
        userAgent.setDocumentHandlerOverride(documentHandler);

        setupHandlerFonts(documentHandler, destination);

        try {
            setupHandlerKeysPrinterInfo(documentHandler, destination);
            setupHandlerAFPResources(documentHandler, destination, userAgent);
        } catch (ConfigurationException | org.apache.avalon.framework.configuration.ConfigurationException e) {
            throw new FOPException(e.getMessage(), e);
        }
    }

    private void setupHandlerFonts(IFDocumentHandler documentHandler, IFProducerDestination destination)
            throws FOPException {
        mDestinationCaches.setupFonts(documentHandler, destination.getName());
    }

    private void setupHandlerKeysPrinterInfo(IFDocumentHandler documentHandler, IFProducerDestination destination)
            throws ConfigurationException {
        // An empty destination name skips all key and printer info setup.
        if (destination.getName().equals("")) {
            return;
        }
        // Unwrapping exposes a CommonDocumentHandler hidden behind a wrapper; handlers of any
        // other type get no key or printer configuration.
        documentHandler = CommonDocumentHandler.unwrap(documentHandler);
        if (documentHandler instanceof CommonDocumentHandler) {
            CommonDocumentHandler commonHandler = (CommonDocumentHandler) documentHandler;

            Destination fopDestination = destination.getDestination();

            KeyHandler keyMetadataHandler = commonHandler.getKeyHandler();
            if (keyMetadataHandler != null) {
                Configurable keyConfig = keyMetadataHandler.getKeysConfig();

                // Each "keys" child of the destination's FOP configuration is applied to the
                // handler's key config under the destination name; Avalon errors are rethrown as
                // the project ConfigurationException.
                Configuration[] keys = fopDestination.getFOPConfig().getChildren("keys");
                try {
                    for (Configuration key : keys) {
                        keyConfig.configure(key, destination.getName());
                    }
                } catch (org.apache.avalon.framework.configuration.ConfigurationException e) {
                    throw new ConfigurationException(e);
                }
            }

            // A custom key handler is installed only when the destination carries a key handler
            // configuration.
            if (fopDestination.getKeyHandlerConfiguration() != null) {
                commonHandler.setCustomKeyHandler(fopDestination.getKeyHandler());
            }

            if (fopDestination.getPrinterInfoProviderConfiguration() != null) {
                PrinterInfoProvider printerInfoProvider = fopDestination.getPrinterInfoProvider();
                try {
                    // The printer info provider receives a formatter extension context built on
                    // this producer's resource provider before it is attached; extension failures
                    // become ConfigurationException.
                    printerInfoProvider.setContext(new FormatterExtensionContext(mResourceProvider));
                } catch (ExtensionException e) {
                    throw new ConfigurationException(e);
                }
                commonHandler.setPrinterInfoProvider(printerInfoProvider);
            }
        }
    }

    private void setupHandlerAFPResources(IFDocumentHandler documentHandler,
            IFProducerDestination destination, FOUserAgent userAgent)
                    throws FOPException, ConfigurationException, org.apache.avalon.framework.configuration.ConfigurationException {
        // Uses the same empty-name and handler-type checks as the key setup, and returns early
        // when the destination has no AFP resources configuration.
        if (destination.getName().equals("")) {
            return;
        }
        documentHandler = CommonDocumentHandler.unwrap(documentHandler);
        if (documentHandler instanceof CommonDocumentHandler) {
            CommonDocumentHandler commonDocumentHandler = (CommonDocumentHandler) documentHandler;

            Destination fopDestination = destination.getDestination();

            Configuration resources = fopDestination.getAFPResourcesConfiguration();
            if (resources == null) {
                return;
            }

            // For each new mapper, the mappings the handler already holds for that resource type
            // are copied in before the mapper is added, so earlier mappings carry over.
            List<AFPResourceMapper> afpResourceMappers = FOPFactoryHolder.makeAFPResourceMappers(userAgent,
                    fopDestination);
            for (AFPResourceMapper resourceMapper : afpResourceMappers) {
                AFPResourceMapper oldResourceMapper = commonDocumentHandler
                        .getAFPResourceMapper(resourceMapper.getType());
                resourceMapper.addAllMappings(oldResourceMapper);
                commonDocumentHandler.addAFPResourceMapper(resourceMapper);
            }
        }
    }
}
