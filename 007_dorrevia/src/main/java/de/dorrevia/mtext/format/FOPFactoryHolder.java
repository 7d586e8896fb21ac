/*
 * Builds and caches one FopFactory per destination name and hands out the shared pieces that
 * rendering needs: font manager, barcode engine and resolver, URI resolver, AFP resource mappers,
 * AFP and PCL font name maps, and a baked-image cache. getFopFactory looks up the destination's
 * configuration, or the defaults for the empty name. From it, it derives the name maps and
 * resource mappers and wraps them with the barcode and font settings in a FormatterImageContext.
 * It then sets the user config, URI resolver, baked-image cache and URI categorizer before storing
 * the factory. Subclasses supply the DestinationConfiguration, and a single FontInfoCacheContainer
 * is shared by every factory built here and by the font setup, detach and lookup methods.
 * Factories already cached are not rebuilt when settings change later; the one exception is
 * setResourceProvider, which can push a null URI resolver into them.
 */
package de.dorrevia.mtext.format;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.mtext.cache.MTextCache;
import de.dorrevia.mtext.cache.MTextCacheConfig;
import de.dorrevia.mtext.cache.MTextCaches;
import de.dorrevia.mtext.charset.DynamicCharset;
import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.config.FontsConfigurationUtil;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.ui.SwingBarcodeResolver;
import de.dorrevia.mtext.format.config.SoftMapCacheConfigurationUtil;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpResourceType;
import de.dorrevia.mtext.format.font.FOPFontManager;
import de.dorrevia.mtext.format.render.namemap.NameMapConfigurator;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.xml.transform.URIResolver;

import org.apache.fop.afp.fonts.tools.FontDataCachesHolder;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.AttachmentFontMapping;
import org.apache.fop.image.DestinationImageContext;
import org.apache.fop.image.FOPImageContext;
import org.apache.fop.image.FontInfoCacheContainer;
import org.apache.fop.image.PDFReaderEngine;
import org.apache.fop.render.bake.BakeKey;
import org.apache.fop.render.bake.BakedImageData;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.xmlgraphics.image.loader.ImageContext;

public abstract class FOPFactoryHolder
{
    /**
     * The empty name selects the configuration defaults instead of a named destination.
     * getFopFactory, getBarcodeEngine, getDestinationFontNameAliases and makeAFPResourceMappers
     * each branch on it.
     */
    public static final String EMPTY_DESTINATION_NAME = "";
    /**
     * Matches "0" or a decimal without a leading zero, for example "12" but not "012" or "-1". It
     * is given to the PCL configurator as its key pattern.
     */
    private static final Pattern PATTERN_NUMBER = Pattern.compile("0|[1-9][0-9]*");

    /**
     * Built with the names "font-name-mapping", "afp-name" and "to-name", no key pattern and an
     * identity converter, so the keys stay strings.
     */
    private static final NameMapConfigurator AFP_FONT_NAME_MAP_CONFIGURATOR =
        new NameMapConfigurator<String>("font-name-mapping", "afp-name", "to-name", null, Function.identity());

    /**
     * Same shape as the AFP configurator but with PATTERN_NUMBER and Integer.parseInt, so a
     * typeface-id of "12" becomes the Integer key 12.
     */
    private static final NameMapConfigurator PCL_FONT_NAME_MAP_CONFIGURATOR =
        new NameMapConfigurator<Integer>("typeface-mapping", "typeface-id", "to-name", PATTERN_NUMBER, s -> Integer.parseInt(s));

    /**
     * Context path, MText/Renderers/ImageCache, under which obtainBakedImageCache reads its
     * settings.
     */
    private static final String CONTEXT_SECTION_BAKED_IMAGE_CACHE[] = { "MText", "Renderers", "ImageCache" };

