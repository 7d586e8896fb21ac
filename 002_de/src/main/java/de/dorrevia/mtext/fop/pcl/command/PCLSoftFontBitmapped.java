package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontMetrics;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;

import org.apache.fop.fonts.awt.AWTFontUtil;
import org.apache.fop.fonts.awt.GlyphVectorOutlineOnly;

public class PCLSoftFontBitmapped extends PCLSoftFont implements PCLSoftFontImplementation
{
    /**
     * High-byte prefixes that workaroundSymbolIfNeeded ORs onto a single-byte char the font cannot
     * display; they are tried in this order and the first displayable result wins.
     */
    private static final int[] SYMBOL_MASKS = new int[] {
        0xF000, 0xF100, 0xF200
    };

    protected byte[] mCopyright = new byte[0];

    public PCLSoftFontBitmapped()
    {
        mHeaderFormat = 0;
    }

    /**
     * A positive resolution selects header format 20, which adds a four-byte X/Y resolution block
     * to the descriptor; zero or a negative value keeps format 0 and leaves the inherited
     * resolution fields untouched.
     */
    public PCLSoftFontBitmapped(final int resolution)
    {
        if (resolution > 0) {
            mResolutionX = resolution;
            mResolutionY = resolution;
            mHeaderFormat = 20;
        } else {
            mHeaderFormat = 0;
        }
    }

    /**
     * The base constructor copies the other font's fields; the header format is passed separately,
     * so a copy can switch between format 0 and 20.
     */
    protected PCLSoftFontBitmapped(final PCLSoftFont other, final int headerFormat)
    {
        super(other);
        mHeaderFormat = headerFormat;
    }

    @Override
    public PCLCharacterDefinitionBitmapped newCharacterDefinition()
    {
        return new PCLCharacterDefinitionBitmapped();
    }

    @Override
    protected void doSetCopyright(final String sCopyright)
    {
        this.mCopyright = PCLSoftFontDataUtil.convertStringToBytesCP1252(sCopyright);
        setValue(null);
    }

    @Override
    protected int getExtraHeaderSize()
    {
        return this.mCopyright.length;
    }

    @Override
    protected void finishHeaderLoad(final DataInputStream in) throws IOException
    {
        this.mCopyright = new byte[getHeaderBytes() - getDescriptorSize()];
        in.readFully(this.mCopyright);
    }

    @Override
    protected void finishHeaderSave(final DataOutputStream out) throws IOException
    {
        out.write(this.mCopyright);
    }

    @Override
    public int getWidth(final int code)
    {
        // Returns -1 when no character is stored for the code, otherwise the stored delta X, which
        // LazyConverter fills with the advance in quarter dots.
        final PCLCharacter pclChar = getCharacter(code);
        if (null == pclChar) {
            return -1;
        } else {
            final PCLCharacterDefinitionBitmapped data = (PCLCharacterDefinitionBitmapped)pclChar.getCharData();
            return data.getDeltaX();
        }
    }

    @Override
    protected int loadDescriptorExtraData(final DataInputStream in, final int sizeLeft) throws IOException
    {
        // Reads two unsigned 16-bit resolutions and reports 4 bytes consumed for format 20; any
        // other format consumes nothing.
        if (mHeaderFormat == 20) {
            mResolutionX = in.readUnsignedShort();
            mResolutionY = in.readUnsignedShort();
            return 4;
        } else {
            return 0;
        }
    }

    @Override
    protected void saveDescriptorExtraData(final DataOutputStream out) throws IOException
    {
        if (mHeaderFormat == 20) {
            out.writeShort(mResolutionX);
            out.writeShort(mResolutionY);
        }
    }

    @Override
    public int getDescriptorSize()
    {
        final int result = super.getDescriptorSize();
        // Any header format other than 0 adds the four resolution bytes.
        return (this.mHeaderFormat == 0) ? result : (result + 4);
    }

