/*
 * Builds MTextFormatterTonic instances that share one set of per-factory services. The constructor
 * resolves the preview destination, reads its PCL typeface mapping through FOP, and creates the
 * image preview cache together with the attachment and image services that read through it.
 * createFormatter then combines those shared objects with per-call settings into a new formatter.
 * The URI resolver and the ServiceLoader context providers are created on first use and then
 * reused. Hyphenation resource changes reach the shared HyphenationManager only between
 * registerHyphenationResourceChangeListener and unregisterHyphenationResourceChangeListener.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceChangeListenerUtil;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.editor.ui.SwingBarcodeResolver;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.intermediate.MTextIFRendererFactory;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.format.helper.ResponsiveContentSizeProvider;
import de.dorrevia.mtext.tonic.hyphenation.ResourceProviderHyphenationLoaderService;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.resource.AttachmentServiceJVM;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.resource.ImageServiceJVM;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.transform.URIResolver;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.DestinationImageContext;
import org.apache.fop.image.FontInfoContainer;

public class MTextFormatterFactoryTonic
{
    private final DestinationCaches mDestinationCaches;
    private final IResourceProvider mResourceProvider;

    private final HyphenationManager mHyphenationManager;

    private final ResourceLoadingService.AttachmentService mAttachmentService;
    private final ResourceLoadingService.ImageService mImageService;

    /**
     * Created by the first getUriResolver call and reused for every later formatter.
     */
    private URIResolver mUriResolver;

    /**
     * External context providers available for this factory.
     */
    private Iterable<ContextProvider> mContextProviders;

    private final DocumentUserInformationProvider mUserInformationProvider;

    /**
     * One cache shared by the attachment service, the image service and every formatter created
     * here.
     */
    private ImagePreviewCache mImageCache;
    /**
     * Stays null unless the configuration passed in is a FormatterConfiguration.
     */
    private GlobalSettings mGlobalSettings;

    /**
     * Read at each createFormatter call, so it must be set before a formatter is created to take
     * effect; whether it is present also switches responsive page mode.
     */
    private ResponsiveContentSizeProvider mResponsiveContentSizeProvider;
    private HyphenationResourceChangeListener mHyphenationResourceChangeListener;

    public MTextFormatterFactoryTonic(DestinationConfiguration formatterConfiguration, IResourceProvider resourceProvider, DocumentUserInformationProvider userInformationProvider)
    {
        // Without an explicit manager, hyphenation patterns are loaded through the same resource
        // provider.
        this(formatterConfiguration, resourceProvider, userInformationProvider,
            new HyphenationManager(new ResourceProviderHyphenationLoaderService(resourceProvider)));
    }

    public MTextFormatterFactoryTonic(DestinationConfiguration formatterConfiguration, IResourceProvider resourceProvider, DocumentUserInformationProvider userInformationProvider, HyphenationManager hyphenationManager)
    {
        mDestinationCaches = new DestinationCaches(formatterConfiguration);
        mResourceProvider = resourceProvider;
        mHyphenationManager = hyphenationManager;
        // The preview destination drives the image cache, and the destination defaults are used
        // when no preview destination exists.
        Destination preview = formatterConfiguration.tryGetDestination("preview");
        if (preview == null)
            preview = formatterConfiguration.getDestinationDefaults();
        Map<Integer, String> pclMapTypefaceNumberToFontName;
        try {
            // The FOP factory is built here only to read the PCL typeface mapping from the preview
            // destination's image context.
            final MTextIFRendererFactory factory = new MTextIFRendererFactory(formatterConfiguration, new SwingBarcodeResolver(BarcodeEngine.BARCODE4J));
            FopFactory fopFactory = factory.getFopFactory(preview.getName());
            DestinationImageContext imageContext = (DestinationImageContext) fopFactory.getImageContext();
            pclMapTypefaceNumberToFontName = imageContext.getPCLMapTypefaceNumberToFontName();
        } catch (ConfigurationException | FOPException e) {
            // no typefaces available, the default mapping below is used
            pclMapTypefaceNumberToFontName = null;
        }
        // A failure above and an empty mapping both lead to the single default entry, typeface
        // number 1 mapped to Arial.
        if (pclMapTypefaceNumberToFontName == null || pclMapTypefaceNumberToFontName.isEmpty()) {
            pclMapTypefaceNumberToFontName = new HashMap<Integer, String>()
            {
                {
                    put(1, "Arial");
                }
            };
        }
        // The preview cache starts with an empty FOP FontInfo rather than the destination's font
        // setup.
        final FontInfoContainer fontInfos = new FontInfoContainer(new FontInfo(), null, null);
        mImageCache = new ImagePreviewCache(preview.getName(), fontInfos, preview.getPDFEgine(), preview.getAttachmentFontMapping(),
            pclMapTypefaceNumberToFontName, preview.isUseComboboxDescription());
        mAttachmentService = new AttachmentServiceJVM(mResourceProvider, mImageCache);
        mImageService = new ImageServiceJVM(resourceProvider, mImageCache);
        mUserInformationProvider = userInformationProvider;
        if (formatterConfiguration instanceof FormatterConfiguration)
            mGlobalSettings = ((FormatterConfiguration) formatterConfiguration).getGlobal();
    }

    public void registerHyphenationResourceChangeListener()
    {
        // Repeated calls do nothing while a listener is held; after unregister, the next call
        // creates and registers a fresh listener.
        if (mHyphenationResourceChangeListener == null) {
            mHyphenationResourceChangeListener = new HyphenationResourceChangeListener(mHyphenationManager);
            ResourceChangeListenerUtil.addResourceChangeListener(mResourceProvider, mHyphenationResourceChangeListener);
        }
    }

    public void unregisterHyphenationResourceChangeListener()
    {
        if (mHyphenationResourceChangeListener != null) {
            ResourceChangeListenerUtil.removeResourceChangeListener(mResourceProvider, mHyphenationResourceChangeListener);
            mHyphenationResourceChangeListener = null;
        }
    }

    public DocumentUserInformationProvider getUserInformationProvider()
    {
        return mUserInformationProvider;
    }

    public boolean canHandle(Content content)
    {
        return content.hasTonicContent();
    }

    public URIResolver getUriResolver()
    {
        if (mUriResolver == null)
            mUriResolver = new ResourceProviderURIResolver(mResourceProvider);
        return mUriResolver;
    }

    public MTextFormatterTonic createFormatter(Destination destination, String rendererMimeType,
                                               PostProcessor postProcessor, Language defaultLanguage)
        throws FOPException
    {
        // Delegates without a page layout drawing configuration.
        return createFormatter(destination, rendererMimeType, postProcessor, defaultLanguage, null);
    }

    public MTextFormatterTonic createFormatter(Destination destination, String rendererMimeType,
                                               PostProcessor postProcessor, Language defaultLanguage, PageLayoutImageConfiguration drawPageLayout)
        throws FOPException
    {
        // A new tonic configuration is built for each formatter, so these settings are never
        // shared between formatters.
        de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration formatterConfiguration =
            new de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration(defaultLanguage);
        formatterConfiguration.setIsAccessibilityEnabled(destination.isAccessible());
        formatterConfiguration.setResponsivePageMode(mResponsiveContentSizeProvider != null);
        formatterConfiguration.setDrawPageLayout(drawPageLayout);

        MTextFormatterTonic result = new MTextFormatterTonic(destination, rendererMimeType, postProcessor,
            mDestinationCaches, getUriResolver(), mResourceProvider, formatterConfiguration,
            mHyphenationManager, mImageCache, mAttachmentService, mImageService,
            getContextProviders(), mUserInformationProvider, mGlobalSettings);
        // Passes the same provider whose presence switched on responsive page mode above.
        result.setResponsiveContentSizeProvider(mResponsiveContentSizeProvider);
        return result;
    }

    protected Iterable<ContextProvider> getContextProviders()
    {
        if (mContextProviders == null) {
            // The same loader instance is handed to every formatter this factory creates.
            mContextProviders = ServiceLoader.load(ContextProvider.class);
        }
        return mContextProviders;
    }

    public void setResponsiveContentSizeProvider(ResponsiveContentSizeProvider responsiveContentSizeProvider)
    {
        mResponsiveContentSizeProvider = responsiveContentSizeProvider;
    }

    public ResponsiveContentSizeProvider getResponsiveContentSizeProvider()
    {
        return mResponsiveContentSizeProvider;
    }

    public void copyFontCaches(final MTextIFRendererFactory other)
    {
        // Hands the other factory's font info cache to the destination caches that all formatters
        // of this factory share.
        mDestinationCaches.copyFontCaches(other.getFontInfoCache());
    }
}
