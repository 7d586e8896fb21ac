/*
 * Builds an Adobe CFF font from an AFP paint font's rotation-0 metrics and glyph outlines, so that
 * a native AFP font can be handed to AWT-based code. convertAFPBox2CFFFont first derives one
 * user-to-font scale (through estimateUserToFontTransform, and estimateFontSizePx for absolute
 * metrics) and then, for each character, estimates a Unicode character, maps it to a standard
 * glyph name, positions its outline box with makeUserToGlyphTransform and adds it to the producer.
 * convertCFFFont2PFB can then serialize the result as Type 1 PFB bytes. All members are static and
 * keep no state between calls.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox.g2d;

import de.dorrevia.fontbox.cff.CFFFont;
import de.dorrevia.fontbox.cff.OnTheFlyCFFProducer;
import de.dorrevia.fontbox.cff.Type1FontFormatter;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.Normalizer;
import java.text.StringCharacterIterator;
import java.util.Map;

import org.apache.xmlgraphics.fonts.Glyphs;

/**
 * Provides the basis for the conversion of a native AFP font to a Adobe CFF.
 */
class AFPImageFontConvertUtil
{
	/**
	 * Target em size: both branches of estimateUserToFontTransform divide this by a per-font unit,
	 * so the font ends up with 1000 units per em.
	 */
	public static final double NORMALIZED_FONT_UNITS = 1000;
	
	/**
	 * Only static helpers; instances are never needed.
	 */
	private AFPImageFontConvertUtil()
	{}
	
	/**
	 * Extract from an AFP native font a generic Adobe CFF font.
	 * @param afpFont
	 * @return CFF font.
	 * @throws AFPException
	 * @throws AFPImageFontConvertException indicates conversion problems
	 */
	public static CFFFont convertAFPBox2CFFFont(AFPPaintFont afpFont) throws AFPException, AFPImageFontConvertException
	{
		// Only the upright metrics are used; other rotations in the map are ignored.
		AFPPaintFontMetrics fontMetrics = afpFont.mMetricsMap.get(AFPRotation.ROTATION_0);
		if (fontMetrics == null)
			throw new AFPImageFontConvertException("Missing font metrics for rotation 0.");
		
		// Example: logical metrics with 1000 units per base on both axes give scale (1, 1), so AFP
		// metric values pass through unchanged.
		AffineTransform userToFontTransform = AFPImageFontConvertUtil.estimateUserToFontTransform(fontMetrics);
		double scaleX = userToFontTransform.getScaleX();
		double scaleY = userToFontTransform.getScaleY();
		
		OnTheFlyCFFProducer onTheFlyCFFProducer = new OnTheFlyCFFProducer();
		String fullName = extractFullName(afpFont);
		String familyName = extractFamilyName(afpFont);
		
		// Prepare basic information
		onTheFlyCFFProducer.setVersion("1.0");
		onTheFlyCFFProducer.setPSName(slugify(fullName));
		onTheFlyCFFProducer.setFullName(fullName);
		onTheFlyCFFProducer.setFamilyName(familyName);
		onTheFlyCFFProducer.setNotice("Auxiliary PFB font.");
		
		// Bold when the weight class code is above MEDIUM; italic fonts get a fixed -12 degree
		// angle.
		onTheFlyCFFProducer.setWeight(isBold(afpFont) ? "Bold" : "Roman");
		onTheFlyCFFProducer.setItalicAngle(isItalic(afpFont) ? -12 : 0);
		// Underscore position and width are in AFP metric units, so they are scaled by the
		// vertical factor and rounded to whole font units.
		onTheFlyCFFProducer.setUnderline((int) Math.round(fontMetrics.mUnderscorePosition * scaleY), (int) Math.round(fontMetrics.mUnderscoreWidth * scaleY));
		
		// Loop over all glyphs and configure them
		Rectangle2D bounds = new Rectangle2D.Double();
		for (Map.Entry<String, AFPPaintFontMetrics.AFPPaintCharacterMetrics> entry : fontMetrics.mCharacters.entrySet())
		{
			String characterGID = entry.getKey();
			AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics = entry.getValue();
			
			// Check encoding
			String glyphName = (characterMetrics.mGlyphID instanceof String) ? characterMetrics.mGlyphID.toString() : null;
			// The AFP glyph name is only used to find the character; the name stored in the CFF is
			// the standard name for that character, which can differ from the AFP one.
			char character = AFPImageFontConvertUtil.estimateUnicodeCodePoint(glyphName, characterGID);
			glyphName = Glyphs.charToGlyphName(character);
			
			// Characters without a standard glyph name (for example the replacement character
			// returned for unknown code points) are left out of the font.
			if ((glyphName == null) || glyphName.isEmpty())
			{
				// we skip unknown glyph names
				continue;
			}
			
			// we only add glyphs which we can map explicitly
			if (! onTheFlyCFFProducer.tryMapCharacterToSpecificGlyphName(character, glyphName))
			{
				// -> ensure that the character actually got added
				continue;
			}
			
			// Position glyph contours
			AffineTransform transform = AFPImageFontConvertUtil.makeUserToGlyphTransform(characterMetrics, userToFontTransform);
			// Set anew before each putGlyph, because every character has its own box.
			onTheFlyCFFProducer.setUserToGlyphTransform(transform);
			
			// Compute overall glyph bounds
			bounds.add(transform.getTranslateX(), transform.getTranslateY());
			// The two added points are the box corners. Example at scale 1 with A space 50, B
			// space 400, ascender 700, descender 200: (50, -200) and (450, 700). Since bounds
			// starts as an empty rectangle at the origin, the origin is always part of the result.
			bounds.add(transform.getTranslateX() + transform.getScaleX(), transform.getTranslateY() + transform.getScaleY());
			
			// Glyph data
			Shape outline = afpFont.mGlyphData.getGlyphShape(characterMetrics.mGlyphID);
			
			// Prepare advanced CFF dimension
			int advance = (int) Math.round(characterMetrics.mCharacterIncrement * scaleX);
			
			// Add that to the font
			onTheFlyCFFProducer.putGlyph(glyphName, outline, advance);
		}
		
		// Finalize the font
		onTheFlyCFFProducer.setBounds(bounds);
		
		return onTheFlyCFFProducer.getCFFFont();
	}
	