    @Override
    public PCLSoftFont setPitch(double pitch)
    {
        // Splits the pitch into an integer part and a fraction in 1/256 units, e.g. 10.75 gives 10
        // and 192; the casts truncate toward zero.
        this.mPitch = (int) pitch;
        this.mPitchExtended = (int)((pitch - this.mPitch) * 256.0);
        return this;
    }
    
    @Override
    public PCLSoftFont setHeight(double height)
    {
        // Same split for the height, e.g. 37.5 gives 37 and 128.
        this.mHeight = (int) height;
        this.mHeightExtended = (int)((height - this.mHeight) * 256.0);
        return this;
    }

    /**
     * Scales dot or quarter-dot values by a per-axis multiplier fixed at construction.
     */
    protected class UnitConverter extends PCLSoftFontMetrics.UnitConverter {

        private final int mMultiplierWidth;
        private final int mMultiplierHeight;

        public UnitConverter(int resolutionX, int resolutionY)
        {
            // The multiplier is 18000000 divided by the resolution, rounded half up: 300 dpi gives
            // 60000 and 600 dpi gives 30000; a zero resolution yields Infinity, which the int cast
            // turns into Integer.MAX_VALUE.
            mMultiplierWidth = (int) Math.floor(18000000d / resolutionX + 0.5);
            mMultiplierHeight = (int) Math.floor(18000000d / resolutionY + 0.5);
        }

        /**
         * Whole dots are first multiplied by 4 to become quarter dots, e.g. 10 dots at 300 dpi
         * become 40 * 60000 = 2400000.
         */
        private double convert(double value, boolean isQuarterDots, int multiplier)
        {
            if (!isQuarterDots) {
                value *= 4d;
            }
            return value * multiplier;
        }

        /**
         * The shift by 2 equals multiplying by 4; the product is int arithmetic and wraps once it
         * passes Integer.MAX_VALUE, which at a 60000 multiplier happens above about 35791 quarter
         * dots.
         */
        private int convert(int value, boolean isQuarterDots, int multiplier)
        {
            if (!isQuarterDots) {
                value <<= 2;
            }
            return value * multiplier;
        }

        @Override
        public double convertX(double value, boolean isQuarterDots)
        {
            return convert(value, isQuarterDots, mMultiplierWidth);
        }

        @Override
        public int convertX(int value, boolean isQuarterDots)
        {
            return convert(value, isQuarterDots, mMultiplierWidth);
        }

        @Override
        public double convertY(double value, boolean isQuarterDots)
        {
            return convert(value, isQuarterDots, mMultiplierHeight);
        }

        @Override
        public int convertY(int value, boolean isQuarterDots)
        {
            return convert(value, isQuarterDots, mMultiplierHeight);
        }
    }

    /**
     * Created on the first getUnitConverter call from the resolution at that time; later
     * resolution changes do not rebuild it.
     */
    private PCLSoftFontBitmapped.UnitConverter mUnitConverter = null;
    
    @Override
    public PCLSoftFontBitmapped.UnitConverter getUnitConverter()
    {
        if (mUnitConverter == null) {
            mUnitConverter = new PCLSoftFontBitmapped.UnitConverter(
                getResolutionX(), getResolutionY());
        }
        return mUnitConverter;
    }

    /**
     * Loads the stream as an AWT font of type Font.TYPE1_FONT; the LazyConverter constructor
     * already renders the codepage characters, so the result is filled in on return.
     */
    public static PCLSoftFontBitmapped convert(final InputStream ttf, final float size, final PCLCodepage codepage, final boolean compress,
                                               final int resolution)
        throws IOException, FontFormatException
    {
        final Font awtFont = AWTFontUtil.createFont(Font.TYPE1_FONT, ttf);
        final PCLSoftFontBitmapped sfp = new LazyConverter(awtFont, size, codepage, compress, resolution);
        return sfp;
    }
    