    /**
     * Maps a destination name to its FopFactory. It is filled lazily by getFopFactory, and entries
     * are never removed in this class.
     */
    private final Map mFopFactories;
    protected URIResolver mURIResolver;
    protected BarcodeEngine mBarcodeEngine;
    protected IResourceProvider mResourceProvider;
    protected final FontManager mFontManager;
    protected BarcodeImageResolver mBarcodeImageResolver;
    /**
     * When non-null, this map is returned for every destination in place of the configured font
     * aliases.
     */
    private Map mFontAliasesOverride;
    protected final String mLocalEncoding;

    /**
     * Handed to every FormatterImageContext built here and used by setupFonts,
     * detachDocumentHandler, the font info getters and copyFontCaches, so all destinations share
     * it.
     */
    private final FontInfoCacheContainer mFontInfoCaches = new FontInfoCacheContainer();
    /**
     * Last DynamicCharset id handed out; it is only changed under the holder's lock in
     * newDynamicCharset.
     */
    private int mCharsetCounter = 0;

    protected FOPFactoryHolder(BarcodeImageResolver barcodeResolver, String localEncoding)
    {
        // Passes a null font manager so the main constructor creates a FOPFontManager.
        this(null, barcodeResolver, localEncoding);
    }

    protected FOPFactoryHolder(FontManager fontManager, BarcodeImageResolver barcodeImageResolver, String localEncoding)
    {
        mFopFactories = new HashMap();
        // A null manager is replaced by a new FOPFontManager. setupFonts only feeds font info to
        // managers of that type.
        mFontManager = (fontManager == null) ? new FOPFontManager() : fontManager;
        mBarcodeImageResolver = barcodeImageResolver;

        // The engine follows the resolver when one is given, otherwise it defaults to BARCODE4J.
        // getBarcodeEngine returns this engine for the empty destination.
        if (barcodeImageResolver != null)
        {
            mBarcodeEngine = barcodeImageResolver.getBarcodeEngine();
        }
        else
        {
            mBarcodeEngine = BarcodeEngine.BARCODE4J;
        }

        // A null encoding defaults to "UTF-8".
        mLocalEncoding = (localEncoding == null) ? "UTF-8" : localEncoding;

        FontDataCachesHolder.reset();
    }

    /**
     * Read by getDestination, getDestinationFontNameAliases and, for the empty name, by
     * getFopFactory to fetch the defaults.
     */
    protected abstract DestinationConfiguration getDestinationConfiguration();

    /**
     * Image context set on each FopFactory. On top of what DestinationImageContext receives, it
     * carries the barcode resolver and engine, a font manager and a back reference to the holder
     * that built it.
     */
    public static class FormatterImageContext extends DestinationImageContext implements BarcodeContext, ImageContext, FOPImageContext
    {
        private final BarcodeImageResolver mBarcodeResolver;
        private final BarcodeEngine mBarcodeEngine;
        private FontManager mFontManager;
        private final FOPFactoryHolder mFopFactoryHolder;

        public FormatterImageContext(FopFactory fopFactory, BarcodeImageResolver barcodeResolver, BarcodeEngine barcodeEngine,
                                     PDFReaderEngine pdfEngine, AttachmentFontMapping afm, String destination,
                                     FontInfoCacheContainer fontInfoCaches, FontManager fontManager, FOPFactoryHolder fopFactoryHolder,
                                     List<AFPResourceMapper> afpResourceMappers, Map<String, String> afpFontNameMap,
                                     Map<Integer, String> pclMapTypefaceNumberToFontName, boolean useComboboxDescription)
        {
            super(fopFactory, destination, fontInfoCaches, pdfEngine, afm, afpResourceMappers, afpFontNameMap,
                  pclMapTypefaceNumberToFontName, useComboboxDescription);
            mBarcodeResolver = barcodeResolver;
            mBarcodeEngine = barcodeEngine;

            // A FOPFontManager passed in is dropped, so getFontManager later builds one from this
            // context's own font info; any other manager type is kept as is.
            if (!(fontManager instanceof FOPFontManager))
            {
                mFontManager = fontManager;
            }

            mFopFactoryHolder = fopFactoryHolder;
        }