	public static byte[] convertCFFFont2PFB(CFFFont cffFont) throws IOException
	{
		byte[] data = Type1FontFormatter.formatPFB(cffFont);
		return data;
	}
	
	/** Estimate best-effort transform with user unit = 1000. */
	public static AffineTransform estimateUserToFontTransform(AFPPaintFontMetrics fontMetrics) throws AFPImageFontConvertException
	{
		double scaleY;
		if (fontMetrics.mMetricUnitBaseY == UnitBase.LOGICAL)
		{
			// Example: 1440 units per base gives scaleY = 1000 / 1440, about 0.694.
			scaleY = NORMALIZED_FONT_UNITS / fontMetrics.mMetricUnitsPerUnitBaseY;
		}
		else
		{
			// Absolute metrics carry no em size, so one is estimated from glyph heights.
			int fontSize = AFPImageFontConvertUtil.estimateFontSizePx(fontMetrics);
			scaleY = NORMALIZED_FONT_UNITS / fontSize;
		}
		
		// adjust AFP abscissa/ordinate to ISO abscissa/ordinate
		double scaleX =  ((scaleY * fontMetrics.mMetricUnitsPerUnitBaseY) / fontMetrics.mMetricUnitsPerUnitBaseX);
		// scaleX converts X units to Y units first: with 1000 Y and 2000 X units per base, scaleX
		// is half of scaleY, so both axes share one font unit.
		return AffineTransform.getScaleInstance(scaleX, scaleY);
	}
	
	/**
	 * Estimates the em height as capital M height plus the descender of small y, looked up by its
	 * character GID.
	 */
	private static int estimateFontSizePx(AFPPaintFontMetrics fontMetrics) throws AFPImageFontConvertException
	{
		Integer capitalMHeight = fontMetrics.mCapitalMHeight;
		if (capitalMHeight == null)
		{
			throw new AFPImageFontConvertException("Missing capital M height for absolute metrics.");
		}
		
		// try to obtain Y character in order to estimate total glyph height
		AFPPaintFontMetrics.AFPPaintCharacterMetrics smallYMetrics = fontMetrics.getCharacterMetricsAllowAlternativeGIDs("LY010000");
		if (smallYMetrics == null)
		{
			throw new AFPImageFontConvertException("Missing small Y character for absolute metrics.");
		}
		
		// Example: M height 700 and y descender 220 give 920. Clamping to at least 1 keeps the
		// caller's division away from zero and negative sizes.
		return Math.max(1, capitalMHeight + smallYMetrics.mDescenderDepth);
	}
	