    /**
     * Converts an AWT font to a bitmapped soft font. The constructor fills the font from a fixed
     * codepage, while addChar can add further codes later, shifting the array when a code falls
     * below the current first code.
     */
    public static class LazyConverter extends PCLSoftFontBitmapped
    {
        private static final int RENDER_IMAGE_TYPE = BufferedImage.TYPE_BYTE_BINARY;
        /**
         * Stride of one sample per pixel in the array returned by Raster.getPixels for a
         * TYPE_BYTE_BINARY image.
         */
        private static final int RENDER_IMAGE_BYTES_PER_PIXEL = 1;
        private static final int PRINT_SHIFT = 5;
        /**
         * Pixels of margin added to each glyph's render image, half of it (5) placed before the
         * left and top edges of the outline bounds.
         */
        private static final int PRINT_EXTRA_SIZE = 10;
        private static final boolean DEBUGGING = false;

        private final PrintStream mDebugStream;
        private final Font mAwtFont;
        private final boolean mCompress;
        /**
         * Indexed by character code minus mFirstCode, with 256 slots.
         */
        private PCLSoftFont.PCLCharacter[] mSfpChars;
        private final char[] mRenderChars;

        private BufferedImage mRenderImage;
        private Graphics2D mRenderG2D;
        private int[] mRenderPixels;
        private int mRenderImageWidth;
        private int mRenderImageHeight;
        private int mFirstCode;
        private int mLastCode;
        private int mMaxHeight;
        private int mMaxWidth;
        private int mMaxDescent;
        private float mUnderlinePosition;
        private float mUnderlineThickness;
        boolean isDynamicCharset;

