/*
 * Caches FOP state per destination: three font-info maps and one FopFactory per destination name,
 * plus the destination configuration that nested factory holders read. getFopFactory builds a
 * factory on first request, wiring AFP and PCL mappings, barcode resolution, a font manager, the
 * image context and the baked image cache. Later requests reuse it and only reapply the URI
 * resolver and the user configuration. setupFonts and copyFontCaches fill the font caches.
 * createFopFactory reads the destination's font info at creation time, so the new factory's font
 * manager sees whatever those calls stored beforehand.
 */
package de.dorrevia.mtext.tonic.format;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.config.FontsConfigurationUtil;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.ui.SwingBarcodeResolver;
import de.dorrevia.mtext.format.DefaultImageUriCategorizer;
import de.dorrevia.mtext.format.FOPFactoryHolder;
import de.dorrevia.mtext.format.FOPFactoryHolder.FormatterImageContext;
import de.dorrevia.mtext.format.font.FOPFontManager;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.URIResolver;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontInfo.FontInfoData;
import org.apache.fop.image.FontInfoCacheContainer;
import org.apache.fop.render.intermediate.IFDocumentHandler;

public class DestinationCaches
{
	private final DestinationConfiguration mDestinationConfiguration;
	/**
	 * Read by destination name when a factory is created; copyFontCaches merges into this map
	 * only.
	 */
	private final Map<String, FontInfoData> mFontInfoCache = new HashMap<>();
	private final Map<String, FontInfoData> mBitmapFontInfoCache = new HashMap<>();
	private final Map<String, FontInfoData> mCompleteBitmapFontInfoCache = new HashMap<>();
	/**
	 * Keyed by Destination.getName(); destinations with an empty name all share the "" entry.
	 */
	private final Map<String, FopFactory> mFactories = new HashMap<>();

	public DestinationCaches(DestinationConfiguration destinationConfiguration) {
		mDestinationConfiguration = destinationConfiguration;
	}

	public Map<String, FontInfoData> getFontInfoCache() {
		return mFontInfoCache;
	}

	public Map<String, FontInfoData> getBitmapFontInfoCache() {
		return mBitmapFontInfoCache;
	}

	public Map<String, FontInfoData> getCompleteBitmapFontInfoCache() {
		return mCompleteBitmapFontInfoCache;
	}


	/**
	 * Configures and caches fonts.
	 * Encapsulates de.dorrevia.mtext.config.FontsConfigurationUtil.setupFonts().
	 *
	 * @param documentHandler the document handler
	 * @param destination     Destination name.
	 */
	public void setupFonts(IFDocumentHandler documentHandler, String destination) throws FOPException {
		// An empty destination name skips font setup entirely, matching createFopFactory, which
		// uses empty mappings for that name.
		if (destination.equals("")) return;
		FontInfoCacheContainer fontCaches = new FontInfoCacheContainer(mFontInfoCache, mBitmapFontInfoCache, mCompleteBitmapFontInfoCache);
		FontsConfigurationUtil.setupFonts(documentHandler, destination, fontCaches, true, false);
	}


	/**
	 * On a cache hit the resolver and the user configuration are reapplied, because one factory
	 * serves every call for that destination. resourceProvider is used only at creation, so later
	 * providers do not reach the cached factory's holder.
	 */
	public FopFactory getFopFactory(Destination destination, Configuration destinationFopConfig,
	                                URIResolver uriResolver,
	                                IResourceProvider resourceProvider) throws FOPException {
		String destinationName = destination.getName();
		FopFactory result = mFactories.get(destinationName);
		if (result == null) {
			result = createFopFactory(destination, destinationFopConfig, uriResolver, resourceProvider);
			mFactories.put(destinationName, result);
		} else {
			result.setURIResolver(uriResolver);
			result.setUserConfig(destinationFopConfig, destination.getName());
		}
		return result;
	}