	public static AffineTransform makeUserToGlyphTransform(AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics, AffineTransform userToFontTransform)
	{
		double scaleX = userToFontTransform.getScaleX();
		double scaleY = userToFontTransform.getScaleY();
		
		// Maps the unit square onto the character box: x from A space to A space plus B space, y
		// from minus descender to ascender, both scaled into font units.
		return new AffineTransform
				(
				scaleX * characterMetrics.mBSpace, 0, 0
				, scaleY * (characterMetrics.mAscenderHeight + characterMetrics.mDescenderDepth)
				, scaleX * characterMetrics.mASpace
				, scaleY * (-characterMetrics.mDescenderDepth)
				);
	}
	
	/**
	 * Like the rotation-0 lookup in convertAFPBox2CFFFont, but names the font in the message.
	 */
	public static AFPPaintFontMetrics needFontMetrics(AFPPaintFont font) throws IOException
	{
		AFPPaintFontMetrics fontMetrics = font.mMetricsMap.get(AFPRotation.ROTATION_0);
		if (fontMetrics == null)
			throw new AFPImageFontConvertException(String.format("Missing font metrics for rotation 0 in font %s.", extractFullName(font)));
		return fontMetrics;
	}
	
	public static String extractFullName(AFPPaintFont font)
	{
		// Returns null when both the typeface name and the description are null; slugify then
		// passes the null through.
		return (font.mFontDescriptor.mTypefaceName != null) ? font.mFontDescriptor.mTypefaceName : font.mFontDescriptor.mTypefaceDescription;
	}
	
	public static String extractFamilyName(AFPPaintFont font)
	{
		return (font.mFontDescriptor.mFamilyName != null) ? font.mFontDescriptor.mFamilyName : extractFullName(font);
	}
	
	public static boolean isBold(AFPPaintFont font)
	{
		// A missing weight class counts as not bold.
		return ((font.mFontDescriptor.mWeightClass != null) && (font.mFontDescriptor.mWeightClass.mCode > FontDescriptorSpecificationTriplet.FontWeightClass.MEDIUM.mCode));
	}
	
	public static boolean isItalic(AFPPaintFont font)
	{
		// Same 0x8000 design flag that AFPImageFontMapper reads as italic.
		return((font.mFontDescriptor.mDesignFlags & 0x8000) != 0);
	}
	
	/** Keeps ASCII letters and digits, drops combining marks and replaces anything else by an underscore. */
	private static String slugify(String string)
	{
		if (string == null)
		{
			return null;
		}
		// NFKD splits accented letters into base letter plus combining mark, e.g. "é" becomes "e"
		// and U+0301; the loop then keeps "e" and drops the mark.
		string = Normalizer.normalize(string, Normalizer.Form.NFKD);
		StringBuilder result = new StringBuilder();
		CharacterIterator it = new StringCharacterIterator(string);
		for (char ch = it.first(); ch != CharacterIterator.DONE; ch = it.next())
		{
			if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || ((ch >= 'a') && ch <= 'z'))
			{
				result.append(ch);
			}
			else if (ch < 0x300 || ch > 0x362)
			{
				result.append("_");
			}
		}
		return result.toString();
	}
	
	/** Get best-effort estimate of character data. */
	public static char estimateUnicodeCodePoint(String glyphName, String characterGID)
	{
		// try to calculate character from glyph name
		if (glyphName != null)
		{
			// Only names that map to exactly one character are used; multi-character sequences
			// such as ligatures fall through to the GID registry.
			String unicodeSeq = Glyphs.getUnicodeSequenceForGlyphName(glyphName);
			if ((unicodeSeq != null) && (unicodeSeq.length() == 1))
				return unicodeSeq.charAt(0);
		}
		
		int unicodeCodePoint = CharacterGIDRegistry.INSTANCE.getEntryByCharacterGID(characterGID)
				.mUnicodeCodePoint;
		// The replacement character and whitespace are returned directly by a cast.
		if ((unicodeCodePoint == 0xFFFD) || (Character.isWhitespace(unicodeCodePoint)))
			return (char) unicodeCodePoint;
		
		char[] chars = Character.toChars(unicodeCodePoint);
		// Code points outside the Basic Multilingual Plane need two chars and cannot fit the
		// single char result, so they become U+FFFD.
		if (chars.length != 1)
			return '\uFFFD';
		return chars[0];
	}
	
	/**
	 * Extends IOException so it passes through methods declaring IOException; the glyph vector
	 * builder catches this type to return null instead of failing.
	 */
	public static class AFPImageFontConvertException extends IOException
	{
		public AFPImageFontConvertException(String message)
		{
			super(message);
		}
	}
}