        public LazyConverter(final Font awtFont, final float size, final PCLCodepage codepage, final boolean compress,
                             final int resolution)
            throws IOException
        {
            super(resolution);

            // For a dynamic charset no characters are rendered here: the code range starts empty
            // (first 34, last 33) and the cell height and descent come from the font's maximum
            // metrics rather than from rendered glyphs.
            isDynamicCharset = codepage.getCodepage().startsWith("kwDynamicCharset");

            // Render the font at the printer resolution
            mAwtFont = awtFont.deriveFont(size * (float)this.mResolutionX / 72f);
            mCompress = compress;

            if (log.isTraceEnabled())
            {
                log.trace("Creating Soft Font file...");
            }

            mDebugStream = null;

            // A fixed codepage covers codes 32 to 255.
            int startIdx = isDynamicCharset ? 34 : 32;
            int endIdx = isDynamicCharset ? 34 : 255;
            mFirstCode = startIdx;
            mLastCode = isDynamicCharset ? 33 : 0;
            mSfpChars = new PCLSoftFont.PCLCharacter[256];

            // Initialize data structures
            this.mRenderImageWidth = 1;
            this.mRenderImageHeight = 1;
            // A 1x1 image is enough to get a Graphics2D for the metrics; addChar replaces it as
            // soon as a glyph needs more room.
            this.mRenderImage = new BufferedImage(this.mRenderImageWidth, this.mRenderImageHeight,
                RENDER_IMAGE_TYPE);
            this.mRenderG2D = this.mRenderImage.createGraphics();

            // Find some font metrics
            FontMetrics metrics = this.mRenderG2D.getFontMetrics(this.mAwtFont);
            // The metrics belong to the font scaled by resolution / 72, e.g. 12 pt at 300 dpi
            // renders at 50 pixels, so every width here is in device pixels.
            float pitch = metrics.charWidth(' ');
            this.mMaxHeight = isDynamicCharset ? metrics.getMaxAscent() + metrics.getMaxDescent() : 0;
            this.mMaxWidth = 0;
            this.mMaxDescent = isDynamicCharset ? metrics.getMaxDescent() : 0;
            this.mUnderlineThickness = (this.mResolutionX == 600) ? 6f : 3f;
            try
            {
                // The underline offset from LineMetrics is negated; if the font cannot provide
                // line metrics, the thickness falls back to 6 at 600 dpi and 3 otherwise, with the
                // position set to its negation. A rendered '_' glyph later overrides both.
                LineMetrics lineMetrics = metrics.getLineMetrics("", this.mRenderG2D);
                this.mUnderlineThickness = lineMetrics.getUnderlineThickness();
                this.mUnderlinePosition = -lineMetrics.getUnderlineOffset();
            }
            catch (UnsupportedOperationException except)
            {
                // could not get underline values...
                this.mUnderlineThickness = (this.mResolutionX == 600) ? 6f : 3f;
                this.mUnderlinePosition = -(this.mUnderlineThickness);
            }

            // This char array is used to render a single character
            this.mRenderChars = new char[2];

            if(!isDynamicCharset) {
                // First compute a table of the codepage characters, from which the first and last
                // character codes are derived. Only take chars in the codepage range that AWT can display.
                int cpSize = endIdx + 1 - startIdx;
                // The bytes startIdx..endIdx are decoded through the codepage in one call, and the
                // decoded string must yield exactly one char per byte, which is checked after the
                // loop.
                byte[] cpBytes = new byte[cpSize];
                for (int p = 0, i = startIdx; p < cpSize; p++, i++)
                {
                    cpBytes[p] = (byte) i;
                }
                String strChars;

                try
                {
                    strChars = new String(CharsetHelper.decodeString(cpBytes, codepage.getCodepage()));
                }
                catch (UnsupportedEncodingException e)
                {
                    IOException ioex = new IOException();
                    ioex.initCause(e);
                    throw ioex;
                }
                int[] cpTranslation = new int[cpSize];
                // Now store in this array the decoded character. Only store characters that can be displayed.
                StringCharacterIterator it = new StringCharacterIterator(strChars);
                int firstChar = Integer.MAX_VALUE, lastChar = Integer.MIN_VALUE;
                int index = 0;
                char c = it.first();
                while (c != CharacterIterator.DONE)
                {
                    c = workaroundSymbolIfNeeded(c);
                    // A char is kept only if the font can display it after the symbol workaround
                    // and the decoder did not produce the replacement char U+FFFD; all others are
                    // marked -1.
                    if (this.mAwtFont.canDisplay(c) && (c != '\ufffd'))
                    {
                        cpTranslation[index] = c;
                        // Because the index only grows, firstChar ends as the first displayable
                        // index and lastChar as the last.
                        if (index < firstChar)
                        {
                            firstChar = index;
                        }
                        if (index > lastChar)
                        {
                            lastChar = index;
                        }

                    }
                    else
                    {
                        cpTranslation[index] = -1;
                    }
                    c = it.next();
                    index++;
                }
                if (index != cpSize) throw new RuntimeException("Invalid algorithm");

                // Now initialize first and last character properly
                if (firstChar > lastChar)
                {
                    // With nothing displayable, the range becomes 0..-1, so the loop below never
                    // runs and no characters are stored.
                    log.warn("No valid displayable character found in the font!");
                    firstChar = 0;
                    lastChar = -1;
                    this.mFirstCode = 0;
                    this.mLastCode = -1;
                }
                else
                {
                    // Converts indices back to codes, e.g. a first displayable index of 1 gives
                    // code 33.
                    this.mFirstCode = firstChar + startIdx;
                    this.mLastCode = lastChar + startIdx;
                }

                // Now create the characters!
                int code = 0;
                // Walks every code from the first to the last displayable one; undisplayable codes
                // in between stay null slots in mSfpChars.
                for (index = this.mFirstCode, code = firstChar; index <= this.mLastCode; index++, code++)
                {
                    int character = cpTranslation[code];
                    if (character >= 0)
                    {
                        // mFirstCode is already final here, so addChar stores each character at
                        // code - mFirstCode without shifting the array.
                        addChar((char) character, index);
                    }
                }
                if (code != (lastChar + 1)) throw new RuntimeException("Invalid algorithm");
            }
            // finish descriptor
            int baseline = this.mMaxHeight - this.mMaxDescent;
            // The space width in pixels becomes quarter dots, e.g. 12.5 px gives 50.
            pitch *= 4.f; // convert to PCL format
            // The height is size * resolution * 4 / 72 quarter dots, e.g. 12 pt at 300 dpi gives
            // 200, and the text height is the font's line height times 4.
            setOrientation(PCLSoftFont.Orientation.ORIENTATION_0)
                .setStrokeWeight(this.mAwtFont.isBold() ? PCLSoftFont.StrokeWeight.BOLD : PCLSoftFont.StrokeWeight.MEDIUM)
                .setItalic(this.mAwtFont.isItalic())
                .setSerifStyle(0)
                .setCellHeight(this.mMaxHeight)
                .setCellWidth(this.mMaxWidth)
                .setTextHeight(metrics.getHeight() * 4)
                .setTextWidth(Math.round(pitch))
                .setBaselinePosition(baseline)
                .setPitch(pitch) // dummy value, as long as not explicitly set with setPitch()
                .setHeight(size * this.mResolutionX * 4f / 72.0)  // dito with setHeight()
                .setCapHeight(0) // should be ascent...
                .setUnderlinePosition(this.mUnderlinePosition)
                .setUnderlineThickness(this.mUnderlineThickness)
                .setProportional(true)
                .setTypeface(4)
                .setFirstCode(this.mFirstCode)
                .setLastCode(this.mLastCode)
                .setFontName(this.mAwtFont.getFamily())
                .setQuality(PCLSoftFont.Quality.LETTER)
                .setPlacement(PCLSoftFont.Placement.NORMAL)
                .setCodepage(codepage)
                .setCharacters(this.mSfpChars);
        }

