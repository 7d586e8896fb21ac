/*
 * Adapts a PDFBox PDFont to the AWTFontEmulation font API, so text can be measured and drawn
 * through AWT-style calls. getInstance picks the concrete wrapper from the PDFont subtype. Each
 * instance keeps a size-dependent transform and width scale built from the font matrix, plus its
 * own glyph outline cache. An original and every size derived from it share one code/character
 * mapping. codeToChar fills that mapping lazily and charToCode only reads it, so a character must
 * first come from codeToChar or addMapping. dispose releases the font, mapping, cache and all
 * derived sizes.
 */
package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.fontbox.util.BoundingBox;
import org.apache.fop.fonts.awt.AWTFontEmulation;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.util.Cache;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1CFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.util.Matrix;
import org.apache.xmlgraphics.util.ShapeUtil;

/**
 * AWTFontEmulation wrapper
 */
public abstract class PDFontAWT extends AWTFontEmulation
{
    /**
     * Returned as family or font name when the PDFont has no descriptor.
     */
    private static final String NAME_UNKNOWN = "<unknown>";


    /**
     * Start of the Unicode private use area; characters from this area are assigned to glyphs
     * without an available Unicode mapping.
     */
    public static final int PRIVATE_AREA_OFFSET = 0xe000;
    /**
     * Capacity given to each instance's outline cache.
     */
    public static final int OUTLINE_CACHE_MAX_SIZE = 256;

    public static final int VALUE_NOT_SET = -2;

    // Instance variables....
    private Cache<Integer, Shape> mOutlineCache = null;
    /**
     * Sizes created from this font by the protected copy constructor; the list is created on first
     * use and walked by dispose.
     */
    private ArrayList<PDFontAWT> mDerivates = null;

    /**
     * Maps glyph space to AWT space at the current size; rebuilt by setSize2DInternal.
     */
    protected AffineTransform mPathTransform = null;
    /**
     * X scale of mPathTransform, used for glyph widths and for both axes of the bounding box.
     */
    protected float mWidthScale = 1;
    protected PDFont mPDFont = null;
    /**
     * Maps codes to characters in both directions; the same object is shared by an original and
     * all its derivates.
     */
    protected GlyphUnicodeMapping mCharMapping = null;
    /**
     * The counter is per instance but the mapping is shared, so codeToPrivateChar skips characters
     * another size has already taken. Because it increments before use, the first generated
     * character is 0xE001.
     */
    protected int mLastUsedPrivate = PRIVATE_AREA_OFFSET; // Value 0xe000 points to private unicode area!



    /**
     * For a Type0 font, the descendant chooses between the CID Type0 and CID Type2 wrappers. A
     * Type0 font with any other descendant falls through to the exception.
     */
    public static PDFontAWT getInstance(PDFont pdFont)
    {
        if(pdFont instanceof PDType1Font) return new PDType1FontAWT((PDType1Font)pdFont);
        else if(pdFont instanceof PDType1CFont) return new PDType1CFontAWT((PDType1CFont)pdFont);
        else if(pdFont instanceof PDType3Font) return new PDType3FontAWT((PDType3Font)pdFont);
        else if(pdFont instanceof PDTrueTypeFont) return new PDTrueTypeFontAWT((PDTrueTypeFont)pdFont);
        else if(pdFont instanceof PDType0Font)
        {
            final PDCIDFont cidFont = ((PDType0Font)pdFont).getDescendantFont();
            if(cidFont instanceof PDCIDFontType0) return new PDCIDType0FontAWT((PDType0Font)pdFont);
            else if(cidFont instanceof PDCIDFontType2) return new PDCIDType2FontAWT((PDType0Font)pdFont);
        }

        throw new UnsupportedOperationException("Unknown PDFont subtype encountered (" + pdFont.getClass().getName() + ").");
    }






    /**
     * Used by deriveFont. It shares the PDFont and character mapping, but gets its own outline
     * cache because cached outlines are already scaled to a size.
     */
    protected PDFontAWT(PDFontAWT original, float sizeValue)
    {
        super(
            original.mPDFont.getName(),
            deriveStyle(original.mPDFont),
            Math.round(sizeValue)
        );

        mPDFont = original.mPDFont;
        mCharMapping = original.mCharMapping;
        mOutlineCache = new Cache<Integer, Shape>(OUTLINE_CACHE_MAX_SIZE);

        // The rounded int given to super is replaced by the exact float size, and the transform is
        // rebuilt for it.
        setSize2DInternal(sizeValue);

        //register with the original so this derivate is disposed together with it (done last, after initialization)
        original.addDerivate(this);
    }

