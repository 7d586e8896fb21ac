package de.dorrevia.mtext.format.extensions.afp.afpbox.g2d;

import de.dorrevia.fontbox.cff.AFMFormatter;
import de.dorrevia.fontbox.cff.CFFFont;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.exceptions.FontRuntimeException;

/**
 * Extracts {@link GlyphVector} instances.
 */
final class AFPImageAWTGlyphVectorBuilder
{
	/**
	 * Largest accepted gap between a transform's first column and the indirect-similarity column
	 * built from its second column, relative to the second column's length (3%).
	 */
	private static final double TRANSFORM_TOLERANCE_RELATIVE = 0.03;
	
	private final Graphics2D mG2D;
	private AFPImageG2DExtension mAFPImageG2DExtension;
	private final AFPImageFontMapper mFontMapper;
	final Map<AFPPaintFont, Font> mOnTheFlyAWTFontCache;
	
	public AFPImageAWTGlyphVectorBuilder(Graphics2D g2d, AFPImageFontMapper fontMapper, Map<AFPPaintFont, Font> onTheFlyAWTFontCache)
	{
		mG2D = g2d;
		// Every later call depends on this extension, so a Graphics2D without the rendering hint
		// is rejected here.
		mAFPImageG2DExtension = (AFPImageG2DExtension) mG2D.getRenderingHint(AFPImageRenderingHints.KEY_AFP_IMAGE_G2D_EXTENSION);
		if (mAFPImageG2DExtension == null)
			throw new IllegalArgumentException(String.format("%s accepts only Graphics2D that supports %s.",
					AFPImageAWTGlyphVectorBuilder.class.getName(),
					AFPImageG2DExtension.class.getName()));
		mFontMapper = fontMapper;
		mOnTheFlyAWTFontCache = onTheFlyAWTFontCache;
	}
	
	/**
	 * Extract maximum number of glyphs from the passed {@code glyphVector} that can
	 * be collected into one big {@link GlyphVector}. Any extracted glyphs will be
	 * removed from the passed {@code glyphVector}.
	 * @param glyphVector
	 * @param afpFont
	 * @return {@link GlyphVector}. {@code null} might be returned.
	 * @throws IOException indicates the failure.
	 */
	public GlyphVector extractAWTGlyphVector(List<AFPPositionedGlyph> glyphVector, AFPPaintFont afpFont) throws IOException
	{
		// A configured AWT font takes precedence; null means no mapping, and on-the-fly conversion
		// is tried next.
		AFPImageFontMapper.LookupResult fontLookupResult = mFontMapper.lookup(afpFont);
		
		// configured AWT font?
		if (fontLookupResult != null)
			return doExtractAWTGlyphVectorConfiguredFont(glyphVector, afpFont, fontLookupResult);
		
		// embedded AFP font? -> convert it on-the-fly to fake AWT font
		if (mAFPImageG2DExtension.supportsEmbeddedAFPFonts())
			return doExtractAWTGlyphVectorOnTheFlyFont(glyphVector, afpFont);
		
		// not found
		return null;
	}
	
	private GlyphVector doExtractAWTGlyphVectorConfiguredFont(List<AFPPositionedGlyph> glyphVector, AFPPaintFont afpFont, AFPImageFontMapper.LookupResult fontLookupResult)
	{
		// The instanceof test also rejects null metrics; returning null leaves every glyph in the
		// list.
		if (! (fontLookupResult.mFontMetrics instanceof Typeface))
		{
			// AWT font is configured, but the available font metrics are not available it seems.
			return null;
		}
		Font awtFont = fontLookupResult.mAWTFont;
		Typeface typeface = (Typeface) fontLookupResult.mFontMetrics;
		
		// try to determine capitalM height from available Typeface
		int capitalMHeight = typeface.getCapHeight(1);
		// A cap height of 0 is treated as unknown; with null, glyphs that have absolute metrics
		// are skipped in calculateAWTTransform.
		return doExtractAWTGlyphVector(glyphVector, afpFont, awtFont, typeface, (capitalMHeight != 0) ? capitalMHeight : null);
	}
	