        /**
         * Releases the Graphics2D and image buffers; a later addChar still works, because a null
         * Graphics2D forces a new image and an identity render context.
         */
        public void cleanup()
        {
            if (this.mRenderG2D != null)
            {
                this.mRenderG2D.dispose();
            }
            this.mRenderG2D = null;
            this.mRenderImage = null;
            this.mRenderPixels = null;
        }

        public void addChar(char c, int codePoint)
        {
            // Maps the char the same way as the constructor; a char that is already displayable is
            // returned unchanged.
            c = workaroundSymbolIfNeeded(c);

            // The first copy is rendered alone, while the pair is laid out further down to measure
            // the advance.
            this.mRenderChars[0] = c;
            // The second copy is used to measure the advance width of the character
            this.mRenderChars[1] = c;

            String cStr = new String(this.mRenderChars, 0, 1);

            FontRenderContext frc = (this.mRenderG2D == null)
                ? new FontRenderContext(new AffineTransform(), false, false)
                : this.mRenderG2D
                    .getFontRenderContext();

            GlyphVector glyphvector = this.mAwtFont.createGlyphVector(frc, cStr);
            final Rectangle2D bounds = glyphvector.getOutline().getBounds2D();
            final int EXTRA_SIZE = PRINT_EXTRA_SIZE;
            // The image size is the ceiling of the outline bounds plus the margin, e.g. bounds of
            // 23.4 x 31.2 give 34 x 42.
            int w = (int) Math.ceil(bounds.getWidth()) + EXTRA_SIZE;
            int h = (int) Math.ceil(bounds.getHeight()) + EXTRA_SIZE;

            // The image only grows: smaller glyphs reuse the larger image and scan only its
            // top-left w x h area. Setting the pixel array to null makes getPixels allocate one
            // large enough for the new size.
            if ((this.mRenderG2D == null) || (w > this.mRenderImageWidth) || (h > this.mRenderImageHeight))
            {
                if (this.mRenderG2D != null)
                {
                    this.mRenderG2D.dispose();
                }
                this.mRenderPixels = null;

                this.mRenderImageWidth = w;
                this.mRenderImageHeight = h;
                this.mRenderImage = new BufferedImage(this.mRenderImageWidth, this.mRenderImageHeight, RENDER_IMAGE_TYPE);
                this.mRenderG2D = this.mRenderImage.createGraphics();
            }
            // Clearing the whole image stops pixels of an earlier, larger glyph from leaking into
            // the scan below.
            this.mRenderG2D.clearRect(0, 0, this.mRenderImageWidth, this.mRenderImageHeight);
            try
            {
                // The translation puts the top-left of the outline bounds at (5, 5), e.g. bounds x
                // -1.2 and y -30.4 give tx 6 and ty 35.
                int tx = Math.round(-(float) bounds.getX() + (EXTRA_SIZE / 2.f));
                int ty = Math.round(-(float) bounds.getY() + (EXTRA_SIZE / 2.f));
                // GlyphVectorOutlineOnly is filled as a shape; every other glyph vector is drawn
                // directly.
                if ((Object) glyphvector instanceof GlyphVectorOutlineOnly) {
                    this.mRenderG2D.fill(glyphvector.getOutline(tx, ty));
                } else {
                    this.mRenderG2D.drawGlyphVector(glyphvector, tx, ty);
                }
            }
            catch (Exception e)
            {
                // ignore render problems...
                System.out.println("Exception when rendering glyph: " + c);
            }

            // The outline's bottom edge relative to the baseline, rounded, e.g. maxY 7.6 gives a
            // descent of 8.
            float fDescent = (float)bounds.getMaxY();
            int descent = Math.round(fDescent);

            Raster raster = mRenderImage.getData();
            // Only the top-left w x h region is read, packed row by row with a stride of w, which
            // is how the scans below index it.
            this.mRenderPixels = raster.getPixels(0, 0, w, h, this.mRenderPixels);

            // Search for first and last pixel set
            int color;
            int xMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE, yMin = Integer.MAX_VALUE, yMax = Integer.MIN_VALUE;
            int pixlsPos = 0;
            // Finds the bounding box of all set pixels.
            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < w; x++, pixlsPos += RENDER_IMAGE_BYTES_PER_PIXEL)
                {
                    if(mRenderPixels[pixlsPos] != 0)
                    {
                        if (xMin > x)
                        {
                            xMin = x;
                        }
                        if (xMax < x)
                        {
                            xMax = x;
                        }
                        if (yMin > y)
                        {
                            yMin = y;
                        }
                        if (yMax < y)
                        {
                            yMax = y;
                        }
                    }
                }
            }

