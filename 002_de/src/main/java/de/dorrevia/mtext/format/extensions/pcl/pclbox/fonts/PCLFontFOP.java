/*
 * Exposes a PCL font to FOP as a single-byte Type 1 font that is also its own font descriptor.
 * mConvertTransform maps PCL font units to the 1000-unit glyph space, and widths, bounds,
 * ascender, descender, cap and x height are all derived through it from the PCL character
 * definitions and descriptor. Each mapChar widens the used code range and lets the inner encoding
 * register the outline and width of a newly used code with the shared OnTheFlyCFFProducer.
 * getEmbedFileSource later builds a CFF font from the glyphs registered so far and formats it as
 * PFB, so embedding only contains characters mapped before it is called. Codes are limited to 0 to
 * 255.
 */
package de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts;

import de.dorrevia.fontbox.cff.CFFFont;
import de.dorrevia.fontbox.cff.OnTheFlyCFFProducer;
import de.dorrevia.fontbox.cff.Type1FontFormatter;
import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.bitmap.PCLBitmapSoftFont;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontSpacing;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontStyle;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLTypefaces;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.Normalizer;
import java.text.StringCharacterIterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.fonts.CodePointMapping;
import org.apache.fop.fonts.FontDescriptor;
import org.apache.fop.fonts.FontType;
import org.apache.fop.fonts.SingleByteEncoding;
import org.apache.fop.fonts.SingleByteFont;
import org.apache.fop.fonts.exceptions.FontRuntimeException;

public class PCLFontFOP extends SingleByteFont implements FontDescriptor
{
    /**
     * Supplies the standard glyph names that getCharNameMap keeps for codes this font has not
     * mapped.
     */
    private static final CodePointMapping ENCODING_BASE = CodePointMapping.getMapping("WinAnsiEncoding");

    /**
     * PDF font descriptor flag bit for a nonsymbolic font; getFlags always sets it when the
     * posture can be read.
     */
    private static final int DESCRIPTOR_FLAG_NON_SYMBOLIC = 32;

    private final PCLFont mPCLFont;

    private final PCLFontDescriptor mPCLFontDescriptor;

    /**
     * Receives every glyph outline the encoding maps and produces the embedded font from them.
     */
    private OnTheFlyCFFProducer mOnTheFlyCFFProducer = new OnTheFlyCFFProducer();

    /**
     * Transforms from the typeface to 1000 units.
     */
    private AffineTransform mConvertTransform;

    private MTextPCLBoxFontEncoding mEncoding;

    private int mFirstChar;

    private int mLastChar;

    /**
     * Cached font bounding box in 1000 units; null means not yet computed, and mapChar clears it
     * through invalidateCachedValues.
     */
    private Rectangle2D mBounds;