        @Override
        public BarcodeImageResolver getBarcodeResolver()
        {
            return mBarcodeResolver;
        }

        @Override
        public BarcodeEngine getBarcodeEngine()
        {
            return mBarcodeEngine;
        }

        public FontManager getFontManager()
        {
            if (mFontManager == null)
            {
                // Built on first call from getFontInfo() and reused afterwards.
                mFontManager = new FOPFontManager(getFontInfo());
            }

            return mFontManager;
        }

        public FOPFactoryHolder getFopFactoryHolder()
        {
            return mFopFactoryHolder;
        }
    }

    /**
     * Returns the cached factory for the destination or builds one. An unknown non-empty name
     * makes getDestination throw before anything is stored, so a later call tries again. A null
     * name reaches destination.equals and throws NullPointerException.
     */
    public FopFactory getFopFactory(String destination) throws FOPException, ConfigurationException
    {
        FopFactory fopFactory = (FopFactory) mFopFactories.get(destination);

        if (fopFactory == null)
        {
            // Runs before every new factory is created, not just the first one.
            SoftMapCacheConfigurationUtil.configureSoftMapCache();
            fopFactory = FopFactory.newInstance();
            // Temporary user agent, needed for creating the AFPResourceMapper instances
            final FOUserAgent userAgentForAFPResources = fopFactory.newFOUserAgent();

            Destination destinationConfig;
            if (!destination.equals(EMPTY_DESTINATION_NAME))
            {
                // A named destination must exist in the configuration, otherwise
                // ConfigurationException is thrown here.
                destinationConfig = getDestination(destination);
            }
            else
            {
                destinationConfig = getDestinationConfiguration().getDestinationDefaults();
            }

            // Both maps come from the same destination config; for example, a PCL entry with
            // typeface-id "12" yields the key 12.
            Map<String, String> afpFontNameMap = makeAFPFontNameMap(destinationConfig);
            Map<Integer, String> pclMapTypefaceIDToFontName = makePCLMapTypefaceNumberToFontName(destinationConfig);

            // getBarcodeImageResolver creates a SwingBarcodeResolver only when none exists yet, so
            // the engine of the first destination built here is kept for all later ones.
            fopFactory.setImageContext(new FormatterImageContext(fopFactory, getBarcodeImageResolver(destination),
                    getBarcodeEngine(destination), destinationConfig.getPDFEgine(),
                    destinationConfig.getAttachmentFontMapping(), destination, mFontInfoCaches, getFontManager(), this,
                    makeAFPResourceMappers(destination, userAgentForAFPResources), afpFontNameMap, pclMapTypefaceIDToFontName,
                    destinationConfig.isUseComboboxDescription()));

            Configuration fopConfig = destinationConfig.getFOPConfig();
            // Applies the destination's FOP configuration together with its name.
            fopFactory.setUserConfig(fopConfig, destination);

            // Taken at build time: with no explicit resolver but a resource provider, each new
            // factory gets its own ResourceProviderURIResolver.
            fopFactory.setURIResolver(getURIResolver());

            // May be null when no RootDir is configured, in which case null is passed on to the
            // factory.
            final MTextCache<BakeKey, BakedImageData> bakedImageCache = obtainBakedImageCache();
            fopFactory.setBakedImageCache(bakedImageCache);

            fopFactory.getImageManager().setImageUriCategorizer(new DefaultImageUriCategorizer());

            // Stored only after every setup step succeeded, so a failing step leaves no
            // half-configured factory in the map.
            mFopFactories.put(destination, fopFactory);
        }

        return fopFactory;
    }

    /**
     * Parses the AFP resources section of the destination into a map with String keys.
     */
    public static Map makeAFPFontNameMap(Destination destinationConfig) throws ConfigurationException
    {
        return makeFontNameMap(destinationConfig.getAFPResourcesConfiguration(), AFP_FONT_NAME_MAP_CONFIGURATOR);
    }