            // Now the dimensions of the character are known
            if (xMax < xMin)
            {
                // Character is an empty glyph
                xMin = PRINT_EXTRA_SIZE >> 1;
                // An empty glyph becomes a single blank pixel at the margin corner, so width and
                // height are 1.
                xMax = PRINT_EXTRA_SIZE >> 1;
                yMin = PRINT_EXTRA_SIZE >> 1;
                yMax = PRINT_EXTRA_SIZE >> 1;
            }
            int charWidth = xMax - xMin + 1;
            int charHeight = yMax - yMin + 1;
            byte[] compressBuffer = null;
            int compressCurrentColor = 0, compressIdx = 0, compressPreviousLineStart = -1, compressCurrentLineStart = 0;
            boolean compressed = false;
            if (mCompress)
            {
                // Worst case per row is one repeat byte plus up to charWidth run bytes, plus room
                // for the next row's header.
                int compressBufferSize = (charWidth + 2) * charHeight + 2;
                compressBuffer = new byte[compressBufferSize];

                // first line always begins with first color (= white)
                compressBuffer[compressIdx++] = 0;
            }
            // Bytes per row are charWidth / 8 rounded up, e.g. a width of 10 needs 2.
            int lineSize = charWidth / 8 + ((charWidth & 0x07) != 0 ? 1 : 0);
            byte[] charImgData = new byte[charHeight * lineSize];
            Arrays.fill(charImgData, (byte)0);

