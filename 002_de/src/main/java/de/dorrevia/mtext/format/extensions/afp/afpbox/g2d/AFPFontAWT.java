/*
 * Presents an AFP paint font through FOP's AWT font emulation so Java2D-style code can measure
 * characters and get glyph outlines. The constructor loads the font metrics and builds a transform
 * from font units to user space, scaled by the font size and with the y axis flipped. It also maps
 * each character of the font to its character GID. Widths, outlines and canDisplay all resolve a
 * code through getCharacterMetricsForUnicode. That method tries this map first and falls back to
 * the global CharacterGIDRegistry. deriveFont builds a fresh instance, so each size recomputes the
 * metrics, transform and map.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox.g2d;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;

import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.fop.fonts.awt.AWTFontEmulation;
import org.apache.fop.fonts.exceptions.FontRuntimeException;

public final class AFPFontAWT extends AWTFontEmulation
{
    private final AFPPaintFont mAFPPaintFont;
    private final AFPPaintFontMetrics mFontMetrics;
    private final AffineTransform mFontTransform;
    /**
     * Keyed by 16-bit char; when two GIDs resolve to the same character, the later one overwrites
     * the earlier.
     */
    private final Map<Character, String> mMapUnicodeToCharacterGID = new LinkedHashMap<>();

    public AFPFontAWT(AFPPaintFont afpPaintFont) throws IOException
    {
        this(afpPaintFont, 1f);
    }

    private AFPFontAWT(AFPPaintFont afpPaintFont, float fontSize) throws IOException
    {
        // The superclass and the size field get the truncated integer size (10.5 becomes 10),
        // while pointSize keeps the exact value.
        super(AFPImageFontConvertUtil.extractFullName(afpPaintFont), deriveStyle(afpPaintFont), (int) fontSize);
        mAFPPaintFont = afpPaintFont;
        mFontMetrics = AFPImageFontConvertUtil.needFontMetrics(mAFPPaintFont);
        mFontTransform = AFPImageFontConvertUtil.estimateUserToFontTransform(mFontMetrics);
        // Scale to the requested font size and flip the y axis:
        mFontTransform.scale(fontSize / 1000.0, -fontSize / 1000.0);
        this.size = (int) fontSize;
        this.pointSize = fontSize;

        for (Map.Entry<String, AFPPaintFontMetrics.AFPPaintCharacterMetrics> entry : mFontMetrics.mCharacters.entrySet())
        {
            String characterGID = entry.getKey();
            AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics = entry.getValue();
            // Only a String glyph ID is passed on as a glyph name to help estimate the Unicode
            // value.
            String glyphName = characterMetrics.mGlyphID instanceof String ? (String) characterMetrics.mGlyphID : null;
            char character = AFPImageFontConvertUtil.estimateUnicodeCodePoint(glyphName, characterGID);
            mMapUnicodeToCharacterGID.put(character, characterGID);
        }
    }

    private static int deriveStyle(AFPPaintFont afpFont)
    {
        // A bold italic font yields Font.BOLD | Font.ITALIC, which is 3; a plain font yields 0.
        return (0 | (AFPImageFontConvertUtil.isBold(afpFont) ? Font.BOLD : 0) | (AFPImageFontConvertUtil.isItalic(afpFont) ? Font.ITALIC : 0));
    }

    @Override
    public Font deriveFont(float fontSize)
    {
        try
        {
            return new AFPFontAWT(mAFPPaintFont, fontSize);
        }
        catch (IOException e)
        {
            // The IOException is wrapped because deriveFont cannot declare it.
            throw new IllegalStateException("This should never happen.", e);
        }
    }

    @Override
    public String getFontName(Locale locale)
    {
        return AFPImageFontConvertUtil.extractFullName(mAFPPaintFont);
    }

    @Override
    public String getFamily(Locale locale)
    {
        return AFPImageFontConvertUtil.extractFamilyName(mAFPPaintFont);
    }

    public float getWidth(int code)
    {
        AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics = needCharacterMetricsForUnicode(code);
        // The advance is the character increment in font units times the transform's x scale, so
        // an increment of 500 at size 10 gives 5 if the estimated transform starts as the
        // identity.
        return (float) (characterMetrics.mCharacterIncrement * this.mFontTransform.getScaleX());
    }

    public Shape getGlyphOutline(int code)
    {
        if (mAFPPaintFont.mGlyphData == null)
        {
            throw new FontRuntimeException(String.format("Missing glyph data for font %s.", getFontName()));
        }
        try
        {
            AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics = needCharacterMetricsForUnicode(code);
            Object glyphID = characterMetrics.mGlyphID;
            Shape glyphShape = mAFPPaintFont.mGlyphData.getGlyphShape(glyphID);
            // Convert from glyph local coordinates into user coordinates:
            AffineTransform transform = AFPImageFontConvertUtil.makeUserToGlyphTransform(characterMetrics, mFontTransform);
            return transform.createTransformedShape(glyphShape);
        }
        catch (AFPException e)
        {
            throw new FontRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public boolean canDisplay(int code)
    {
        // A code with no metrics reports false here instead of throwing.
        return getCharacterMetricsForUnicode(code) != null;
    }

    private AFPPaintFontMetrics.AFPPaintCharacterMetrics needCharacterMetricsForUnicode(int code)
    {
        AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics = getCharacterMetricsForUnicode(code);
        if (characterMetrics == null)
        {
            // The registry lookup only supplies a readable character name for the error message.
            String characterGID = CharacterGIDRegistry.INSTANCE.getEntryByUnicodeCodePoint(code).mCharacterGID;
            throw new FontRuntimeException(String.format("Missing character %s (\\u%04x) in font %s.", characterGID, code, getFontName()));
        }
        return characterMetrics;
    }

    private AFPPaintFontMetrics.AFPPaintCharacterMetrics getCharacterMetricsForUnicode(int code)
    {
        // Because code is cast to char, only its low 16 bits select the map entry.
        String characterGID = mMapUnicodeToCharacterGID.get((char) code);
        if (characterGID == null)
        {
            // Falls back to the registry's GID when the font's own glyph names did not produce
            // this character.
            characterGID = CharacterGIDRegistry.INSTANCE.getEntryByUnicodeCodePoint(code).mCharacterGID;
        }
        return mFontMetrics.getCharacterMetricsAllowAlternativeGIDs(characterGID);
    }

    @Override
    public boolean isTransformed()
    {
        // Size scaling is applied inside the outlines and widths through mFontTransform, so an
        // identity transform is reported here.
        return false;
    }

    @Override
    public AffineTransform getTransform()
    {
        return new AffineTransform();
    }

    public char codeToChar(int glyphCode)
    {
        // Glyph codes and char values are identical for this font, in both directions.
        return (char) glyphCode;
    }

    public int charToCode(char character)
    {
        return character;
    }
}