    /**
     * Parses the PCL resources section of the destination into a map keyed by Integer typeface id.
     */
    public static Map makePCLMapTypefaceNumberToFontName(Destination destinationConfig) throws ConfigurationException
    {
        return makeFontNameMap(destinationConfig.getPCLResourcesConfiguration(), PCL_FONT_NAME_MAP_CONFIGURATOR);
    }

    /**
     * Converts the Avalon ConfigurationException into this application's ConfigurationException,
     * so callers handle one exception type.
     */
    private static <K> Map<K, String> makeFontNameMap(Configuration afpResourcesConfiguration, NameMapConfigurator<K> afpFontNameMapConfigurator)
            throws ConfigurationException
    {
        try
        {
            return afpFontNameMapConfigurator.parseMap(afpResourcesConfiguration);
        }
        catch (org.apache.avalon.framework.configuration.ConfigurationException e)
        {
            throw new ConfigurationException(e);
        }
    }

    @SuppressFBWarnings("SECPTI")
    public static MTextCache<BakeKey, BakedImageData> obtainBakedImageCache() throws ConfigurationException
    {
        try
        {
            Context context = DefaultContextFactory.getInstance();
            Context cacheContext = context.getSubContext(CONTEXT_SECTION_BAKED_IMAGE_CACHE);
            String rootDirName = cacheContext.getString(null, "RootDir", null);

            if (rootDirName == null)
            {
                return null;
            }

            MTextCacheConfig config = new MTextCacheConfig();
            config.mRootDir = new File(rootDirName);
            config.mMaxHeapNumEntries = cacheContext.getInteger(null, "MaxHeapNumEntries", 4);
            config.mMaxDiskNumEntries = cacheContext.getInteger(null, "MaxDiskNumEntries", 4096);
            // The 1024L literal makes the product a long: the default 2048 MB gives 2,147,483,648
            // bytes, which is past the int maximum.
            config.mMaxDiskDataSize = 1024L * 1024 * cacheContext.getInteger(null, "MaxDiskDataSizeMB", 2048);
            config.mMaxQueueLength = cacheContext.getInteger(null, "MaxQueueLength", 4);
            config.mNumBackgroundThreads = cacheContext.getInteger(null, "NumBackgroundThreads", 2);
            return MTextCaches.getCache("BakedImageCache", config);
        }
        catch (ContextException | IOException e)
        {
            throw new ConfigurationException(e);
        }
    }

    /**
     * The override wins for every destination, including the empty one. For a name unknown to the
     * configuration, tryGetDestination gives null and this method returns null instead of
     * throwing.
     */
    protected Map getDestinationFontNameAliases(String destination)
    {
        if (mFontAliasesOverride != null)
        {
            return mFontAliasesOverride;
        }

        if (!destination.equals(EMPTY_DESTINATION_NAME))
        {
            Destination destinationConfig = getDestinationConfiguration().tryGetDestination(destination);

            if (destinationConfig != null)
            {
                return destinationConfig.getFontSet().getFontNameAliases();
            }
        }

        return null;
    }

    /**
     * The empty name uses the engine chosen in the constructor. A named destination must exist,
     * otherwise getDestination throws ConfigurationException.
     */
    protected BarcodeEngine getBarcodeEngine(String destination) throws ConfigurationException
    {
        if (EMPTY_DESTINATION_NAME.equals(destination))
        {
            return mBarcodeEngine;
        }
        else
        {
            return getDestination(destination).getBarcodeEngine();
        }
    }

    public FontManager getFontManager()
    {
        return mFontManager;
    }

    /**
     * With no explicit resolver and a resource provider, each call returns a new
     * ResourceProviderURIResolver that falls back to FOURIResolver(true). Otherwise it returns
     * mURIResolver, which may be null.
     */
    public URIResolver getURIResolver()
    {
        if (mURIResolver == null && mResourceProvider != null)
        {
            return new ResourceProviderURIResolver(mResourceProvider, new FOURIResolver(true));
        }

        return mURIResolver;
    }