            // Start of row yMin; each row then adds xMin, the cropped pixels and the pixels right
            // of xMax to stay aligned with the stride w.
            int cPos = RENDER_IMAGE_BYTES_PER_PIXEL * yMin * w;
            for (int y = yMin, charImgPos = 0; y <= yMax; y++)
            {
                cPos += RENDER_IMAGE_BYTES_PER_PIXEL * xMin;
                // Pack the pixels of the row into bits, most significant bit first
                int shift = 8;
                for (int x = xMin; x <= xMax; x ++)
                {
                    // The shift starts at 8, so the first pixel lands on bit 7; the ninth pixel of
                    // a row wraps to bit 7 of the next byte.
                    if(-- shift < 0) {
	                    shift = 7;
	                    ++ charImgPos;
	                }
                    // every pixel value other than zero is set
                    color = mRenderPixels[cPos] != 0 ? 1 : 0;
                    charImgData[charImgPos] |= (color << shift);
                    if (compressBuffer != null)
                    {
                        if (compressCurrentColor == color)
                        {
                            // same color - increase repetition count if it does not overflow
                            if (compressBuffer[compressIdx] != -1)
                            {
                                // Run counters are unsigned bytes, and -1 means 255.
                                compressBuffer[compressIdx]++;
                            }
                            else
                            {
                                // overflow, also handle next
                                compressBuffer[++compressIdx] = 0;
                                // A full run is closed with a zero-length run of the other color
                                // before the same color continues, e.g. 300 white pixels become
                                // 255, 0, 45.
                                compressBuffer[++compressIdx] = 1;
                            }
                        }
                        else
                        {
                            // toggle color
                            compressCurrentColor = color;
                            // Each row is a repeat byte followed by run lengths that alternate
                            // colors, starting with white.
                            compressBuffer[++compressIdx] = 1;
                        }
                    }
                    ++ cPos;
                }
                // each row starts at a new byte
                charImgPos++;
                // skip the remaining pixels of the row
                cPos += RENDER_IMAGE_BYTES_PER_PIXEL * (w - xMax - 1);

                if (compressBuffer != null)
                {
                    // If this row's runs match the previous row's and the previous repeat count is
                    // below 255, the repeat count goes up and this row's bytes are dropped,
                    // because the next row reuses the same start slot.
                    if ((compressPreviousLineStart >= 0) && (compressBuffer[compressPreviousLineStart] != -1) && equalsArrayRange(
                        compressBuffer,
                        compressPreviousLineStart + 1,
                        compressCurrentLineStart - 1,
                        compressBuffer,
                        compressCurrentLineStart + 1,
                        compressIdx))
                    {
                        // This line equals the previous one - use previous repeat counter and extend it
                        compressBuffer[compressPreviousLineStart]++;
                    }
                    else
                    {
                        // Otherwise the finished row becomes the previous row, and a new row
                        // header starts after its last run with a repeat count of 0.
                        compressPreviousLineStart = compressCurrentLineStart;
                        compressCurrentLineStart = compressIdx + 1;
                        compressBuffer[compressCurrentLineStart] = 0;
                    }
                    // The next row's first run starts as a zero-length white run, since every row
                    // begins with white.
                    compressBuffer[compressIdx = compressCurrentLineStart + 1] = 0;
                    compressCurrentColor = 0;
                }
            }
            if (compressBuffer != null)
            {
                // The current row start marks the end of the data, which leaves out the unused
                // slot reserved for the next row.
                int compressSize = compressCurrentLineStart;
                // Compression is kept only when it is strictly smaller than the plain bitmap.
                if (compressSize < charImgData.length)
                {
                    // use compression in this case
                    compressed = true;
                    charImgData = new byte[compressSize];
                    System.arraycopy(compressBuffer, 0, charImgData, 0, compressSize);
                }
            }
            GlyphVector extentGlyphvector = this.mAwtFont.createGlyphVector(frc, this.mRenderChars);
            // The advance is the x distance between the two copies, e.g. 25.3 px gives an extent
            // of 101 quarter dots.
            float advance = (float) (extentGlyphvector.getGlyphPosition(1).getX() - extentGlyphvector.getGlyphPosition(0).getX());
            int extent = Math.round(advance * 4f);

