/*
 * Turns the PCL renderer configuration into fonts and document handler settings. setupFontInfo
 * goes through fillFontInfoFromConfiguration, buildFontList and buildFontListFromConfiguration to
 * buildFont, which is called once per <font> element. buildFont picks a typeface kind from the
 * pcl-font type (printer, raster, scalable or truetype) and wraps it with its triplets in a
 * PCLFontInfo; the list goes into one PCLFontCollection for the FOP FontManager. configure first
 * applies FOP's standard PCL configurator, then sets tray and paper mappers, macro handlers, the
 * scalable-font unit converter, HPGL correction and finishing presets on the PCLDocumentHandler.
 * buildFont reads that unit converter back from the user agent's document handler.
 */
package de.dorrevia.mtext.fop.render.pcl;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.fop.render.OutputTrayMapper;
import de.dorrevia.mtext.fop.render.PaperSourceMapper;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLFontCollection;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLFontInfo;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLPrinterFont;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontAwtRaster;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontRaster;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontScalable;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontTtfScalable;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLTypeface;
import de.dorrevia.mtext.format.FOPFactoryHolder;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.FontCollection;
import org.apache.fop.fonts.FontEventAdapter;
import org.apache.fop.fonts.FontEventListener;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontManager;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontResolver;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.FontUtil;
import org.apache.fop.fonts.LazyFont;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.awt.AWTFontUtil;
import org.apache.fop.fonts.combined.CombinedFont;
import org.apache.fop.render.DefaultFontResolver;
import org.apache.fop.render.PrintRendererConfigurator;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.java2d.CustomFontMetricsMapper;
import org.apache.fop.render.java2d.FontMetricsMapper;
import org.apache.fop.render.pcl.PCLRendererConfigurator;
import org.apache.fop.util.LogUtil;

/**
 * Implementation of the IFDocumentHandlerConfigurator interface for the PCL Handler.
 */