    /**
     * Called only from setResourceProvider, and only with null.
     */
    private void setFopFactoriesURIResolver(URIResolver resolver)
    {
        for (Iterator i = mFopFactories.values().iterator(); i.hasNext(); )
        {
            FopFactory fopFactory = (FopFactory) i.next();
            fopFactory.setURIResolver(resolver);
        }
    }

    public FopFactory getFopFactory() throws FOPException, ConfigurationException
    {
        return getFopFactory(EMPTY_DESTINATION_NAME);
    }

    /**
     * Before throwing, logs the missing name and then each available destination name at debug
     * level 3.
     */
    public Destination getDestination(String destination) throws ConfigurationException
    {
        DestinationConfiguration destinations = getDestinationConfiguration();
        Map conf = destinations.getDestinations();

        Destination dest = (Destination) conf.get(destination);

        if (dest == null)
        {
            Debug.message("Destination " + destination + " not found in formatter configuration. Available configurations are: ", 3);

            for (Iterator i = conf.keySet().iterator(); i.hasNext(); )
            {
                Debug.message(i.next().toString(), 3);
            }

            throw new ConfigurationException("Destination with name '" + destination + "' not found in formatter configuration.");
        }

        return dest;
    }

    public IResourceProvider getResourceProvider()
    {
        return mResourceProvider;
    }

    /**
     * When both the explicit resolver and the provider are null, clears the resolver on every
     * cached factory. A new non-null provider is not pushed into existing factories; only
     * factories built afterwards pick it up through getURIResolver.
     */
    public void setResourceProvider(IResourceProvider resourceProvider)
    {
        mResourceProvider = resourceProvider;

        if (mURIResolver == null && mResourceProvider == null)
        {
            setFopFactoriesURIResolver(null);
        }
    }

    /**
     * The first call creates a SwingBarcodeResolver with the given destination's engine and keeps
     * it, so later calls for other destinations return that same instance.
     */
    public BarcodeImageResolver getBarcodeImageResolver(String destination) throws ConfigurationException
    {
        if (mBarcodeImageResolver == null)
        {
            mBarcodeImageResolver = new SwingBarcodeResolver(getBarcodeEngine(destination));
        }

        return mBarcodeImageResolver;
    }

    /**
     * Passing null brings back the per-destination aliases.
     */
    public void setFontAliasesOverride(Map fontAliases)
    {
        mFontAliasesOverride = fontAliases;
    }

    public String getLocalEncoding()
    {
        return mLocalEncoding;
    }

    public FontInfo getBitmapFontInfo(String destination)
    {
        return mFontInfoCaches.getBitmapFontInfo(destination);
    }

    public FontInfo getCompleteBitmapFontInfo(String destination)
    {
        return mFontInfoCaches.getCompleteBitmapFontInfo(destination);
    }

    /**
     * Checks only whether the shared font info cache has a key for the destination.
     */
    public boolean isFontInfoConfigured(String destination)
    {
        return mFontInfoCaches.getFontInfoCache().containsKey(destination);
    }

    public FontInfo getFontInfo(String destination)
    {
        return mFontInfoCaches.getFontInfo(destination);
    }

    /**
     * Uses false for protectedFonts.
     */
    public void setupFonts(IFDocumentHandler documentHandler, String destination) throws FOPException
    {
        setupFonts(documentHandler, destination, false);
    }

    public void setupFonts(IFDocumentHandler documentHandler, String destination, boolean protectedFonts) throws FOPException
    {
        // The fourth argument is always false here. Afterwards a FOPFontManager is handed this
        // destination's font info, so the holder-wide manager reflects the destination set up most
        // recently.
        FontsConfigurationUtil.setupFonts(documentHandler, destination, mFontInfoCaches, false, protectedFonts);

        if (mFontManager instanceof FOPFontManager)
        {
            ((FOPFontManager) mFontManager).setFontInfo(mFontInfoCaches.getFontInfo(destination));
        }
    }

