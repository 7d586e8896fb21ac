/*
 * Maps FOP font triplets to font data streams, using the fonts listed in a destination's FOP
 * configuration. The constructor reads that configuration once and indexes every triplet of every
 * configured font to its EmbedFontInfo. findFont resolves the font's embed file name against the
 * configured font base through a resource-provider URI resolver and tags the stream with a type
 * derived from the file name. getFontNames and getFontURI read the same index, so configuration
 * errors, which are only logged, leave every lookup empty.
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
 * Font resource resolver that uses a {@link de.dorrevia.mtext.docstore.provider.IResourceProvider}
 * to resolve the fonts.
 */
public class ResourceProviderFontResourceResolver implements IFontResourceResolver
{
	private final URIResolver mURIResolver;
	private final String mFontBase;

	// contains embedded fonts (font triplet -> embed font info)
	private final HashMap<FontTriplet, EmbedFontInfo> mEmbeddedFonts = new HashMap<>();

	public ResourceProviderFontResourceResolver(IResourceProvider resourceProvider, Destination destination, boolean mayCache)
	{
		this(resourceProvider, destination, new FOURIResolver(true), mayCache);
	}

	public ResourceProviderFontResourceResolver(IResourceProvider resourceProvider, Destination destination, FOURIResolver fallbackResolver, boolean mayCache)
	{
		// mayCache chooses between cached and uncached generic resources; lookups the provider
		// cannot serve go to the fallback FOP resolver.
		mURIResolver = new ResourceProviderURIResolver(resourceProvider, fallbackResolver, mayCache ? ResourceType.GENERIC : ResourceType.GENERIC_NOT_CACHED);

		final FontResolver fontResolver = FontManager.createMinimalFontResolver();
		final FontManager fontManager = new FontManager();
		final FontInfoConfigurator fontInfoConfigurator = new FontInfoConfigurator(
				destination.getFOPConfig(),
				fontManager,
				fontResolver,
				false,
				false,
				null);

		final FontManagerConfigurator fontManagerConfigurator = new FontManagerConfigurator(destination.getFOPConfig());

		try
		{
			// Configuring the manager must happen before getFontBaseURL below, so that the base
			// URL reflects the configuration.
			fontManagerConfigurator.configure(fontManager, false);
		}
		catch (FOPException e)
		{
			Debug.warnException("Error reading font manager configuration.", e);
		}

		mFontBase = fontManager.getFontBaseURL();

		final List<EmbedFontInfo> fontInfoList = new ArrayList<>();
		try
		{
			// If configuration throws, the loop below never runs and the font index stays empty.
			fontInfoConfigurator.configure(fontInfoList);
			final int cnt = fontInfoList.size();
			for (int i = 0; i < cnt; i++)
			{
				final EmbedFontInfo font = fontInfoList.get(i);
				final List<FontTriplet> triplets = font.getFontTriplets();
				for (int j = 0; j < triplets.size(); j++)
				{
					final FontTriplet t = triplets.get(j);
					// A triplet listed for several fonts ends up mapped to the last one in list
					// order.
					mEmbeddedFonts.put(t, font);
				}
			}
		}
		catch (FOPException e)
		{
			Debug.warnException("Error reading font configuration.", e);
		}
	}

	@Override
	public FontResource findFont(FontTriplet fontInfo)
	{
		final EmbedFontInfo info = mEmbeddedFonts.get(fontInfo);
		if (info != null)
		{
			try
			{
				final String filename = info.getEmbedFile();

				// A relative embed file name is resolved against the font base read in the
				// constructor.
				final Source data = mURIResolver.resolve(filename, mFontBase);
				final FontResourceType type = getTypeFromFilename(filename);

				// Any source that is not a StreamSource falls through to the NOT_FOUND result.
				if (data instanceof StreamSource)
				{
					return new FontResource(((StreamSource) data).getInputStream(), type);
				}
			}
			catch (TransformerException e)
			{
				Debug.warnException("Error reading font " + fontInfo.getName(), e);
			}
		}

		// Never returns null: an unknown triplet or a failed resolve both yield a NOT_FOUND
		// resource with no stream.
		return new FontResource(null, FontResourceType.NOT_FOUND);
	}

	@Override
	public String[] getFontNames()
	{
		// The set removes duplicates, so triplets (Arial, normal, 400) and (Arial, italic, 400)
		// give one name, "Arial"; the order is not defined.
		final HashSet<String> result = new HashSet<>();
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

	public String getFontURI(FontTriplet triplet)
	{
		final EmbedFontInfo info = mEmbeddedFonts.get(triplet);
		// Returns the embed file name as configured, not resolved against the font base.
		return info == null ? null : info.getEmbedFile();
	}
}
