/*
 * Turns PCL positioned characters into AWT glyph vectors, one font per call, and removes each
 * consumed character from the caller's list so later calls see only what is left. There are two
 * paths. The configured path maps a printer font to a FOP font triplet, translates codes to
 * Unicode through the symbol set and checks them against FOP metrics. The on-the-fly path wraps
 * the PCL font itself as a PCLFontAWT, caches it in a shared map and embeds it via the extension.
 * Both give each glyph the inverse font transform followed by its own character transform.
 */
package de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d;

import de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts.PCLFontAWT;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLUnboundFont;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLPositionedCharacter;
import de.dorrevia.mtext.pclbox.paint.fonts.symbolset.PCLSymbolSet;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.awt.AWTFontWithTriplet;
import org.apache.fop.fonts.awt.FakeAWTFont;
import org.apache.fop.render.java2d.FontMetricsMapper;

/**
 * Builds {@link GlyphVector}s in AWT representation to be painted on a {@link Graphics2D}.
 */
public class PCLImageAWTGlyphVectorBuilder {
	/**
	 * Font size passed to {@link FontMetricsMapper#getFont(int)}.
	 */
	private static final int FOP_FONT_SIZE_NORMALIZED = 1000;

	private final Graphics2D mG2D;
	private final PCLImageG2DExtension mPCLImageG2DExtension;
	private final FontInfo mFontInfo;
	private final Map<PCLUnboundFont, FontTriplet> mMapPrinterFontsToTriplets;
	private final Map<PCLFont, PCLFontAWT> mOnTheFlyAWTFontCache;

	public PCLImageAWTGlyphVectorBuilder(Graphics2D g2d, FontInfo fontInfo, Map<PCLUnboundFont, FontTriplet> mapPrinterFontsToTriplets, Map<PCLFont, PCLFontAWT> onTheFlyAWTFontCache) {
		mG2D = g2d;

		// The extension comes from a rendering hint. The constructor fails fast when the hint is
		// absent, so later methods can use it without a null check.
		mPCLImageG2DExtension = (PCLImageG2DExtension) mG2D.getRenderingHint(PCLImageRenderingHints.KEY_PCL_IMAGE_G2D_EXTENSION);
		if (mPCLImageG2DExtension == null) {
			throw new IllegalArgumentException(String.format("%s accepts only Graphics2D that supports %s.",
					PCLImageAWTGlyphVectorBuilder.class.getName(), PCLImageG2DExtension.class.getName()));
		}

		mFontInfo = fontInfo;
		mMapPrinterFontsToTriplets = mapPrinterFontsToTriplets;
		mOnTheFlyAWTFontCache = onTheFlyAWTFontCache;
	}

	/**
	 * @param remainingGlyphVector contains character codes that still aren't processed.
	 *                             Glyphs that get extracted from this vector will be removed.
	 * @param pclUnboundFont       the printer font. The {@link GlyphVector} has to graphics from this printer font.
	 * @return a {@link GlyphVector} which contains all glyphs from that printer font or null if the information can't
	 * be found.
	 */
	public GlyphVector extractAWTGlyphVectorConfiguredFont(List<PCLPositionedCharacter> remainingGlyphVector, PCLUnboundFont pclUnboundFont) throws IOException {
		// Computed lazily from the font of the first accepted character and then reused for the
		// rest of the loop.
		AffineTransform inverseFontTransform = null;

		FontTriplet fontTriplet = mMapPrinterFontsToTriplets.get(pclUnboundFont);
		if (fontTriplet == null) {
			// With no triplet mapping, nothing is removed and the caller gets null.
			return null;
		}

		String fontKey = mFontInfo.getInternalFontKey(fontTriplet);
		FontMetrics fontMetrics = mFontInfo.getMetricsFor(fontKey);

		StringBuilder charCodes = new StringBuilder();
		List<AffineTransform> transforms = new ArrayList<>();
		Iterator<PCLPositionedCharacter> it = remainingGlyphVector.iterator();
		while (it.hasNext()) {
			PCLPositionedCharacter positionedCharacter = it.next();
			PCLFont pclFont = positionedCharacter.mFont;
			// Only characters bound to this exact unbound font are taken; all others stay in the
			// list for other passes.
			if (!(pclFont instanceof PCLUnboundFont.PCLFontBinding)) {
				continue;
			}
			PCLUnboundFont.PCLFontBinding fontBinding = (PCLUnboundFont.PCLFontBinding) pclFont;
			if (fontBinding.getUnboundFont() != pclUnboundFont) {
				continue;
			}

			PCLSymbolSet symbolSet = fontBinding.getSymbolSet();
			// A code that is not in the symbol set is left in the list.
			PCLSymbolSet.PCLSymbolSetItem pclSymbolSetItem = symbolSet.mMapCodepointToItem.get(positionedCharacter.mCodepoint);
			if (pclSymbolSetItem == null) {
				continue;
			}

			char c = (char) pclSymbolSetItem.mUnicodeCodepoint;
			// Unicode values in E000–F8FF and anything from FB10 up are skipped and remain in the
			// list.
			if (c >= 0xE000 && c <= 0xF8FF || c >= 0xFB10) {
				continue;
			}
			// Characters the FOP metrics cannot render are also left in the list.
			if (!fontMetrics.hasChar(c, 0)) {
				continue;
			}

			inverseFontTransform = calculateInverseFontTransformIfAbsent(pclFont, inverseFontTransform);
			AffineTransform transform = calculateAWTTransform(positionedCharacter, inverseFontTransform);
			if (transform == null) {
				continue;
			}

			// The char and its transform are appended together to keep indices aligned, and
			// removal happens only after both succeed.
			charCodes.append(c);
			transforms.add(transform);
			it.remove();
		}

		// An empty result means nothing matched, so null is returned and the list is unchanged.
		if (charCodes.length() == 0) {
			return null;
		}

		// Return AWT font and GlyphVector
		Font awtFont = makeAWTFontConfigured(fontTriplet, fontMetrics);
		return makeAWTGlyphVector(awtFont, charCodes.toString(), transforms);
	}