    public void detachDocumentHandler(IFDocumentHandler documentHandler, String destination)
    {
        FontsConfigurationUtil.detachDocumentHandler(documentHandler, destination, mFontInfoCaches);
    }

    /**
     * The empty destination gets an empty list. A named one must exist, and Avalon configuration
     * errors are rethrown as ConfigurationException.
     */
    public List<AFPResourceMapper> makeAFPResourceMappers(String destination, FOUserAgent userAgentForAFPResources)
            throws ConfigurationException, FOPException
    {
        if (destination.equals(EMPTY_DESTINATION_NAME))
        {
            return Collections.EMPTY_LIST;
        }

        Destination destinationConfig = getDestination(destination);

        try
        {
            return makeAFPResourceMappers(userAgentForAFPResources, destinationConfig);
        }
        catch (org.apache.avalon.framework.configuration.ConfigurationException e)
        {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Builds five mappers in a fixed order, OVERLAY, PAGE_SEGMENT, MEDIUM_MAP, CONTAINER and
     * GENERIC, each configured from the same AFP resources section. A destination without that
     * section gets the immutable Collections.EMPTY_LIST.
     */
    public static List<AFPResourceMapper> makeAFPResourceMappers(FOUserAgent userAgentForAFPResources, Destination destinationConfig)
            throws org.apache.avalon.framework.configuration.ConfigurationException
    {
        Configuration afpResourcesConfig = destinationConfig.getAFPResourcesConfiguration();

        if (afpResourcesConfig == null)
        {
            return Collections.EMPTY_LIST;
        }

        List<AFPResourceMapper> afpResourceMappers = new ArrayList<>();

        AFPResourceMapper afpResourceMapper = new AFPResourceMapper(AfpResourceType.OVERLAY);
        afpResourceMapper.configure(afpResourcesConfig, userAgentForAFPResources, false);
        afpResourceMappers.add(afpResourceMapper);

        afpResourceMapper = new AFPResourceMapper(AfpResourceType.PAGE_SEGMENT);
        afpResourceMapper.configure(afpResourcesConfig, userAgentForAFPResources, false);
        afpResourceMappers.add(afpResourceMapper);

        afpResourceMapper = new AFPResourceMapper(AfpResourceType.MEDIUM_MAP);
        afpResourceMapper.configure(afpResourcesConfig, userAgentForAFPResources, false);
        afpResourceMappers.add(afpResourceMapper);

        afpResourceMapper = new AFPResourceMapper(AfpResourceType.CONTAINER);
        afpResourceMapper.configure(afpResourcesConfig, userAgentForAFPResources, false);
        afpResourceMappers.add(afpResourceMapper);

        afpResourceMapper = new AFPResourceMapper(AfpResourceType.GENERIC);
        afpResourceMapper.configure(afpResourcesConfig, userAgentForAFPResources, false);
        afpResourceMappers.add(afpResourceMapper);

        return afpResourceMappers;
    }

    /**
     * Merges the other holder's shared font caches into this holder's cache container.
     */
    public void copyFontCaches(FOPFactoryHolder from)
    {
        mFontInfoCaches.putAll(from.mFontInfoCaches);
    }

    /**
     * Ids start at 1 and grow by one per call. The increment is synchronized on the holder so that
     * concurrent callers get distinct ids, while the charset itself is created outside the lock.
     */
    public DynamicCharset newDynamicCharset()
    {
        final int id;

        synchronized (this)
        {
            id = ++mCharsetCounter;
        }

        return new DynamicCharset(id);
    }

    /**
     * Gives access to the same map that isFontInfoConfigured checks.
     */
    public Map<String,FontInfo.FontInfoData> getFontInfoCache()
    {
        return mFontInfoCaches.getFontInfoCache();
    }
}