	private GlyphVector doExtractAWTGlyphVectorOnTheFlyFont(List<AFPPositionedGlyph> glyphVector, AFPPaintFont afpFont) throws IOException
	{
		// Conversion failures arrive as AFPImageFontConvertException and give null; any other
		// IOException reaches the caller.
		try
		{
			AFPImageFontConverter convertedFont = new AFPImageFontConverter(afpFont);
			mAFPImageG2DExtension.embedAFPFont(convertedFont);
			
			Font awtFont = convertedFont.getAWTFont();
			return doExtractAWTGlyphVector(glyphVector, afpFont, awtFont, null, getCapitalMHeight(awtFont));
		}
		catch (AFPImageFontConvertUtil.AFPImageFontConvertException ex)
		{
			return null;
		}
	}
	
	/**
	 * Capital M height scaled by NORMALIZED_FONT_UNITS, e.g. a visual height of 0.7 gives 700.
	 * Null means absolute-metric glyphs of this font cannot be placed.
	 */
	private static Number getCapitalMHeight(Font awtFont)
	{
		try
		{
			FontRenderContext frc = new FontRenderContext(AffineTransform.getScaleInstance(AFPImageFontConvertUtil.NORMALIZED_FONT_UNITS, AFPImageFontConvertUtil.NORMALIZED_FONT_UNITS), RenderingHints.VALUE_TEXT_ANTIALIAS_ON, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			GlyphVector glyphVector = awtFont.createGlyphVector(frc, "M");
			double capitalMHeight = glyphVector.getVisualBounds().getHeight();
			return capitalMHeight * AFPImageFontConvertUtil.NORMALIZED_FONT_UNITS;
		}
		catch (NullPointerException | FontRuntimeException ex)
		{
			// AWT fonts might throw this exception if not properly set up
			return null;
		}
	}
	
	/**
	 * Moves every glyph of afpFont that AWT can draw out of the list, which must therefore be
	 * mutable. Glyphs of other fonts and rejected glyphs stay in their original order. If nothing
	 * matches, the result is null and the list is unchanged.
	 */
	private GlyphVector doExtractAWTGlyphVector(List<AFPPositionedGlyph> glyphVector, AFPPaintFont afpFont, Font awtFont, Typeface typeface, Number capitalMHeight)
	{
		// collect Unicode characters that are contained in the AWT font
		StringBuilder stringBuilder = new StringBuilder();
		List<AffineTransform> transforms = new ArrayList<>();
		Iterator<AFPPositionedGlyph> it = glyphVector.iterator();
		while (it.hasNext())
		{
			AFPPositionedGlyph glyph = it.next();
			// Identity comparison: an equal but distinct AFPPaintFont instance counts as a
			// different font.
			if (glyph.mFont != afpFont)
				continue;
			
			// estimate Unicode code point based on character GID and optional glyph ID
			char character = estimateUnicodeCodePoint(glyph);
			
			// is code point is in the UNICODE PUA then it can't get resolved by the AWT font
			if ((character >= '\uE000') && (character <= '\uF8FF'))
				continue;
			// code point beyond PUA is currently not supported
			if (character >= '\uFB10')
				continue;
			
			// if a typeface is available then check if this code point is available
			if ((typeface != null) && (! typeface.hasChar(character, 0)))
				continue;
			
			// estimate AWT glyph transformation
			AffineTransform transform = calculateAWTTransform(glyph, capitalMHeight);
			// A glyph without a usable transform stays in the list.
			if (transform == null)
				continue;
			
			// Character i of the string is paired with transform i below, so both are appended
			// together or not at all.
			stringBuilder.append(character);
			// include glyph information for this character
			transforms.add(transform);
			
			// done -> remove it from the glyph vector
			it.remove();
		}
		if (stringBuilder.length() == 0)
			return null;
		
		// create vector that got successfully extracted from the given font
		GlyphVector awtGlyphVector = awtFont.createGlyphVector(mG2D.getFontRenderContext(), stringBuilder.toString());
		// set transformations for each glyph
		for (int i = 0; i < transforms.size(); i++)
		{
			// the glyph transform carries the whole position, so the glyph position is reset
			awtGlyphVector.setGlyphPosition(i, new Point2D.Double(0, 0));
			awtGlyphVector.setGlyphTransform(i, transforms.get(i));
		}
		return awtGlyphVector;
	}
	
	/** Get best-effort estimate of character data. */
	private static char estimateUnicodeCodePoint(AFPPositionedGlyph glyph)
	{
		String glyphName = (glyph.mGlyphID instanceof String) ? (String) glyph.mGlyphID : null;
		return AFPImageFontConvertUtil.estimateUnicodeCodePoint(glyphName, glyph.mCharacterGID);
	}
	
	/** Prepare String/glyph matrix for AWT glyph vector. */
	static AffineTransform calculateAWTTransform(AFPPositionedGlyph glyph, Number capitalMHeight)
	{
		// Only rotation-0 metrics are used. A null result leaves the glyph in the list: metrics
		// are missing, or the result is not close to an indirect similarity.
		AFPPaintFontMetrics fontMetrics = glyph.mFont.mMetricsMap.get(AFPRotation.ROTATION_0);
		if (fontMetrics == null)
			return null;
		
		double relativeToAbsoluteUnitsY = fontMetrics.mMetricUnitsPerUnitBaseY;
		double relativeToAbsoluteUnitsX = fontMetrics.mMetricUnitsPerUnitBaseX;
		// Logical metrics scale by their units per unit base. Absolute metrics scale by the ratio
		// of the AFP to the AWT capital M, e.g. 1000 × 700 / 700 = 1000, with one factor for both
		// axes.
		if (fontMetrics.mMetricUnitBaseY != UnitBase.LOGICAL)
		{
			// If absolute metrics are provided then we must have a capitalM in order to scale correctly.
			// In normal case the capitalM metric is defined in the metrics file for an AFP font.
			if ((fontMetrics.mCapitalMHeight == null) || (capitalMHeight == null))
				return null;
			
			// Compute the fontmetrics difference in order to scale the letter differently
			relativeToAbsoluteUnitsX = (AFPImageFontConvertUtil.NORMALIZED_FONT_UNITS * fontMetrics.mCapitalMHeight) / capitalMHeight.doubleValue();
			relativeToAbsoluteUnitsY = relativeToAbsoluteUnitsX;
		}
		
		AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics = fontMetrics.getCharacterMetricsAllowAlternativeGIDs(glyph.mCharacterGID);
		if (characterMetrics == null)
			return null;
		
		// estimate glyph box
		double descenderDepth = characterMetrics.mDescenderDepth;
		double height = characterMetrics.mAscenderHeight + descenderDepth;
		
		// estimate font dimensions with UL corner at x0, y1
		double aSpace = characterMetrics.mASpace;
		double bSpace = characterMetrics.mBSpace;
		
		// compute matrix/transform
		
		// transform AFP -> Java2D
		// user unit = 1000; 
		// use the postScript definition: A glyph's 1/1/1 range fits completely into its em box
		AffineTransform awtTransform = new AffineTransform(
				relativeToAbsoluteUnitsX / bSpace
				, 0
				, 0
				, (-relativeToAbsoluteUnitsY / height)
				, (-aSpace) / bSpace
				, descenderDepth / height
				);
		
		// adjust character position (rotation, scale, translation)
		awtTransform.preConcatenate(glyph.mTransform);
		
		// check if the transformation is compatible to AWT font geometry
		// (relative to vertical axis)
		if (! isIndirectSimilarityWithinTolerance(awtTransform))
			return null;
		
		//
		// adjust transform to AWT font special geometry
		// (relative to vertical axis)
		//
		// constructor order:
		//   m00, m10, m01, m11, m02, m12
		awtTransform.setTransform(-awtTransform.getScaleY(), awtTransform.getShearX(), awtTransform.getShearX(), awtTransform.getScaleY(), awtTransform.getTranslateX(), awtTransform.getTranslateY());
		
		// The first column was rebuilt from the second, so any deviation the tolerance check
		// allowed is dropped. For example, scaleX 1.0 with scaleY -1.02 becomes 1.02 and -1.02.
		return awtTransform;
	}
	
	/** Indicates if AWT is able to create an indirect similarity.
	 * @param awtTransform
	 * @return {@code true} if the deviation is within tolerance, {@code false} else.
	 */
	private static boolean isIndirectSimilarityWithinTolerance(AffineTransform awtTransform)
	{
		// AWT supports either a direct or an indirect similarity
		// -> check if the matrix belongs to the subgroup of rigid transformations
		double normY = Point2D.distance(
				awtTransform.getShearX(), awtTransform.getScaleY(),
				0, 0
				);
		// Compares (m00, m10) with (-m11, m01), the shape of an indirect similarity. E.g. scaleX
		// 1.0, scaleY -1.02 and no shear give 0.02 / 1.02 ≈ 0.0196, which passes. A zero second
		// column yields NaN or infinity and fails.
		double relationError = Point2D.distance(
				awtTransform.getScaleX(), awtTransform.getShearY(),
				-awtTransform.getScaleY(), awtTransform.getShearX()
				) / normY;
		return relationError <= TRANSFORM_TOLERANCE_RELATIVE;
	}
	
	/**
	 * Builds each product lazily and keeps it per instance; one CFF font feeds both the PFB and
	 * the AFM bytes. As an inner class it writes into the builder's shared on-the-fly cache.
	 */
	private class AFPImageFontConverter implements AFPImageG2DExtension.AFPImageFontDataProvider
	{
		private final AFPPaintFont mAFPFont;
		private CFFFont mCFFFont = null;
		private Font mAWTFont = null;
		private byte[] mPFBBytes = null;
		private byte[] mAFMBytes = null;
		
		public AFPImageFontConverter(AFPPaintFont afpFont)
		{
			mAFPFont = afpFont;
		}
		
		private CFFFont getCFFFont() throws IOException
		{
			if (mCFFFont == null)
				mCFFFont = AFPImageFontConvertUtil.convertAFPBox2CFFFont(mAFPFont);
			return mCFFFont;
		}
		
		@Override
		public byte[] getPFBBytes() throws IOException
		{
			if (mPFBBytes == null)
			{
				CFFFont cffFont = getCFFFont();
				mPFBBytes = AFPImageFontConvertUtil.convertCFFFont2PFB(cffFont);
			}
			
			return mPFBBytes;
		}
		
		@Override
		public Font getAWTFont() throws IOException
		{
			// reuse a font that was already created for this AFP font
			if (mAWTFont == null)
				mAWTFont = mOnTheFlyAWTFontCache.get(mAFPFont);
			
			// On a cache miss a new AFPFontAWT is stored under the original AFP font, so later
			// converters for the same key reuse it.
			if (mAWTFont == null)
			{
				mAWTFont = new AFPFontAWT
					(
					new AFPPaintFont(mAFPFont.mFontDescriptor, mAFPFont.mGlyphData, mAFPFont.mMetricsMap)
					);
				
				mOnTheFlyAWTFontCache.put(mAFPFont, mAWTFont);
			}
			
			return mAWTFont;
		}
		
		// Some APIs might require an AFM compatible structure.
		@Override
		public byte[] getAFMBytes() throws IOException
		{
			if (mAFMBytes == null)
			{
				CFFFont cffFont = getCFFFont();
				mAFMBytes = AFMFormatter.format(cffFont);
			}
			
			return mAFMBytes;
		}
	}
	
}