    /**
     * Creates an emulation of the specified PDFont
     *
     * @param pdFont PDFont to create emulation for
     */
    public PDFontAWT(PDFont pdFont)
    {
        // Size 1 makes mPathTransform the font matrix with Y negated.
        this(pdFont, 1f); //default value used ONLY for ancestor construction
    }

    private PDFontAWT(PDFont pdFont, float sizeValue)
    {
        super(
            pdFont.getName(),
            deriveStyle(pdFont),
            Math.round(sizeValue)
        );

        mPDFont = pdFont;
        // A fresh mapping is created only here; derived sizes reuse it.
        mCharMapping = new GlyphUnicodeMapping();
        mOutlineCache = new Cache<Integer, Shape>(OUTLINE_CACHE_MAX_SIZE);

        setSize2DInternal(sizeValue);
    }

    private void addDerivate(PDFontAWT derivate)
    {
        if(mDerivates == null)
        {
            mDerivates = new ArrayList<PDFontAWT>();
        }
        mDerivates.add(derivate);
    }

    /**
     * Afterwards mPDFont and the mapping are null, so methods that read them throw
     * NullPointerException. Derivates are disposed recursively.
     */
    public void dispose()
    {
        mPDFont = null;
        mCharMapping = null;
        mPathTransform = null;

        if(mDerivates != null)
        {
            for(PDFontAWT pdFontAWT : mDerivates)
            {
                pdFontAWT.dispose();
            }
            mDerivates = null;
        }

        if(mOutlineCache != null)
        {
            mOutlineCache.clear();
            mOutlineCache = null;
        }
    }

    /**
     * Without a descriptor the style is 0 (plain); ForceBold and italic flags together give BOLD |
     * ITALIC.
     */
    private static int deriveStyle(PDFont pdFont)
    {
        final PDFontDescriptor descriptor = pdFont.getFontDescriptor();
        final boolean isBold = (descriptor == null ? false : descriptor.isForceBold());
        final boolean isItalic = (descriptor == null ? false : descriptor.isItalic());

        return (isBold ? BOLD : 0) | (isItalic ? ITALIC : 0);
    }


    @Override
    public final boolean isTransformed()
    {
        return false; //always return false, we have been overriding getTransform() method ;)
    }

    @Override
    public final AffineTransform getTransform()
    {
        // Always the identity, because size scaling lives in mPathTransform and not in a Font
        // transform.
        return new AffineTransform();
    }

    @Override
    public String getFamily(Locale locale)
    {
        final PDFontDescriptor descriptor = mPDFont.getFontDescriptor();
        final String family =  descriptor == null ? NAME_UNKNOWN : descriptor.getFontFamily();

        // If the descriptor gives no family, the descriptor's font name is used instead.
        return family == null ? getFontName(locale) : family;
    }

    @Override
    public String getFontName(Locale locale)
    {
        final PDFontDescriptor descriptor = mPDFont.getFontDescriptor();

        return descriptor == null ? NAME_UNKNOWN : descriptor.getFontName();
    }

