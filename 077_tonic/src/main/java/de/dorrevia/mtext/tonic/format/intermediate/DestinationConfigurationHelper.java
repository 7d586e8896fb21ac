package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.tonic.format.DestinationCaches;
import de.dorrevia.mtext.tonic.format.FopFontService;

import java.util.Arrays;
import java.util.Map;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.events.EventListener;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFUtil;

/**
 * Handles a formatter configuration and provides access to configured destinations, caches etc.
 */
public class DestinationConfigurationHelper {
    private final IResourceProvider mResourceProvider;

    private volatile FormatterConfiguration mConfiguration;

    public DestinationConfigurationHelper(IResourceProvider resourceProvider) {
        mResourceProvider = resourceProvider;
    }

    /**
     * Loads the formatter configuration from the resource provider on first use. Later calls
     * return the same instance.
     */
    public FormatterConfiguration getConfiguration() throws ConfigurationException {
        if (mConfiguration == null) {
            synchronized (this) {
                // Checked again under the lock so that callers racing on the first call load the
                // configuration only once.
                if (mConfiguration == null) {
                    ResourceProviderFormatterConfigurationProvider fcp = new ResourceProviderFormatterConfigurationProvider(mResourceProvider);
                    FormatterConfiguration fc = fcp.getFormatterConfiguration();
                    mConfiguration = fc;
                }
            }
        }
        return mConfiguration;
    }

    /**
     * @param destinationName the name of the destination to retrieve
     * @return the corresponding destination
     * @throws ConfigurationException if an error occurs
     */
    public Destination getDestination(String destinationName) throws ConfigurationException {
        return getConfiguration().getDestination(destinationName);
    }

    /**
     * @param destinationName the name of the destination to retrieve
     * @param postProcessor  post processor to use
     * @return the corresponding destination
     * @throws Exception if an error occurs
     */
    public IFProducerDestination getFormatterDestination(String destinationName, PostProcessor postProcessor)
            throws Exception {
        Destination destination = getDestination(destinationName);
        // The renderer MIME type is taken from the destination itself, so the producer follows the
        // output format the destination is configured for.
        return new IFProducerDestination(destination, destination.getRendererMimeType(), postProcessor);
    }

    public IResourceProvider getResourceProvider() {
        return mResourceProvider;
    }

    /**
     * @param destinationName the destination name for which the font service is required
     * @return the font service for the given destination
     * @throws ConfigurationException
     * @throws FOPException
     */
    public FopFontService getFontService(String destinationName) throws ConfigurationException, FOPException {
        Destination destination = getDestination(destinationName);

        // Each call builds a fresh FopFactory from the destination's FOP configuration, with
        // resources resolved through the resource provider. Nothing is cached, so every call
        // repeats the font setup.
        FopFactory fopFactory = FopFactory.newInstance();
        fopFactory.setUserConfig(destination.getFOPConfig(), destinationName);
        fopFactory.setURIResolver(new ResourceProviderURIResolver(getResourceProvider()));

        FOUserAgent foUserAgent = new FOUserAgent(fopFactory);
        // The handler is only needed so that IFUtil.setupFonts can register, in fontInfo, the
        // fonts this destination's renderer can use.
        IFDocumentHandler handler = fopFactory.getRendererFactory().createDocumentHandler(foUserAgent, destination.getRendererMimeType());

        FontInfo fontInfo = new FontInfo();
        IFUtil.setupFonts(handler, fontInfo);
        return getFontService(destination, fontInfo);
    }

    /**
     * @param destination the destination
     * @param fontInfo the FOP font info as retrieved by formatting
     * @return the corresponding font service
     * @throws ConfigurationException if an error occurs
     */
    public FopFontService getFontService(Destination destination, FontInfo fontInfo)
            throws ConfigurationException {
        // Editor fonts are shared by all destinations, while name aliases come from the
        // destination's own font set.
        String[] availableFonts = getConfiguration().getGlobal().getAvailableEditorFonts();

        Map<String, String> fontNameAliases = destination.getFontSet().getFontNameAliases();
        return new FopFontService(fontInfo, Arrays.asList(availableFonts), fontNameAliases);
    }

    /**
     * Same as the two-argument form, with no event listener attached during font setup.
     */
    public DestinationCaches getDestinationCaches(Destination destination) throws ConfigurationException, FOPException {
        return getDestinationCaches(destination, null);
    }

    /**
     * @param destination the destination
     * @param eventListener optional listener registered while the fonts are set up
     * @return the corresponding destination caches
     * @throws ConfigurationException if an inconsistency exists in the configuration
     * @throws FOPException if an error occurs while creating FOP document handlers
     */
    public DestinationCaches getDestinationCaches(Destination destination, EventListener eventListener)
            throws ConfigurationException, FOPException {

        DestinationCaches destinationCaches = new DestinationCaches(getConfiguration());

        FopFactory fopFactory = FopFactory.newInstance();
        fopFactory.setUserConfig(destination.getFOPConfig(), destination.getName());
        fopFactory.setURIResolver(new ResourceProviderURIResolver(mResourceProvider));

        FOUserAgent agent = new FOUserAgent(fopFactory);

        // The listener is attached only while the fonts are set up, so it receives the events
        // raised there. The finally block detaches it even when creating the handler or setting up
        // fonts fails.
        try {
            if (eventListener != null) {
                agent.getEventBroadcaster().addEventListener(eventListener);
            }

            IFDocumentHandler handler = fopFactory.getRendererFactory().createDocumentHandler(agent, destination.getRendererMimeType());
            destinationCaches.setupFonts(handler, destination.getName());
        } finally {
            if (eventListener != null) {
                agent.getEventBroadcaster().removeEventListener(eventListener);
            }
        }

        return destinationCaches;
    }
}
