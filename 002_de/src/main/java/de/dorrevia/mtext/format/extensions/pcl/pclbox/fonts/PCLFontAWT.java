/*
 * Adapts a PCL font to FOP's AWT font emulation so that AWT-based layout can measure and outline
 * its glyphs. The constructor takes the family name from the PCL descriptor, the style from
 * deriveStyle and the size from deriveSize. From these it builds one transform, with an extra
 * scale for bitmap soft fonts. getWidth and getGlyphOutline read each character definition and
 * apply that transform. deriveFont builds a fresh instance for another size, and toFOPFont wraps
 * the same PCL font as a PCLFontFOP. Glyph codes and chars map one to one.
 */
package de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.bitmap.PCLBitmapSoftFont;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontStyle;

import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Locale;

import org.apache.fop.fonts.awt.AWTFontEmulation;

public final class PCLFontAWT extends AWTFontEmulation
{
    private final PCLFont mPCLFont;

    private final PCLFontDescriptor mPCLFontDescriptor;

    private final AffineTransform mFontTransform;

    /**
     * Uses the bitmap soft font's own point size, or 1 for any other font, as the starting size.
     */
    public PCLFontAWT(PCLFont pclFont) throws IOException
    {
        this(pclFont, deriveSize(pclFont));
    }

    private PCLFontAWT(PCLFont pclFont, float fontSize) throws IOException
    {
        // The superclass gets the size truncated to an int, so the next lines overwrite size with
        // the rounded value and pointSize with the exact one; for 10.6 the superclass sees 10,
        // size becomes 11 and pointSize stays 10.6.
        super(pclFont.getFontDescriptor().mFontName, deriveStyle(pclFont), (int) fontSize);

        mPCLFont = pclFont;
        mPCLFontDescriptor = mPCLFont.getFontDescriptor();
        mFontTransform = mPCLFontDescriptor.getFontTransform(fontSize);
        size = Math.round(fontSize);
        pointSize = fontSize;
        // A bitmap soft font is scaled further by the ratio of requested to native size; native 12
        // and requested 6 gives 0.5 on top of the descriptor transform.
        if (pclFont instanceof PCLBitmapSoftFont)
        {
            double scale = fontSize / deriveSize(mPCLFont);
            mFontTransform.scale(scale, scale);
        }
    }

    public PCLFontFOP toFOPFont()
    {
        return new PCLFontFOP(mPCLFont);
    }

    /**
     * Derives a font size according to the PCL font instance.
     *
     * @param pclFont PCL font
     * @return font size
     */
    private static float deriveSize(PCLFont pclFont)
    {
        if (pclFont instanceof PCLBitmapSoftFont)
        {
            return ((PCLBitmapSoftFont) pclFont).getFontPointSize();
        }
        return 1;
    }

    /**
     * Derives a AWT style from the PCL font instance.
     *
     * @param pclFont PCL font
     * @return AWT style
     */
    private static int deriveStyle(PCLFont pclFont)
    {
        // Bits are ORed: an italic posture adds ITALIC, and a stroke weight of 2 or more adds
        // BOLD, so an upright face of weight 3 yields Font.BOLD only; a PCLEnumException from the
        // posture lookup just leaves the italic bit unset.
        int style = 0;
        try
        {
            style |= (pclFont.getFontDescriptor().mStyle.getPosture() == PCLFontStyle.PCLFontPosture.ITALIC)
                     ? Font.ITALIC
                     : 0;
        }
        catch (PCLEnumException e)
        {
            // ignore style
        }
        style |= (pclFont.getFontDescriptor().mStrokeWeight >= 2) ? Font.BOLD : 0;

        return style;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Font deriveFont(float fontSize)
    {
        // Font.deriveFont cannot throw a checked exception, so the constructor's IOException is
        // rethrown unchecked.
        try
        {
            return new PCLFontAWT(mPCLFont, fontSize);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("This should never happen.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFontName(Locale locale)
    {
        return mPCLFontDescriptor.mFontName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFamily(Locale locale)
    {
        return mPCLFontDescriptor.mFontName;
    }

    /**
     * {@inheritDoc}
     */
    public float getWidth(int code)
    {
        PCLFont.PCLCharacterDefinition characterDefinition = PCLFontFOPUtils.needCharacterDefinition(mPCLFont, code);
        // The advance is the character's deltaX in font units times the transform's horizontal
        // scale.
        return (float) (characterDefinition.getDeltaX() * mFontTransform.getScaleX());
    }

    /**
     * {@inheritDoc}
     */
    public Shape getGlyphOutline(int code)
    {
        PCLFont.PCLCharacterDefinition characterDefinition = PCLFontFOPUtils.needCharacterDefinition(mPCLFont, code);
        Shape outline = characterDefinition.getGlyphShape();
        outline = mFontTransform.createTransformedShape(outline);
        return outline;
    }

    /**
     * {@inheritDoc}
     */
    public boolean canDisplay(int code)
    {
        return mPCLFont.getCodepoints().contains(code);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isTransformed()
    {
        // Scaling is already built into getWidth and getGlyphOutline through mFontTransform, so
        // the font reports no transform of its own and getTransform returns identity.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public AffineTransform getTransform()
    {
        return new AffineTransform();
    }

    /**
     * {@inheritDoc}
     */
    public char codeToChar(int glyphCode)
    {
        // Codes and chars are the same number in both directions.
        return (char) glyphCode;
    }

    /**
     * {@inheritDoc}
     */
    public int charToCode(char character)
    {
        return (int) character;
    }
}
