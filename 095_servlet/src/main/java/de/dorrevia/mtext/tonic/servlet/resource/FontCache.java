/*
 * Builds font metric records for a font family, style, weight and Unicode range. On a cache miss
 * it asks the font service of the "preview" destination for the font's metrics. It copies the
 * global values and the width of every character in the range that has a positive width into an
 * AutoBean FontMetric. It caches that record per key whenever a providers hash is given.
 * getFontResource uses the same service lookup and style mask to hand back the raw font data,
 * without caching.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import com.google.web.bindery.autobean.vm.AutoBeanFactorySource;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.format.FopFontService;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.intermediate.DestinationConfigurationHelper;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.font.UnicodeRange;
import de.dorrevia.mtext.tonic.service.FontInfoFactory;
import de.dorrevia.mtext.tonic.utils.shared.font.FontMetric;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.fop.apps.FOPException;

public class FontCache {

	/**
	 * Holds assembled metric records under the string key built in getFontMetric; entries are only
	 * added when a providers hash is present.
	 */
	private final Cache<String, FontMetric> mFontMetricCache = new Cache<String, FontMetric>(4096L);

	public FontCache() {
	}

	public FontMetric getFontMetric(String fontFamily, String fontStyle, String fontWeight, int unicodeRangeIdentifier,
	            IResourceProvider provider, String providersHash) throws MissingFontException, FOPException,
	            ConfigurationException {
		// The key holds the style mask, range identifier, provider hash and font family. When
		// providersHash is null the key contains "null", but it is then neither looked up nor stored.
		String fontMetricKey = toFontStyle(fontStyle, fontWeight) + "." + unicodeRangeIdentifier + "." + providersHash
		            + "." + fontFamily;

		FontMetric fontMetric;

		// Without a providers hash the cache is bypassed both here and when storing below, so
		// every such call builds a fresh record.
		if (providersHash != null) {
			fontMetric = mFontMetricCache.find(fontMetricKey);
		}
		else {
			fontMetric = null;
		}

		if (fontMetric == null) {

			// The AutoBean factory produces an empty FontMetric bean that the following setters
			// fill in.
			FontInfoFactory fontInfoFactory = AutoBeanFactorySource.create(FontInfoFactory.class);

			fontMetric = fontInfoFactory.fontMetric().as();

			// A new helper and font service are obtained on every cache miss.
			FopFontService fontService = getFontService(provider);

			// The style mask is recomputed rather than parsed from the string key, e.g. "italic"
			// with "bold" gives ITALICS.mask() | BOLD.mask().
			FontMetricsKey key = new FontMetricsKey(fontFamily, toFontStyle(fontStyle, fontWeight));

			FontMetrics fontMetrics = fontService.getFontMetric(key);

			fontMetric.setFontFamily(fontMetrics.getFontFamily());
			fontMetric.setUnderlineOffset(fontMetrics.getUnderlineOffset(1000));
			fontMetric.setUnderlineThickness(fontMetrics.getUnderlineThickness(1000));
			fontMetric.setAscent(fontMetrics.getAscent(1000));
			fontMetric.setDescent(fontMetrics.getDescent(1000));
			fontMetric.setLeading(fontMetrics.getLeading(1000));
			// The default width is queried with the character '\0'.
			fontMetric.setDefaultCharWidth(fontMetrics.getDefaultCharWidth('\0', 1000));

			ArrayList<Character> characters = new ArrayList<Character>();
			ArrayList<Integer> charWidths = new ArrayList<Integer>();

			UnicodeRange unicodeRange = UnicodeRange.forIdentifier(unicodeRangeIdentifier);

			int[] ranges = unicodeRange.getRanges();

			// The ranges array holds flat pairs of inclusive bounds, e.g. {a, b, c, d} gives two
			// calls, a..b and c..d. The i + 1 < length test stops before an unpaired trailing
			// element.
			for (int i = 0; i + 1 < ranges.length; i += 2) {
				getCharsWidth(ranges[i], ranges[i + 1], characters, charWidths, fontMetrics);
			}

			// Characters and widths were appended together, so index i of the resulting string
			// matches index i of charWidths.
			char[] chars = new char[characters.size()];

			for (int i = 0; i < characters.size(); i++) {
				chars[i] = characters.get(i);
			}

			fontMetric.setUnicodeRange(unicodeRangeIdentifier);
			fontMetric.setChars(new String(chars));
			fontMetric.setCharWidths(charWidths);

			if (providersHash != null) {
				mFontMetricCache.add(fontMetricKey, fontMetric);
			}
		}

		return fontMetric;
	}

	private FopFontService getFontService(IResourceProvider provider) throws ConfigurationException, FOPException {
		DestinationConfigurationHelper helper = new DestinationConfigurationHelper(provider);

		FopFontService fontService = helper.getFontService("preview");

		return fontService;
	}

	/**
	 * Only the exact strings "italic" and "bold" set a bit; null or any other value leaves that
	 * bit 0, so ("normal", "400") yields 0.
	 */
	private int toFontStyle(String fontStyle, String fontWeight) {
		int result = 0;

		if ("italic".equals(fontStyle)) {
			result |= FontStyle.ITALICS.mask();
		}

		if ("bold".equals(fontWeight)) {
			result |= FontStyle.BOLD.mask();
		}

		return result;
	}

	/**
	 * Walks rangeMin through rangeMax inclusive and appends only characters whose width is above
	 * 0, always adding to both lists together so they stay parallel.
	 */
	private void getCharsWidth(int rangeMin, int rangeMax, List<Character> characters, List<Integer> integers,
	            FontMetrics fontMetrics) {
		for (int i = rangeMin; i <= rangeMax; i++) {
			char c = (char) i;
			int width = fontMetrics.getCharWidth(c, 1000);
			if (width > 0) {
				characters.add(c);
				integers.add(width);
			}
		}
	}

	public InputStream getFontResource(String fontFamily, String fontStyle, String fontWeight, IResourceProvider provider,
	            String providersHash) throws ConfigurationException, MissingFontException, FOPException, IOException {

		final FopFontService fontService = getFontService(provider);

		final FontMetricsKey key = new FontMetricsKey(fontFamily, toFontStyle(fontStyle, fontWeight));

		return fontService.getFontResource(key);
	}
}