	/**
	 * @param remainingGlyphVector contains character codes that still aren't processed.
	 *                             Glyphs that get extracted from this vector will be removed.
	 * @param pclFont              the printer font. The {@link GlyphVector} has to graphics from this printer font.
	 * @return a {@link GlyphVector} which contains all glyphs from that printer font or null if the information can't
	 * be found.
	 */
	public GlyphVector extractAWTGlyphVectorOnTheFlyFont(List<PCLPositionedCharacter> remainingGlyphVector, PCLFont pclFont) throws IOException {
		// Without embedded-font support this path returns null and leaves the list untouched.
		if (!mPCLImageG2DExtension.supportsEmbeddedPCLFonts()) {
			return null;
		}
		AffineTransform inverseFontTransform = null;

		PCLFontAWT awtFont = getAWTFontOnTheFly(pclFont);

		// The font is embedded before the loop, so this happens even when no character matches and
		// null is returned.
		mPCLImageG2DExtension.embedPCLFont(awtFont);

		StringBuilder charCodes = new StringBuilder();
		List<AffineTransform> transforms = new ArrayList<>();

		// glyphs 'on the fly'
		Iterator<PCLPositionedCharacter> it = remainingGlyphVector.iterator();
		while (it.hasNext()) {
			PCLPositionedCharacter positionedCharacter = it.next();
			// Matching is by identity with the given PCLFont, not by binding as in the configured
			// path.
			if (positionedCharacter.mFont != pclFont) {
				continue;
			}

			inverseFontTransform = calculateInverseFontTransformIfAbsent(pclFont, inverseFontTransform);
			AffineTransform transform = calculateAWTTransform(positionedCharacter, inverseFontTransform);
			if (transform == null) {
				continue;
			}

			// The raw PCL code is used as the char, with no symbol-set lookup.
			charCodes.append((char) positionedCharacter.mCodepoint);
			transforms.add(transform);
			it.remove();
		}

		if (charCodes.length() == 0) {
			return null;
		}

		// Return AWT font and GlyphVector
		return makeAWTGlyphVector(awtFont, charCodes.toString(), transforms);
	}

	/**
	 * Returns the inverse of the font transform at size 1.0, or the passed value unchanged if it
	 * is already set. For example, if the font transform is scale(12) and a character transform is
	 * translate(100,200)·scale(12), the combined AWT transform is just translate(100,200). A
	 * non-invertible font transform raises IllegalStateException.
	 */
	private static AffineTransform calculateInverseFontTransformIfAbsent(PCLFont pclFont, AffineTransform inverseFontTransform) throws IOException {
		if (inverseFontTransform == null) {
			PCLFontDescriptor fontDescriptor = pclFont.getFontDescriptor();
			inverseFontTransform = fontDescriptor.getFontTransform(1.0f);
			try {
				inverseFontTransform.invert();
			} catch (NoninvertibleTransformException e) {
				throw new IllegalStateException("Non-invertible font transform.");
			}
		}
		return inverseFontTransform;
	}

	private static AffineTransform calculateAWTTransform(PCLPositionedCharacter positionedCharacter, AffineTransform inverseFontTranform) throws IOException {
		AffineTransform awtTransform = new AffineTransform(inverseFontTranform);
		// preConcatenate applies the inverse font transform first and the character transform
		// after it.
		awtTransform.preConcatenate(positionedCharacter.mTransform);
		return awtTransform;
	}

	/**
	 * A FontMetricsMapper yields a real AWT font at size 1000 tagged with the triplet. Any other
	 * metrics fall back to a FakeAWTFont named by the embed font name.
	 */
	private static Font makeAWTFontConfigured(FontTriplet triplet, FontMetrics fontMetrics) {
		if (fontMetrics instanceof FontMetricsMapper) {
			Font awtFont = ((FontMetricsMapper) fontMetrics).getFont(FOP_FONT_SIZE_NORMALIZED);
			return new AWTFontWithTriplet(awtFont, triplet);
		}
		return new FakeAWTFont(fontMetrics.getEmbedFontName(), triplet);
	}

	/**
	 * The cache is keyed by PCLFont and shared through the constructor's map. A live clone of the
	 * font is wrapped only on the first request.
	 */
	private PCLFontAWT getAWTFontOnTheFly(PCLFont pclFont) throws IOException {
		PCLFontAWT awtFont = mOnTheFlyAWTFontCache.get(pclFont);
		if (awtFont == null) {
			awtFont = new PCLFontAWT(pclFont.cloneLiveInstance());
			mOnTheFlyAWTFontCache.put(pclFont, awtFont);
		}
		return awtFont;
	}

	private GlyphVector makeAWTGlyphVector(Font awtFont, String string, List<AffineTransform> transforms) {
		// Relies on glyph i matching charCodes index i and transforms index i.
		GlyphVector awtGlyphVector = awtFont.createGlyphVector(mG2D.getFontRenderContext(), string.toString());
		for (int i = 0; i < transforms.size(); i++) {
			// Each position is reset to the origin, so placement comes entirely from the glyph
			// transform.
			awtGlyphVector.setGlyphPosition(i, new Point2D.Double(0, 0));
			awtGlyphVector.setGlyphTransform(i, transforms.get(i));
		}
		return awtGlyphVector;
	}
}