	private FopFactory createFopFactory(Destination destination, Configuration destinationFopConfig,
	                                    URIResolver uriResolver,
	                                    IResourceProvider resourceProvider) throws FOPException {
		String destinationName = destination.getName();
		FopFactory fopFactory = FopFactory.newInstance();
		fopFactory.setURIResolver(uriResolver);
		
		Map<String, String> afpFontNameMap;
		Map<Integer, String> pclMapTypefaceNumberToFontName;
		List<AFPResourceMapper> afpResourceMappers;
		// An unnamed destination gets empty AFP font, PCL typeface and resource mapper
		// collections. A named one builds all three from its settings, and both kinds of
		// ConfigurationException are rewrapped as FOPException.
		if ("".equals(destinationName)) {
			afpFontNameMap = Collections.EMPTY_MAP;
			pclMapTypefaceNumberToFontName = Collections.EMPTY_MAP;
			afpResourceMappers = Collections.EMPTY_LIST;
		} else {
			try {
				afpFontNameMap = FOPFactoryHolder.makeAFPFontNameMap(destination);
				pclMapTypefaceNumberToFontName = FOPFactoryHolder.makePCLMapTypefaceNumberToFontName(destination);
				// A user agent from the new factory is created only to build the AFP resource
				// mappers.
				FOUserAgent userAgent = fopFactory.newFOUserAgent();
				afpResourceMappers = FOPFactoryHolder.makeAFPResourceMappers(userAgent, destination);
			}
			catch (org.apache.avalon.framework.configuration.ConfigurationException |
				de.dorrevia.mtext.config.ConfigurationException e) {
				throw new FOPException(e);
			}
		}

		BarcodeImageResolver barcodeImageResolver = new SwingBarcodeResolver(BarcodeEngine.BARCODE4J);
		// Taken from the cache as it stands at this moment; later cache changes do not rebuild
		// this font manager.
		FontInfoData fontInfoData = getFontInfoCache().get(destinationName);
		FOPFontManager fontManager = new FOPFontManager(new FontInfo(fontInfoData));
		TonicFOPFactoryHolder fopFactoryHolder =
			new TonicFOPFactoryHolder(fontManager, barcodeImageResolver, "UTF-8", resourceProvider);
		FontInfoCacheContainer fontInfoCaches =
			new FontInfoCacheContainer(getFontInfoCache(), getBitmapFontInfoCache(), getCompleteBitmapFontInfoCache());
		FormatterImageContext imageContext =
			new FormatterImageContext(
				fopFactory,
				barcodeImageResolver,
				BarcodeEngine.BARCODE4J,
				destination.getPDFEgine(),
				destination.getAttachmentFontMapping(),
				destinationName,
				fontInfoCaches,
				fontManager,
				fopFactoryHolder,
				afpResourceMappers,
				afpFontNameMap,
				pclMapTypefaceNumberToFontName,
				destination.isUseComboboxDescription()
			);

		// The image context is installed before the user configuration and the baked image cache
		// are applied to the new factory.
		fopFactory.setImageContext(imageContext);
		fopFactory.setUserConfig(destinationFopConfig, destination.getName());
		try {
			fopFactory.setBakedImageCache(FOPFactoryHolder.obtainBakedImageCache());
		} catch (de.dorrevia.mtext.config.ConfigurationException e) {
			throw new FOPException(e);
		}
		fopFactory.getImageManager().setImageUriCategorizer(new DefaultImageUriCategorizer());

		return fopFactory;
	}


	/**
	 * Non-static, so it can return the outer configuration and look up factories in the outer
	 * cache; a name with no cached factory yields null from the map lookup.
	 */
	private class TonicFOPFactoryHolder extends FOPFactoryHolder
	{
		protected TonicFOPFactoryHolder(FontManager fontManager,
										BarcodeImageResolver barcodeImageResolver, String localEncoding,
										IResourceProvider resourceProvider) {
			super(fontManager, barcodeImageResolver, localEncoding);
			setResourceProvider(resourceProvider);
		}

		@Override
		protected DestinationConfiguration getDestinationConfiguration() {
			return mDestinationConfiguration;
		}
		public FopFactory getFopFactory(String destinationName) throws FOPException, de.dorrevia.mtext.config.ConfigurationException {
			// The factory is retrieved from the outer class
			return mFactories.get(destinationName);
		}

	}

	/**
	 * Adds all entries to the plain font-info cache, replacing any with the same destination key;
	 * the two bitmap caches are left as they are.
	 */
	public void copyFontCaches(Map<String, FontInfoData> fontInfoCache) {
		mFontInfoCache.putAll(fontInfoCache);
	}
}