public class PCLDocumentHandlerConfigurator extends PrintRendererConfigurator implements
		IFDocumentHandlerConfigurator {

	/** Default units of measure for PCL (CAPY = 1/300th of an inch) */
	public static final int UNITS_OF_MEASURE = 300;

	/** the configurator of our Foppcl decorating class */
	private final PCLRendererConfigurator mFopPclConfigurator;

	/**
	 * Main constructor.
	 * 
	 * @param userAgent
	 *            the user agent
	 */
	public PCLDocumentHandlerConfigurator(FOUserAgent userAgent) {
		super(userAgent);
		// FOP's own PCL configurator is kept so configure can apply the standard PCL settings
		// before the extra ones here.
		mFopPclConfigurator = new PCLRendererConfigurator(userAgent);
	}

	/**
	 * Accepts only a StreamSource that carries an InputStream. A null source, any other Source
	 * kind, or a StreamSource with only a system id or reader each raise a ConfigurationException
	 * naming the url.
	 */
	private static InputStream getFontInputStream(Source src, String url)
			throws ConfigurationException {
		InputStream in;
		if (src == null)
			throw new ConfigurationException("Font file '" + url + "' cannot be resolved!");
		if (src instanceof StreamSource) {
			StreamSource ssrc = (StreamSource) src;
			in = ssrc.getInputStream();
		} else {
			throw new ConfigurationException("Font source other than file not supported! (font url: '"
					+ url + "')");
		}
		if (in == null) {
			throw new ConfigurationException("Cannot get input stream for the font '" + url + "'!");
		}
		return in;
	}

	/**
	 * Any failure to resolve, or a source without a stream, surfaces as a ConfigurationException
	 * from getFontInputStream.
	 */
	private static InputStream resolveFont(FontResolver resolver, String url) throws ConfigurationException {
		Source src = resolver.resolve(url);
		return getFontInputStream(src, url);
	}

	/**
	 * Builds one typeface from a single <font> element. It returns null, after logging, when there
	 * is neither a pcl-font child nor an embed-url, or when pcl-font lacks its type. Any other
	 * invalid setting throws ConfigurationException.
	 */
	private static PCLFontInfo buildFont(Configuration fontCfg, FontResolver fontResolver,
			String fontPath, FOUserAgent userAgent, boolean sfpCompression, String defaultFontTarget,
			int rasterFontResol) throws ConfigurationException, IOException {

		// Assumes the factory's image context is a FormatterImageContext; any other image context
		// fails here with a ClassCastException.
		FOPFactoryHolder.FormatterImageContext formatterImageContext = (FOPFactoryHolder.FormatterImageContext) userAgent
				.getFactory().getImageContext();

		// bitmap fonts configured in the image context have to be brought in by hand
		final FontInfo bitmapFontInfo = formatterImageContext.isBitmapFontInfoConfigured() ? formatterImageContext
				.getBitmapFontInfo() : null;

		// This converter class is passed to every scalable soft font built below. It is whatever
		// configure stored on the handler.
		Class unitConverter = ((PCLDocumentHandler) userAgent.getDocumentHandler())
				.getScalableFontUnitConverter();

		Configuration[] tripletCfg = fontCfg.getChildren("font-triplet");
		List<FontTriplet> tripletList = new ArrayList<FontTriplet>();
		// A font with no font-triplet children at all is rejected. Triplets that exist but are
		// incomplete are only logged and skipped, so tripletList can still end up empty.
		if (tripletCfg.length == 0) {
			throw new ConfigurationException("font without font-triplet");
		}
		String fontName = null;
		for (int j = 0; j < tripletCfg.length; j++) {
			// fontName keeps the name attribute of the last triplet, even when that triplet is
			// later skipped for a missing weight or style. If the last triplet has no name,
			// fontName is null.
			fontName = tripletCfg[j].getAttribute("name");
			if (null == fontName) {
				log.error("font-triplet without name");
				continue;
			}
			String weightStr = tripletCfg[j].getAttribute("weight");
			if (null == weightStr) {
				log.error("font-triplet without weight");
				continue;
			}
			// The CSS2 weight string becomes a number, e.g. "bold" yields 700, which goes into the
			// triplet key.
			int weight = FontUtil.parseCSS2FontWeight(weightStr);
			String style = tripletCfg[j].getAttribute("style");
			if (null == style) {
				log.error("font-triplet without style");
				continue;
			}
			tripletList.add(FontInfo.createFontKey(fontName, style, weight));
		}
		// Passing false makes a missing pcl-font come back as null instead of an empty element,
		// which selects the old-style path.
		Configuration pclFontCfg = fontCfg.getChild("pcl-font", false);
		String type;
		if (null == pclFontCfg) // the simple minded look: old style font
								// configuration
		{
			if (null == fontCfg.getAttribute("embed-url", null)) {
				log.error("Mandatory font configuration element '<pcl-font...' is missing");
				return null;
			}
			// In the old style, the <font> element itself carries embed-url and is treated as a
			// truetype font with the default target.
			pclFontCfg = fontCfg;
			type = "truetype";
		} else {
			type = pclFontCfg.getAttribute("type");
			if (null == type) {
				log.error("Mandatory pcl-font configuration attribute 'type=' is missing");
				return null;
			}
		}

		Object f;
		float resolution;
		// Printer-resident fonts need only metrics; the metrics are read at the target resolution
		// in 300 units per inch.
		if ("printer".equalsIgnoreCase(type)) {
			String metrics = pclFontCfg.getAttribute("metrics-url", null);
			if (metrics == null) {
				throw new ConfigurationException("Font configuration without font metrics-url");
			}
			String typefaceId = pclFontCfg.getAttribute("typeface-id", null);
			resolution = userAgent.getTargetResolution();
			// A target resolution under 300 dpi still builds the font, but with warnings.
			if (resolution < UNITS_OF_MEASURE) {
				log.warn("PCL resolution set to small value (" + (int) resolution
						+ "). Font alignment will probably not work correctly.");
				log.warn("Maybe the <target-resolution> not set in the configuration file?");
			}
			// Optional extra metrics live next to the main file, e.g. metrics "fonts/a.met" gives
			// "fonts/a.met.xml". A resolve failure is ignored and leaves the extra metrics null. A
			// resolved source without a stream still throws in getFontInputStream.
			String urlAdditional = metrics + ".xml";
			Source srcAdditional = null;
			try {
				srcAdditional = fontResolver.resolve(urlAdditional);
			}
			catch (Exception x) {
				// don't care
			}
			final InputStream additional = srcAdditional == null ? null : getFontInputStream(srcAdditional,
					urlAdditional);
			f = new PCLPrinterFont(resolveFont(fontResolver, metrics), metrics, additional, urlAdditional,
					typefaceId, resolution, UNITS_OF_MEASURE);
		}
		else if ("raster".equalsIgnoreCase(type)) {
			// A raster soft font holds one downloaded soft font per point size, taken from the
			// pcl-raster-font children.
			PCLSoftFontRaster rasterFont = new PCLSoftFontRaster();
			Configuration[] rasters = pclFontCfg.getChildren("pcl-raster-font");
			if (rasters.length == 0) {
				throw new ConfigurationException("Raster font configuration without font raster font definitions");
			}
			for (int i = 0; i < rasters.length; i++) {
				Configuration rasterCfg = rasters[i];
				// The size attribute keys the soft font within the raster font, e.g. size 12 for a
				// 12 pt bitmap file.
				float size = rasterCfg.getAttributeAsFloat("size");
				String sf = rasterCfg.getAttribute("softfont");
				if (sf == null) {
					throw new ConfigurationException("Raster font definition without soft font selection");
				}
				rasterFont.addSoftFont(size, new PCLSoftFontRaster.SoftFont(resolveFont(fontResolver, sf)));
			}
			f = rasterFont;
		}
		else if ("scalable".equalsIgnoreCase(type)) {
			// Scalable soft fonts may be named by a softfont attribute on pcl-font, by
			// pcl-scalable-font children, or both. All of them are added to one typeface that
			// shares the unit converter.
			PCLSoftFontScalable scalableFont = new PCLSoftFontScalable();
			String sf = pclFontCfg.getAttribute("softfont", null);
			if (sf != null) {
				scalableFont.addSoftFont(new PCLSoftFontScalable.SoftFont(resolveFont(fontResolver, sf),
						unitConverter));
			}
			Configuration[] scalables = pclFontCfg.getChildren("pcl-scalable-font");
			// Rejected only when both sources are absent.
			if (scalables.length == 0 && sf == null) {
				throw new ConfigurationException("Scalable PCL soft font definition without soft font selection");
			}
			for (int i = 0; i < scalables.length; i++) {
				Configuration rasterCfg = scalables[i];
				sf = rasterCfg.getAttribute("softfont");
				if (sf == null) {
					throw new ConfigurationException("Raster font definition without soft font selection");
				}
				scalableFont.addSoftFont(new PCLSoftFontScalable.SoftFont(resolveFont(fontResolver, sf),
						unitConverter));
			}
			f = scalableFont;
		}
		else if ("truetype".equalsIgnoreCase(type)) { // truetype font
			// embed-url is read from pclFontCfg, which is the <font> element itself in the old
			// style. The remaining attributes are always read from the outer <font> element.
			String embedUrl = pclFontCfg.getAttribute("embed-url", null);
			if (embedUrl == null) {
				throw new ConfigurationException(
						"Truetype PCL font definition without embed-url");
			}
			String metricsUrl = fontCfg.getAttribute("metrics-url", null); // we
																			// need
																			// the
																			// 'old'
																			// font
																			// element!
			String subFont = fontCfg.getAttribute("sub-font", null);
			// Kerning defaults to on and advanced typography to off when the attributes are
			// missing.
			boolean useKerning = fontCfg.getAttributeAsBoolean("kerning", true);
			boolean useAdvanced = fontCfg.getAttributeAsBoolean("advanced", false);

			EmbedFontInfo embedFontInfo = new EmbedFontInfo(metricsUrl, useKerning, useAdvanced,
					tripletList, embedUrl, subFont);
			// LazyFont defers loading the TrueType metrics until they are first needed. The same
			// metrics object is shared by whichever PCL typeface is built below.
			FontMetrics ttfFontMetrics = new LazyFont(embedFontInfo, fontResolver);
			// Without a target attribute, the document-wide default-font-target applies, which is
			// "raster" when that element is absent too.
			String target = pclFontCfg.getAttribute("target", defaultFontTarget);

			if ("scalable".equalsIgnoreCase(target)) { // scalable truetype into
														// scalable pcl
				try {
					// If building the scalable soft font throws any exception, the same TrueType
					// file is rasterized through AWT instead, so a font that cannot be converted
					// still yields a usable typeface.
					f = new PCLSoftFontTtfScalable(resolveFont(fontResolver, embedUrl), unitConverter,
							embedUrl, ttfFontMetrics);
				}
				catch (Exception e) {
					// try to build a bitmap font
					f = buildSoftFontAwtRaster(fontResolver, embedUrl, sfpCompression,
							formatterImageContext.getFopFactoryHolder(), ttfFontMetrics, rasterFontResol,
							useAdvanced);
				}
			}
			else if ("raster".equalsIgnoreCase(target)) { // scalable truetype
															// into raster pcl
				f = buildSoftFontAwtRaster(fontResolver, embedUrl, sfpCompression,
						formatterImageContext.getFopFactoryHolder(), ttfFontMetrics, rasterFontResol,
						useAdvanced);
			}
			else {
				throw new ConfigurationException(
						"Valid values for 'target' are 'scalable', 'raster'. Value found: " + target);
			}
		}
		else {
			throw new ConfigurationException(
					"Valid values for 'type' are 'printer', 'raster', 'scalable', 'truetype'. Value found: "
							+ type);
		}
		((PCLTypeface) f).setFontName(fontName);

		// if we have bitmap font infos available we need to transfer the bitmap fonts
		if (null != bitmapFontInfo) {
			// Only printer, raster and scalable typefaces are combined; truetype-based fonts never
			// are. The first triplet that maps to a font with CustomFontMetricsMapper metrics
			// wins, and the loop stops there. The PCL typeface becomes the primary of a
			// CombinedFont, and an AWT raster built from that bitmap font is the alternative.
			if (f instanceof PCLSoftFontRaster || f instanceof PCLPrinterFont
					|| f instanceof PCLSoftFontScalable) {
				for (FontTriplet triplet : tripletList) {
					String name = bitmapFontInfo.getFontTriplets().get(triplet);
					if (null != name) {
						FontMetrics ttfFontMetrics = bitmapFontInfo.getMetricsFor(name);
						if (ttfFontMetrics instanceof CustomFontMetricsMapper) {
							name = "combined font for '" + ((Typeface) f).getFontName() + "'";
							final Font awtFont = ((FontMetricsMapper) ttfFontMetrics).getFont(1);
							PCLSoftFontAwtRaster alternativeFont = new PCLSoftFontAwtRaster(awtFont,
									sfpCompression, formatterImageContext.getFopFactoryHolder(),
									ttfFontMetrics, rasterFontResol);
							f = new CombinedFont((Typeface) f, alternativeFont);
							break;
						}
					}
				}
			}
		}

		// The typeface, which may now be a CombinedFont, is paired with every triplet that was
		// kept.
		return new PCLFontInfo((Typeface) f, tripletList);
	}

	/**
	 * Builds a raster soft font from an AWT font.
	 * 
	 * @param fontResolution
	 *            normally 300 or 600 dpi
	 */
	static PCLTypeface buildSoftFontAwtRaster(final FontResolver fontResolver, final String url,
			final boolean sfpCompression, final FOPFactoryHolder fopFactoryHolder,
			final FontMetrics ttfFontMetrics, final int fontResolution, final boolean useAdvanced)
			throws ConfigurationException, IOException {

		// The AWT font type comes from the file name of the url. A FontFormatException is rethrown
		// as a ConfigurationException naming the font, while IOException propagates unchanged.
		final InputStream in = resolveFont(fontResolver, url);
		try {
			final Font awtFont = AWTFontUtil.createFont(AWTFontUtil.getTypeFromFilename(url), in,
					useAdvanced, null);
			return new PCLSoftFontAwtRaster(awtFont, sfpCompression, fopFactoryHolder, ttfFontMetrics,
					fontResolution);
		}
		catch (FontFormatException ex) {
			throw new ConfigurationException("Unable to read the font " + url, ex);
		}
	}

	/**
	 * Reads the settings shared by all fonts once, then builds each <font> under <fonts> in
	 * document order. Fonts for which buildFont returns null are left out.
	 */
	private static List<PCLFontInfo> buildFontListFromConfiguration(Configuration cfg,
			FontResolver fontResolver, FOUserAgent userAgent) throws ConfigurationException, IOException {

		String defaultFontTarget = cfg.getChild("default-font-target").getValue("raster");

		List<PCLFontInfo> fontList = new ArrayList<PCLFontInfo>();

		// Compression of soft fonts is on unless soft-font-compression-disabled is true. Passing
		// true to getChild gives an empty element when it is missing, and the value then defaults
		// to false.
		boolean sfpCompression = !cfg.getChild("soft-font-compression-disabled", true)
				.getValueAsBoolean(false);

		// 0 means no raster resolution was configured; the only other accepted values are 300 and
		// 600 dpi. The value is written onto the document handler before any font is built.
		final int rasterFontResolution = cfg.getChild("raster-soft-font-dpi").getValueAsInteger(0);
		if (rasterFontResolution != 0 && rasterFontResolution != 300 && rasterFontResolution != 600) {
			throw new ConfigurationException("Unsupported font resolution " + rasterFontResolution
					+ " dpi! Allowed values are 300 or 600.");
		}
		((PCLDocumentHandler) userAgent.getDocumentHandler()).mRasterSoftFontResolution = rasterFontResolution;

		// With no <fonts> element, the empty child yields no font entries, so an empty list is
		// returned.
		Configuration[] font = cfg.getChild("fonts").getChildren("font");
		for (int i = 0; i < font.length; i++) {
			PCLFontInfo pfi = buildFont(font[i], fontResolver, null, userAgent, sfpCompression,
					defaultFontTarget, rasterFontResolution);
			if (pfi != null) {
				if (log.isDebugEnabled()) {
					log.debug("Adding font " + pfi.getTypeface().getFontName());
					for (int j = 0; j < pfi.getFontTripletsList().size(); j++) {
						FontTriplet triplet = pfi.getFontTripletsList().get(j);
						log.debug("  Font triplet " + triplet.getName() + ", " + triplet.getStyle() + ", "
								+ triplet.getWeight());
					}
				}
				fontList.add(pfi);
			}
		}
		return fontList;
	}

	// ---- font handling ----------------------------------------------------

	/**
	 * Helper method to build a list of concrete font definitions from a FOP configuration object.
	 * 
	 * @param cfg
	 *            the renderer configuration object
	 * @param fontResolver
	 *            the font resolver used to resolve URIs
	 * @param listener
	 *            a font event listener
	 * @return the list of fonts
	 * @throws FOPException
	 *             if an exception occurs while building the list of fonts
	 */
	protected List<PCLFontInfo> buildFontList(Configuration cfg, FontResolver fontResolver,
			FontEventListener listener) throws FOPException {

		// The listener parameter is not passed on; only the resolver and the user agent reach the
		// font builder.
		FopFactory factory = userAgent.getFactory();
		if (fontResolver == null) {
			fontResolver = FontManager.createMinimalFontResolver();
		}
		boolean strict = factory.validateUserConfigStrictly();
		List<PCLFontInfo> fontInfoList = null;
		try {
			fontInfoList = buildFontListFromConfiguration(cfg, fontResolver, userAgent);
		}
		catch (ConfigurationException e) {
			// With strict validation, LogUtil turns a configuration error into a FOPException;
			// otherwise it only logs, and the method returns null. An IOException is always
			// handled as strict.
			LogUtil.handleException(log, e, strict);
		}
		catch (IOException e) {
			LogUtil.handleException(log, e, true);
		}

		return fontInfoList;
	}

	/**
	 * Fills a {@link FontInfo} (as well as the FontCollection instances used by the base 14
	 * font triplets) with information about available fonts from the given {@link Configuration}.
	 * 
	 * @param fontInfo
	 *            the FontInfo instance to fill
	 * @param cfg
	 *            the configuration used to fill the FontInfo instance
	 * @throws FOPException
	 *             if a problem occurs while processing the configuration of fonts
	 */
	public void fillFontInfoFromConfiguration(FontInfo fontInfo, Configuration cfg) throws FOPException {
		// Without a renderer configuration, no PCL collection is added and the FontManager is set
		// up with an empty collection array.
		FontManager fontManager = userAgent.getFactory().getFontManager();
		List<PCLFontCollection> fontCollections = new ArrayList<PCLFontCollection>();
		if (cfg != null) {
			FontResolver fontResolver = new DefaultFontResolver(userAgent);
			FontEventListener listener = new FontEventAdapter(userAgent.getEventBroadcaster());
			List<PCLFontInfo> fontList = buildFontList(cfg, fontResolver, listener);
			fontCollections.add(new PCLFontCollection(fontList));
		}
		fontManager.setup(fontInfo,
				fontCollections.toArray(new FontCollection[fontCollections.size()]));
	}

	/**
	 * Sets up the handler's fonts: the PCL fonts of its renderer configuration.
	 */
	@Override
	public void setupFontInfo(IFDocumentHandler documentHandler, FontInfo fontInfo) throws FOPException {
		// The handler receives the same FontInfo that was just filled, so its fonts include the
		// configured PCL fonts.
		fillFontInfoFromConfiguration(fontInfo, getRendererConfig(documentHandler.getMimeType()));
		documentHandler.setFontInfo(fontInfo);
	}

	/**
	 * @see org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator#configure(org.apache.fop.render.intermediate.IFDocumentHandler)
	 */
	@Override
	public void configure(IFDocumentHandler documentHandler) throws FOPException {
		// FOP's standard PCL settings are applied even when there is no renderer configuration.
		// The settings below are added only when one exists.
		mFopPclConfigurator.configure(documentHandler);
		Configuration cfg = super.getRendererConfig(documentHandler.getMimeType());

		if (cfg != null) {
			final PCLDocumentHandler pclDocumentHandler = (PCLDocumentHandler) documentHandler;

			// PCL units are fixed at 300 per inch, the same value the printer fonts use in
			// buildFont.
			pclDocumentHandler.setUnitsOfMeasure(UNITS_OF_MEASURE);
			try {
				/*
				 * configure paper source mapping
				 */
				PaperSourceMapper paperSourceMapper = new PCLPaperSourceMapper(documentHandler);
				// getChild without false returns an empty element when paper-sources is absent, so
				// a mapper is always set, possibly with no entries.
				Configuration paperSources = cfg.getChild("paper-sources");
				paperSourceMapper.put(paperSources);
				// clarify whether we can avoid setting more than once
				pclDocumentHandler.setPaperSourceMapper(paperSourceMapper);

				/*
				 * configure output tray mapping
				 */
				OutputTrayMapper outputTrayMapper = new OutputTrayMapper(documentHandler);
				// Output trays follow the same rule: the mapper is created and set even without an
				// output-trays element.
				Configuration outputTrays = cfg.getChild("output-trays");
				outputTrayMapper.put(outputTrays);
				pclDocumentHandler.setOutputTrayMapper(outputTrayMapper);

				/*
				 * configure macro ranges and prepare macro manager
				 */
				Configuration resources = cfg.getChild("resources");
				// The macro resource handler is always installed; it reads its settings from
				// resources, which may be empty.
				PCLMacroResourceHandler macroManager = new PCLMacroResourceHandler();
				macroManager.configure(resources, userAgent, log);
				pclDocumentHandler.setResourceHandler(macroManager);

				// An image macro manager is created only when a macro-range element is present.
				Configuration macroRange = cfg.getChild("macro-range", false);
				if (macroRange != null) {
					PCLImageMacroManager imageMacroManager = new PCLImageMacroManager(macroRange);
					pclDocumentHandler.setImageMacroManager(imageMacroManager);
				}

				/**
				 * configure pdf to pcl scalable font unit converter corresponding to the configuration
				 * 
				 */
				// <scalable-font-unit-converter class="..."/>
				Configuration unitConvClass = cfg.getChild("scalable-font-unit-converter", false);
				if (unitConvClass != null) {
					String unitConverterClassName = unitConvClass.getAttribute("class");
					// The class is loaded with the thread's context class loader, and only the
					// Class is stored on the handler. A missing class becomes a FOPException that
					// is not passed through LogUtil, so it is thrown even when validation is not
					// strict.
					try {
						Class unitConverter = Thread.currentThread().getContextClassLoader()
								.loadClass(unitConverterClassName);
						pclDocumentHandler.setScalableFontUnitConverter(unitConverter);
					}
					catch (ClassNotFoundException e) {
						throw new FOPException(
								"Class defined as unit converter for scalable pcl fonts not found [class="
										+ unitConverterClassName + "]", e);
					}
				}

				// configure hpgl
				pclDocumentHandler.setHpglLeftOffsetCorrection(cfg.getChild("hpgl-left-offset-correction")
						.getValueAsBoolean(false));

				// Passing true ensures an empty array when finishing-presets is absent. Each
				// preset is validated and registered in document order.
				final Configuration[] finishingPresets = cfg.getChild("finishing-presets", true)
						.getChildren("finishing-preset");

				for (final Configuration finishingPreset : finishingPresets) {
					configureFinishingPreset(pclDocumentHandler, finishingPreset);
				}
			}
			catch (ConfigurationException e) {
				// Configuration errors from any step above go through the same strict-or-log rule
				// as font building. I/O errors are always treated as strict.
				LogUtil.handleException(log, e, userAgent.getFactory().validateUserConfigStrictly());
			}
			catch (IOException e) {
				LogUtil.handleException(log, e, true);
			}
		}
	}

	/**
	 * Registers one finishing preset with the handler's PJL snippet manager. It needs a non-empty
	 * name and a pjl-snippet whose text is a non-empty URI; the URI is stored under the preset
	 * name.
	 */
	private static void configureFinishingPreset(final PCLDocumentHandler pclDocumentHandler,
			final Configuration finishingPreset) throws ConfigurationException {
		final String name = finishingPreset.getAttribute("name");

		if (name == null || name.isEmpty()) {
			throw new ConfigurationException("Invalid finishing preset: Missing name.", finishingPreset);
		}

		final Configuration pjlSnippet = finishingPreset.getChild("pjl-snippet");
		if (pjlSnippet == null) {
			throw new ConfigurationException("Invalid finishing preset: Missing PJL snippet.", finishingPreset);
		}

		final String uri = pjlSnippet.getValue();
		if (uri == null || uri.isEmpty()) {
			throw new ConfigurationException("Invalid medium-finishing-control URI.", pjlSnippet);
		}

		pclDocumentHandler.getPJLSnippetManager().configureSnippet(
				PJLSnippetManager.PJLSnippetType.FINISHING_PRESET, name, uri);
	}
}