    /**
     * Example: font matrix 0.001 0 0 0.001 0 0 at size 12 gives X scale 0.012 and Y scale -0.012,
     * so a 500-unit width becomes 6.
     */
    protected void setSize2DInternal(float sizeValue)
    {
        this.size = Math.round(sizeValue);
        this.pointSize = sizeValue;


        final Matrix matrix = mPDFont.getFontMatrix();
        // Scale and shear are multiplied by the size but the translation is not. Negating scaleY
        // turns PDF's upward Y axis into AWT's downward one.
        mPathTransform = new AffineTransform(
            matrix.getScaleX() * sizeValue,
            matrix.getShearY() * sizeValue,
            matrix.getShearX() * sizeValue,
            -matrix.getScaleY() * sizeValue,
            matrix.getTranslateX(),
            matrix.getTranslateY()
        );

        mWidthScale = (float)mPathTransform.getScaleX();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mPDFont == null) ? 0 : mPDFont.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }

        if (!super.equals(object))
        {
            return false;
        }

        // An exact class match is required, so a CID Type0 wrapper and a CID Type2 wrapper never
        // compare equal, even for the same PDFont.
        if (getClass() != object.getClass())
        {
            return false;
        }

        final PDFontAWT other = (PDFontAWT) object;
        if (mPDFont == null)
        {
            if (other.mPDFont != null)
            {
                return false;
            }
        }
        else if (!mPDFont.equals(other.mPDFont))
        {
            return false;
        }

        return true;
    }

    @Override
    public String toString()
    {
        throw new UnsupportedOperationException("This operation hasn't been implemented yet.");
    }

    @Override
    public float getItalicAngle()
    {
        final PDFontDescriptor descriptor = mPDFont.getFontDescriptor();

        return descriptor == null ? 0 : descriptor.getItalicAngle();
    }

    @Override
    public Rectangle2D getMaxCharBounds(FontRenderContext frc)
    {
        try {
            final BoundingBox box = mPDFont.getBoundingBox();		

            // Glyph-space box scaled by mWidthScale on both axes; its Y values are not negated.
            return new Rectangle2D.Float(
                    box.getLowerLeftX() * mWidthScale,
                    box.getLowerLeftY() * mWidthScale,
                    box.getWidth() * mWidthScale,
                    box.getHeight() * mWidthScale);
        } catch (IOException e) {
            throw new FontRuntimeException("Failed to obtain font bounding box.", e);
        }
    }

    public float getWidth(int code)
    {
        try {
            //if the width is not known from the font dictionary, fall back to the width from the font program
            float width = mPDFont.getWidth(code);
            if(width <= 0) width = mPDFont.getWidthFromFont(code);

            // The width comes from the font dictionary, or from the font program if the dictionary
            // value is not positive, and is scaled by the same factor as the outlines.
            return width * mWidthScale;

        } catch (IOException e) {
            throw new FontRuntimeException("Failed to obtain glyph width.", e);
        }
    }

    public final Shape getGlyphOutline(int code)
    {
        //try cache
        final Integer key = code;
        // Cached outlines are already transformed, so an entry is valid only for this instance's
        // size.
        Shape path = mOutlineCache.get(key);
        if(path == null)
        {
            //not found, get and cache
            path = getGlyphPath(code);
            // The cleaned copy is what is cached and returned, so later calls for the same code
            // get this same Shape object.
            path = ShapeUtil.cloneWithCleanup(path);

            mOutlineCache.put(key, path);
        }

        return path;
    }

    /**
     * Implementations must return the outline already transformed by mPathTransform; it is cached
     * after the call.
     */
    protected abstract GeneralPath getGlyphPath(int code);

    protected char codeToPrivateChar(int code)
    {
        //currently return always next unused char (skipping ones already taken in the shared mapping)
        char character;
        // Example: if 0xE001 is already mapped by another size sharing the mapping, this instance
        // takes 0xE002.
        do
        {
            character = (char)(++mLastUsedPrivate);
        }
        while(mCharMapping.get(character) != null);

        // Recording the pair lets charToCode turn the generated character back into this code.
        addMapping(code, character);

        return character;
    }

    protected Character codeToCharInternal(int code)
    {
        // returns null by default, subclasses override it to resolve the character from the font
        return null;
    }

    /**
     * Lookup order is shared mapping, then subclass resolution, then a new private-use character.
     * The result is stored, so the same code always maps to the same char afterwards.
     */
    public char codeToChar(int code)
    {
        //try from cache
        Character character = mCharMapping.get(code);
        if(character == null)
        {
            //not found, try to obtain from font
            character = codeToCharInternal(code);
            if(character == null)
            {
                //not able to obtain from font, generate unique one
                character = codeToPrivateChar(code);
            }

            //store to cache
            addMapping(code, character);
        }

        return character;
    }

    public int charToCode(char character)
    {
        final Integer code = mCharMapping.get(character);
        // Only characters mapped earlier through codeToChar or addMapping have a code; the message
        // shows the character in four-digit hex.
        if(code == null) throw new FontRuntimeException("Unable to determine a code for character '" + character + "' (0x" + String.format("%04X", (int) character) + ").");

        return code;
    }

    public void addMapping(int code, char character)
    {
        mCharMapping.addMapping(code, character);
    }
}
