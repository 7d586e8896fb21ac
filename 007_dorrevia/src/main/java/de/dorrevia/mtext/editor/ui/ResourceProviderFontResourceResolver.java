/*
 * Maps FOP font triplets to embeddable font files listed in a destination's FOP configuration, and
 * loads those files through a resource provider. The constructor runs FOP's font manager and font
 * info configurators once, keeps the font base URL, and indexes every triplet of each
 * EmbedFontInfo. findFont, getFontURI and getFontNames only read that index. Configuration errors
 * are logged rather than thrown, leaving the index empty.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.editor.device.java2d.FontResource;
import de.dorrevia.mtext.editor.device.java2d.FontResourceType;
import de.dorrevia.mtext.editor.device.java2d.IFontResourceResolver;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.FontInfoConfigurator;
import org.apache.fop.fonts.FontManager;
import org.apache.fop.fonts.FontManagerConfigurator;
import org.apache.fop.fonts.FontResolver;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.awt.AWTFontUtil;

/**
 * @advanced
 */
public class ResourceProviderFontResourceResolver implements IFontResourceResolver
{
    /**
     * Resolves font files through the resource provider and falls back to the FOP resolver; the
     * cached or uncached generic resource type follows mayCache.
     */
    private final URIResolver mURIResolver;
    private final String mFontBase;
    /**
     * If two fonts declare the same triplet, the one configured later wins.
     */
    private final HashMap<FontTriplet, EmbedFontInfo> mEmbeddedFonts = new HashMap<FontTriplet, EmbedFontInfo>();

    public ResourceProviderFontResourceResolver(IResourceProvider resourceProvider,
                                                Destination destination, boolean mayCache)
    {
        this(resourceProvider, destination, new FOURIResolver(true), mayCache);
    }

    public ResourceProviderFontResourceResolver(IResourceProvider resourceProvider,
                                                Destination destination,
                                                FOURIResolver fallbackResolver, boolean mayCache)
    {
        mURIResolver = new ResourceProviderURIResolver(resourceProvider,
                fallbackResolver,
                mayCache ? ResourceType.GENERIC : ResourceType.GENERIC_NOT_CACHED);
        // A minimal resolver and a fresh manager are used here only to read the configuration.
        FontResolver fontResolver = FontManager.createMinimalFontResolver();
        FontManager fontManager = new FontManager();
        FontInfoConfigurator fontInfoConfigurator = new FontInfoConfigurator(destination.getFOPConfig(), fontManager, fontResolver, false, false, null);
        FontManagerConfigurator fontManagerConfigurator = new FontManagerConfigurator(destination.getFOPConfig());
        try
        {
            // Runs before mFontBase is read so that the base URL comes from the configured
            // manager; on failure the manager's base URL is taken unchanged.
            fontManagerConfigurator.configure(fontManager, false);
        } catch (FOPException e)
        {
            Debug.warnException("Error reading font manager configuration.", e);
        }
        mFontBase = fontManager.getFontBaseURL();
        List<EmbedFontInfo> fontInfoList = new ArrayList<EmbedFontInfo>(); // store list of embeddedFonts
        try
        {
            // If configure throws, the loop is skipped entirely and no font is indexed.
            fontInfoConfigurator.configure(fontInfoList);
            for (int i = 0, cnt = fontInfoList.size(); i < cnt; ++i)
            {
                EmbedFontInfo font = fontInfoList.get(i);
                List<FontTriplet> triplets = font.getFontTriplets();
                for (int j = 0; j < triplets.size(); ++j)
                {
                    FontTriplet t = triplets.get(j);
                    mEmbeddedFonts.put(t, font);
                }
            }
        } catch (FOPException e)
        {
            Debug.warnException("Error reading font configuration.", e);
        }
    }

    /**
     * Returns a stream for the configured file, resolved against the font base, with its type
     * taken from the file name. A missing triplet, a non-StreamSource result or a
     * TransformerException all give a NOT_FOUND resource with a null stream.
     */
    public FontResource findFont(FontTriplet fontInfo)
    {
        EmbedFontInfo info = mEmbeddedFonts.get(fontInfo);
        if (info != null)
        {
            try
            {
                String filename = info.getEmbedFile();
                Source data = mURIResolver.resolve(filename, mFontBase);
                if (data instanceof StreamSource)
                {
                   FontResourceType type = getTypeFromFilename(filename);
                    return new FontResource(((StreamSource) data).getInputStream(), type);
                }
            } catch (TransformerException e)
            {
                Debug.warnException("Error reading font " + fontInfo.getName(), e);
            }
        }
        return new FontResource(null, FontResourceType.NOT_FOUND);
    }

    /**
     * The set removes duplicate names, since several triplets can share one family name; the order
     * of the array is undefined.
     */
    public String[] getFontNames()
    {
        HashSet<String> result = new HashSet<String>();
        for (FontTriplet fnt : mEmbeddedFonts.keySet())
        {
            result.add(fnt.getName());
        }

        return result.toArray(new String[result.size()]);
    }

    private static FontResourceType getTypeFromFilename(String filename)
    {
        int awtUtilType = AWTFontUtil.getTypeFromFilename(filename);
        return FontResourceType.fromAwtUtilType(awtUtilType);
    }

    /**
     * Returns the file string exactly as configured, without resolving it against the font base,
     * or null for an unknown triplet.
     */
    public String getFontURI(FontTriplet triplet)
    {
        EmbedFontInfo info = mEmbeddedFonts.get(triplet);
        return info == null ? null : info.getEmbedFile();
    }
}