            // Now check if the first and last code has to be adapted
            if (this.mFirstCode > codePoint)
            {
                // A code below the current first code shifts the stored entries up by delta,
                // working from the top down so nothing is overwritten, and clears the freed head,
                // e.g. first 34, last 40 and code 32 move slots 0..6 to 2..8. On an empty range
                // the loop does not run.
                int delta = this.mFirstCode - codePoint;
                for (int i = this.mLastCode - this.mFirstCode; i >= 0; i--)
                {
                    this.mSfpChars[i + delta] = this.mSfpChars[i];
                }
                Arrays.fill(this.mSfpChars, 0, delta, null);
                this.mFirstCode = codePoint;
                setFirstCode(this.mFirstCode);
            }
            if (this.mLastCode < codePoint)
            {
                this.mLastCode = codePoint;
                setLastCode(this.mLastCode);
            }
            // Cell height and baseline track rendered glyphs only for a fixed codepage; for a
            // dynamic charset they stay at the font maximums set in the constructor, while the
            // cell width is tracked in both cases.
            if (! isDynamicCharset)
            {
                if (this.mMaxHeight < charHeight)
                {
                    this.mMaxHeight = charHeight;
                    setCellHeight(this.mMaxHeight);
                    setBaselinePosition(this.mMaxHeight - this.mMaxDescent);
                }
                if (this.mMaxDescent < descent)
                {
                    this.mMaxDescent = descent;
                    setBaselinePosition(this.mMaxHeight - this.mMaxDescent);
                }
            }
            if (this.mMaxWidth < charWidth)
            {
                this.mMaxWidth = charWidth;
                setCellWidth(this.mMaxWidth);
            }

            // convert at this point to PCL data
            int leftOffset = xMin - PRINT_EXTRA_SIZE/2 + Math.round((float) bounds.getX());
            int topOffset = Math.round((float) -bounds.getY()) - (yMin - PRINT_EXTRA_SIZE/2);

            // Take 'normal' character metrics to compute underlineThickness,
            // because it is difficult to get correct values for this information otherwise
            if ("_".equals(cStr))
            {
                // The '_' glyph sets the underline position to its top offset and the thickness to
                // its pixel height, replacing any earlier values.
                this.mUnderlinePosition = topOffset;
                this.mUnderlineThickness = charHeight;
                setUnderlinePosition(this.mUnderlinePosition);
                setUnderlineThickness(this.mUnderlineThickness);
            }

            PCLSoftFont.PCLCharacter pclChar = new PCLSoftFont.PCLCharacter();
            pclChar.setCharCode(codePoint);

            // finally, set data into font
            PCLCharacterDefinitionBitmapped pclCharData = newCharacterDefinition()
                .setCompressed(compressed)
                .setOrientation(0)  // different values are normally not required
                .setLeftOffset(leftOffset)
                .setTopOffset(topOffset)
                .setCharacterWidth(charWidth)
                .setCharacterHeight(charHeight)
                .setDeltaX(extent)
                .setCharacterData(charImgData)
                .intern();

            pclChar.setCharData(pclCharData);
            // The slot uses the possibly shifted first code; adding a code again replaces its
            // earlier entry.
            this.mSfpChars[codePoint - this.mFirstCode] = pclChar;
        }

        @Override
        protected void initSave()
        {
            super.initSave();
        }

        protected char workaroundSymbolIfNeeded(char c)
        {
            // Only chars not above 0xFF that the font cannot display are remapped, e.g. 0x41 tries
            // 0xF041 first, then 0xF141 and 0xF241, and is returned unchanged if none of them is
            // displayable either.
            if (!this.mAwtFont.canDisplay(c) && ((c >> 8) == 0))
            {
                for (int symbolCharMask : SYMBOL_MASKS)
                {
                    // try if AWT can handle this char for picture extraction
                    char workaroundChar = (char) (symbolCharMask | c);
                    if (this.mAwtFont.canDisplay(workaroundChar))
                    {
                        return workaroundChar;
                    }
                }
            }
            return c;
        }

        private static boolean equalsArrayRange(byte[] a, int aFromIndex, int aToIndex,
                                                byte[] a2, int a2FromIndex, int a2ToIndex)
        {
            // Both bounds are inclusive; two empty ranges with to = from - 1 compare equal.
            if ((aToIndex - aFromIndex) != (a2ToIndex - a2FromIndex)) return false;
            int i = aFromIndex, i2 = a2FromIndex;
            while (i <= aToIndex)
            {
                if (a[i++] != a2[i2++])
                {
                    return false;
                }
            }
            return true;
        }

    }
}