    public PCLFontFOP(PCLFont pclFont)
    {
        try
        {
            mPCLFont = pclFont;
            mPCLFontDescriptor = mPCLFont.getFontDescriptor();
            // For a bitmap soft font the transform is further scaled by 1000 divided by its point
            // size, so a 12 point font gets a factor of about 83.33.
            mConvertTransform = mPCLFontDescriptor.getFontTransform(1000);
            if (mPCLFont instanceof PCLBitmapSoftFont)
            {
                float pointSize = ((PCLBitmapSoftFont) mPCLFont).getFontPointSize();
                mConvertTransform.scale(1000 / pointSize, 1000 / pointSize);
            }
            // Only the scale factors are passed on, with Y negated so that glyphs use the same
            // flipped Y direction as getBounds.
            mOnTheFlyCFFProducer.setUserToGlyphTransform(
                AffineTransform
                    .getScaleInstance(mConvertTransform.getScaleX(), -mConvertTransform.getScaleY()));
            mEncoding = new MTextPCLBoxFontEncoding();
            // Both ends are clamped to 255 because the font is single-byte.
            mFirstChar = Math.min(255, mPCLFontDescriptor.mFirstCode);
            mLastChar = Math.min(255, mPCLFontDescriptor.mLastCode);
            setKerningEnabled(false);
        }
        catch (IOException e)
        {
            // The constructor cannot throw IOException, so it is rethrown as the unchecked
            // FontRuntimeException.
            throw new FontRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFirstChar()
    {
        return mFirstChar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLastChar()
    {
        // Never returns less than first minus one, so getWidths never gets a negative length; with
        // first 32 and last 20 this returns 31 and the width array is empty.
        return Math.max(mFirstChar - 1, mLastChar);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth(int codepoint, int size)
    {
        // Width equals size times horizontal scale times deltaX, rounded; deltaX 600 with scale
        // 0.5 at size 1 gives 300.
        return (int) Math
            .round(size * mConvertTransform.getScaleX()
                   * PCLFontFOPUtils.needCharacterDefinition(mPCLFont, codepoint).getDeltaX());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getWidths()
    {
        // Entry i belongs to code getFirstChar() plus i; codes the encoding has not yet mapped
        // keep width 0.
        int[] widths = new int[getLastChar() - getFirstChar() + 1];
        for (int i = 0; i < widths.length; i++)
        {
            int codepoint = i + getFirstChar();
            if (mEncoding.isMapped((char) codepoint))
            {
                widths[i] = getWidth(codepoint, 1);
            }
        }
        return widths;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char mapChar(char c, int size)
    {
        // Rejects codes above 255 with IllegalArgumentException, widens the used range to include
        // c, drops the cached bounds and then maps through the encoding, which returns c itself.
        assertCodePointAllowed(c);
        mFirstChar = Math.min(mFirstChar, (int) c);
        mLastChar = Math.max(mLastChar, (int) c);
        invalidateCachedValues();
        notifyMapOperation();
        return mEncoding.mapChar(c);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChar(char c, int size)
    {
        if (!isCodePointAllowed(c))
        {
            // Out-of-range codes give false here rather than the exception mapChar throws.
            return false;
        }
        return hasChar(c);
    }

    /**
     * Returns whether the font has the given character.
     *
     * @param c character
     * @return has character
     */
    public boolean hasChar(char c)
    {
        // A code counts as present only when it is in range and the PCL font has a character
        // definition for it.
        return isCodePointAllowed(c) && PCLFontFOPUtils.getCharacterDefinition(mPCLFont, c) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMultiByte()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFontName()
    {
        return slugify(mPCLFontDescriptor.mFontName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFullName()
    {
        return slugify(mPCLFontDescriptor.mFontName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set getFamilyNames()
    {
        // Names come from the descriptor's typeface value; the linked set keeps their order and
        // drops duplicates.
        List<String> typefaceNames = PCLTypefaces.getTypefaceNames(mPCLFontDescriptor.mTypeface);
        return new LinkedHashSet<>(typefaceNames);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEmbedFontName()
    {
        return slugify(mPCLFontDescriptor.mFontName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontType getFontType()
    {
        // Reported as Type 1 because getEmbedFileSource delivers a PFB.
        return FontType.TYPE1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAscender()
    {
        return getAscender(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAscender(int size)
    {
        // The size argument is ignored; the result is the top of the font bounding box in 1000
        // units, rounded up, just as the descender is its bottom rounded down.
        Rectangle2D bounds = getBounds();
        return (int) Math.ceil(bounds.getMaxY());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCapHeight()
    {
        return getCapHeight(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCapHeight(int size)
    {
        // The absolute Y scale keeps the height positive even though the transform may point Y
        // downward.
        return (int) Math.round(size * mPCLFontDescriptor.mCapHeight * Math.abs(mConvertTransform.getScaleY()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDescender()
    {
        return getDescender(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDescender(int size)
    {
        Rectangle2D bounds = getBounds();
        return (int) Math.floor(bounds.getMinY());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getXHeight(int size)
    {
        return (int) Math.round(size * mPCLFontDescriptor.mXHeight * Math.abs(mConvertTransform.getScaleY()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFlags()
    {
        try
        {
            // Sets PDF flag bits: Nonsymbolic, FixedPitch when spacing is fixed, Serif when the
            // two top bits of the serif style equal 0x80, and Italic for italic posture; a
            // fixed-pitch italic sans face gives 32 | 1 | 64 = 97. If the posture cannot be read,
            // the whole result is 0.
            return (DESCRIPTOR_FLAG_NON_SYMBOLIC)
                   | (mPCLFontDescriptor.mSpacing == PCLFontSpacing.FIXED ? 0x01 : 0x00)
                   | ((mPCLFontDescriptor.mSerifStyle & 0xc0) == 128 ? 0x02 : 0x00)
                   | (mPCLFontDescriptor.mStyle.getPosture() == PCLFontStyle.PCLFontPosture.ITALIC ? 0x40 : 0x00);
        }
        catch (PCLEnumException e)
        {
            // ignore all flags
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSymbolicFont()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getFontBBox()
    {
        Rectangle2D bounds = getBounds();
        return new int[] {(int) Math.round(bounds.getMinX()), (int) Math.round(bounds.getMinY()),
                          (int) Math.round(bounds.getMaxX()), (int) Math.round(bounds.getMaxY())};
    }

    /**
     * Calculates the bounding box in 1000 coordinates for this font.
     *
     * @return bounding box
     */
    private Rectangle2D getBounds()
    {
        // Computed once and reused until mapChar clears it.
        if (mBounds == null)
        {
            try
            {
                // The empty start rectangle sits at the origin, and add unions with it, so the box
                // always includes the point 0,0.
                mBounds = new Rectangle2D.Double();
                for (int codepoint : mPCLFont.getCodepoints())
                {
                    PCLFont.PCLCharacterDefinition characterDefinition = mPCLFont.getCharacterDefinition(codepoint);
                    Rectangle boundingBox = characterDefinition.getBoundingBox();
                    if (boundingBox != null)
                    {
                        // Characters without a bounding box are skipped.
                        mBounds.add(boundingBox);
                    }
                }
                // The union is in font units, so it is converted to 1000 units with Y flipped and
                // the axis-aligned box of the result is kept.
                AffineTransform transform = new AffineTransform(mConvertTransform);
                transform.scale(1, -1);
                mBounds = transform.createTransformedShape(mBounds).getBounds2D();
            }
            catch (IOException e)
            {
                throw new FontRuntimeException("Cannot calculate font bounding box.", e);
            }
        }
        return mBounds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItalicAngle()
    {
        try
        {
            PCLFontStyle.PCLFontPosture posture = mPCLFontDescriptor.mStyle.getPosture();
            switch (posture)
            {
            case UPRIGHT:
                return 0;
            case ITALIC:
                // Italic leans 10 degrees and alternate italic leans -10; upright, any other
                // posture or an unreadable one gives 0.
                return 10;
            case ALTERNATE_ITALIC:
                return -10;
            }
            return 0;
        }
        catch (PCLEnumException e)
        {
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWeight()
    {
        // Weight is 400 plus 100 per stroke weight step, clamped to 0 to 900; stroke weight 3
        // gives 700 and -7 gives 0.
        return Math.max(0, Math.min(900, 400 + mPCLFontDescriptor.mStrokeWeight * 100));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStemV()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmbeddable(boolean forEdit)
    {
        // Embedding is allowed for output but not for editing.
        return !forEdit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Source getEmbedFileSource() throws IOException
    {
        // The producer gets its metadata here and then builds the font only from glyphs the
        // encoding registered so far, returned as an in-memory PFB stream.
        mOnTheFlyCFFProducer.setPSName(getFontName());
        mOnTheFlyCFFProducer.setVersion("1.0");
        mOnTheFlyCFFProducer.setNotice("On-the-fly PCLBox font.");
        mOnTheFlyCFFProducer.setFullName(getFullName());
        // The family name is the slug of the set's string form, so a set holding Courier becomes
        // "_Courier_".
        mOnTheFlyCFFProducer.setFamilyName(slugify(getFamilyNames().toString()));
        mOnTheFlyCFFProducer.setWeight((mPCLFontDescriptor.mStrokeWeight >= 2) ? "Bold" : "Roman");
        mOnTheFlyCFFProducer.setItalicAngle(getItalicAngle());
        Integer underPos = getUnderlinePosition();
        Integer underWidth = getUnderlineThickness();
        // Missing underline values are written as 0.
        mOnTheFlyCFFProducer.setUnderline(
            Math.round((underPos == null) ? 0 : underPos),
            Math.round((underWidth == null) ? 0 : underWidth));
        mOnTheFlyCFFProducer.setBounds(getBounds());
        CFFFont cffFont = mOnTheFlyCFFProducer.getCFFFont();
        byte[] pfb = Type1FontFormatter.formatPFB(cffFont);
        ByteArrayInputStream in = new ByteArrayInputStream(pfb);
        StreamSource streamSource = new StreamSource(in);
        return streamSource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEmbedFileName()
    {
        // No file name is given because the font data comes from getEmbedFileSource.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncodingName()
    {
        return mEncoding.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SingleByteEncoding getEncoding()
    {
        return mEncoding;
    }

    private void invalidateCachedValues()
    {
        mBounds = null;
    }

    private static void assertCodePointAllowed(char c)
    {
        if (!isCodePointAllowed(c))
        {
            throw new IllegalArgumentException("Illegal codepoint.");
        }
    }

    private static boolean isCodePointAllowed(char c)
    {
        // The range check behind every single-byte array access in this class.
        return ((c >= 0) && (c < 256));
    }

    private static String slugify(String input)
    {
        if (input == null)
        {
            return null;
        }
        // NFKD splits accented letters into base letter plus combining mark, so the mark can be
        // dropped below; "é" becomes "e" and "Univers Bold" becomes "Univers_Bold".
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFKD);

        // Keep ASCII letters and digits, replace everything else with underscores
        StringBuilder result = new StringBuilder();
        CharacterIterator it = new StringCharacterIterator(normalized);
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next())
        {
            if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')))
            {
                result.append(c);
            }
            else if ((c >= '\u0300') && (c <= '\u0362'))
            {
                // skip diacritical marks
            }
            else
            {
                result.append("_");
            }
        }

        return result.toString();
    }

    public Set<String> getUsedGlyphNames()
    {
        return mEncoding.getUsedGlyphNames();
    }

    /**
     * Inner class, so it reads the outer font's PCL font and producer directly. mGlyphNames is
     * indexed by code, and a null entry means the code is not yet mapped.
     */
    private final class MTextPCLBoxFontEncoding implements SingleByteEncoding
    {
        private final String[] mGlyphNames = new String[256];

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public char mapChar(char c)
        {
            assertCodePointAllowed(c);
            // Only the first mapping of a code registers its outline with the producer, together
            // with its width at size 1 in 1000 units; later calls just return c.
            if (!isMapped(c))
            {
                Shape outline = PCLFontFOPUtils.needCharacterDefinition(mPCLFont, c).getGlyphShape();
                String glyphName = mOnTheFlyCFFProducer.mapCharacter(c);
                mOnTheFlyCFFProducer.putGlyph(glyphName, outline, PCLFontFOP.this.getWidth(c, 1));
                addMapping(c, glyphName);
            }
            return c;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String[] getCharNameMap()
        {
            // Replaces the standard name with this font's glyph name wherever a code has been
            // mapped, and fails if the base table has fewer than 256 entries.
            String[] charNameMap = ENCODING_BASE.getCharNameMap();
            if (charNameMap.length < mGlyphNames.length)
            {
                throw newInvalidStandardEncodingSizeException();
            }
            for (int i = 0; i < mGlyphNames.length; i++)
            {
                if (mGlyphNames[i] != null)
                {
                    charNameMap[i] = mGlyphNames[i];
                }
            }
            return charNameMap;
        }

        /**
         * Returns a set of glyph names, which have been used by this font. The set contains all mapped/used glyph names
         * without the glyph ".notdef".
         *
         * @return used glyph names
         */
        public Set<String> getUsedGlyphNames()
        {
            // Names come out in code order, with .notdef left out.
            Set<String> usedGlyphNames = new LinkedHashSet<>();
            for (String glyphName : mGlyphNames)
            {
                if ((glyphName != null) && (!Objects.equals(glyphName, ".notdef")))
                {
                    usedGlyphNames.add(glyphName);
                }
            }
            return usedGlyphNames;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public char[] getUnicodeCharMap()
        {
            // Code i stands for Unicode char i, matching mapChar returning its input.
            char[] unicodeCharMap = new char[mGlyphNames.length];
            for (int i = 0; i < unicodeCharMap.length; i++)
            {
                unicodeCharMap[i] = (char) i;
            }
            return unicodeCharMap;
        }

        private IllegalStateException newInvalidStandardEncodingSizeException()
        {
            return new IllegalStateException(String.format("Standard encoding must have at least %s entries.",
                                                           mGlyphNames.length));
        }

        private void addMapping(char c, String glyphName)
        {
            assertCodePointAllowed(c);
            // A later mapping of the same code overwrites the earlier name.
            mGlyphNames[c] = glyphName;
        }

        private boolean isMapped(char c)
        {
            assertCodePointAllowed(c);
            return (mGlyphNames[c] != null);
        }

    }
}
