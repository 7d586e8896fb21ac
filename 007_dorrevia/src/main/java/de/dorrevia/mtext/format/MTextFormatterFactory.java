/*
 * Builds MTextFormatter instances and gives them per-destination resources taken from one
 * FormatterConfiguration: reader configurations, image managers, image resolvers and destination
 * settings. The font manager, barcode resolver, local encoding and FOP factory lookup come from
 * the FOPFactoryHolder superclass. Image manager holders are created lazily, one per destination
 * name, and cached so later calls for that destination share one ImageManager. dispose releases
 * every cached holder, empties the cache and then notifies the registered dispose listeners.
 */
package de.dorrevia.mtext.format;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.FopImageResolver;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.FormatterDestination;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.xmlgraphics.image.loader.ImageManager;

public class MTextFormatterFactory extends FOPFactoryHolder
{
    private HyphenationEngine mHyphenationEngine;
    private FormatterConfiguration mFormatterConfiguration;
    /**
     * One holder per destination name, filled by getImageManagerHolder and emptied by dispose.
     */
    private Map<String, ImageManagerHolder> mImageManagerHolders = new HashMap<>();
    /**
     * Synchronized so listeners can be added or removed from other threads; as a set, registering
     * the same listener twice keeps it once.
     */
    private final Set<DisposeListener> mDisposeListeners = Collections.synchronizedSet(new HashSet<>());

    /**
     * Both overloads pass this factory to the new formatter; this one also passes a debugger.
     */
    public MTextFormatter newFormatter(
            DocumentUserInformationProvider userInformation, String destinationName, IInternalDebugger debugger)
    {
        return new MTextFormatter(this, userInformation, destinationName, debugger);
    }

    public MTextFormatter newFormatter(
            DocumentUserInformationProvider userInformation, String destinationName)
    {
        return new MTextFormatter(this, userInformation, destinationName);
    }

    public MTextFormatterFactory(
            IResourceProvider resourceProvider,
            HyphenationEngine hyphenationEngine,
            FormatterConfiguration formatterConfiguration)
    {
        // A null configuration is replaced by a default FormatterConfiguration; the font manager,
        // barcode resolver and local encoding all end up null.
        this(resourceProvider, null, hyphenationEngine,
                formatterConfiguration == null ? new FormatterConfiguration() : formatterConfiguration, null);
    }

    public MTextFormatterFactory(
            IResourceProvider resourceProvider,
            BarcodeImageResolver barcodeImageResolver,
            HyphenationEngine hyphenationEngine,
            FormatterConfiguration formatterConfiguration,
            String localEncoding)
    {
        this(null, resourceProvider, barcodeImageResolver, hyphenationEngine, formatterConfiguration, localEncoding);
    }

    public MTextFormatterFactory(
            FontManager fontManager,
            IResourceProvider resourceProvider,
            BarcodeImageResolver barcodeImageResolver,
            HyphenationEngine hyphenationEngine,
            FormatterConfiguration formatterConfiguration,
            String localEncoding)
    {
        // formatterConfiguration is stored as given; only the three-argument constructor
        // substitutes a default for null.
        super(fontManager, barcodeImageResolver, localEncoding);
        mResourceProvider = resourceProvider;
        mHyphenationEngine = hyphenationEngine;
        mFormatterConfiguration = formatterConfiguration;
    }

    /**
     * The work directory is the WORK value in the M/TEXT section of the SerieM context; an empty
     * value or a ContextException falls back to the java.io.tmpdir system property.
     */
    @SuppressFBWarnings("SECPTI")
    MTextDocumentReaderConfiguration getReaderConfiguration(
            String destinationName,
            IInternalDebugger debugger) throws ConfigurationException
    {
        File workPath = null;
        try
        {
            Context context = SerieMContext.getInstance();
            String work = context.getString(new String[] {"M/TEXT"}, "WORK", "");

            if(work.length() > 0)
                workPath = new File(work);
        }
        catch (ContextException e)
        {
        }

        if(workPath == null)
            workPath = new File(System.getProperty("java.io.tmpdir"));

        // Combines the global formatter settings, the font aliases and barcode engine of
        // destinationName, and the list of all destination names; the null argument and the
        // trailing false are fixed.
        MTextDocumentReaderConfiguration readerConfiguration =  new MTextDocumentReaderConfiguration(
                mFontManager,
                mFormatterConfiguration.getGlobal(),
                getDestinationFontNameAliases(destinationName),
                mFormatterConfiguration.getDestinationNames(),
                null,
                workPath,
                mLocalEncoding,
                getBarcodeEngine(destinationName),
                debugger, false);
        return readerConfiguration;
    }

    FormatterConfiguration getFormatterConfiguration() throws FormatterException
    {
        return mFormatterConfiguration;
    }

    /**
     * On a cache miss the holder wraps the image manager of the destination's FOP factory and is
     * cached; FOP or configuration failures become FormatterException and nothing is cached. A
     * null destination name is a valid HashMap key.
     */
    public ImageManagerHolder getImageManagerHolder(String destinationName) throws FormatterException
    {
        ImageManagerHolder holder = mImageManagerHolders.get(destinationName);

        if(holder == null)
        {
            try
            {
                holder = new ImageManagerHolder(mResourceProvider, getFopFactory(destinationName).getImageManager());
                mImageManagerHolders.put(destinationName, holder);
            }
            catch (FOPException e)
            {
                throw new FormatterException(e);
            }
            catch (ConfigurationException e)
            {
                throw new FormatterException(e);
            }
        }

        return holder;
    }

    /**
     * Each call makes a new FOUserAgent with image source caching off, but reuses the
     * destination's cached ImageManager after clearing its session image cache, so images cached
     * in earlier sessions are dropped.
     */
    public BitmapImageResolver getBitmapImageResolver(String destinationName) throws FormatterException
    {
        try
        {
            FopFactory fopFactory = getFopFactory(destinationName);
            FOUserAgent ua = fopFactory.newFOUserAgent();
            ua.setCacheImageSources(false);
            ImageManager imageManager = getImageManagerHolder(destinationName).getImageManager();
            imageManager.clearSessionImagesCache();

            return new FopImageResolver(mResourceProvider, ua, imageManager);
        }
        catch (FOPException e)
        {
            throw new FormatterException(e);
        }
        catch (ConfigurationException e)
        {
            throw new FormatterException(e);
        }
    }

    public BarcodeImageResolver getBarcodeImageResolver()
    {
        return mBarcodeImageResolver;
    }

    HyphenationEngine getHyphenationEngine()
    {
        return mHyphenationEngine;
    }

    @Override
    protected DestinationConfiguration getDestinationConfiguration()
    {
        // getConfiguration casts this value back to FormatterConfiguration.
        return mFormatterConfiguration;
    }

    /**
     * A destination of another type would raise ClassCastException here; only configuration errors
     * become FormatterException.
     */
    public FormatterDestination getFormatterDestination(String destinationName)
        throws FormatterException
    {
        try
        {
            return (FormatterDestination)getDestination(destinationName);
        }
        catch (ConfigurationException e)
        {
            throw new FormatterException(e);
        }
    }

    public FormatterConfiguration getConfiguration()
    {
        return (FormatterConfiguration)getDestinationConfiguration();
    }

    /**
     * Holders are disposed before the map is cleared, and listeners are told last; a later
     * getImageManagerHolder call creates a fresh holder.
     */
    public void dispose()
    {
        Iterator<ImageManagerHolder> iter = mImageManagerHolders.values().iterator();

        while (iter.hasNext())
        {
            iter.next().dispose();
        }
        mImageManagerHolders.clear();

        fireDisposed();
    }

    /**
     * The set is copied first, so a listener that removes itself during the callback does not
     * disturb the loop; the call order follows the HashSet and is not fixed.
     */
    private void fireDisposed()
    {
        List<DisposeListener> listeners = new ArrayList<>(mDisposeListeners.size());
        listeners.addAll(mDisposeListeners);

        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).disposed(this);
    }

    public void addDisposeListener(DisposeListener listener)
    {
        mDisposeListeners.add(listener);
    }

    public void removeDisposeListener(DisposeListener listener)
    {
        mDisposeListeners.remove(listener);
    }

    public interface DisposeListener
    {
        void disposed(MTextFormatterFactory factory);
    }
}
