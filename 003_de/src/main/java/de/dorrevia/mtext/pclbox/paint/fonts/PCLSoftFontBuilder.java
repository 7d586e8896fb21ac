/*
 * Collects PCL soft-font data: parseHeader reads a font header and returns a builder for a bitmap
 * or TrueType font, and the character definition blocks then feed that builder one at a time.
 * Blocks for one codepoint are gathered in shared state: a raw character descriptor and a byte
 * stream of data. The gathered character is only parsed into the font when flush runs. flush runs
 * when a block for another codepoint arrives, before a removal, or when the caller invokes it, so
 * callers must call flush after the last block or that character is never added.
 */
package de.dorrevia.mtext.pclbox.paint.fonts;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.pclbox.internal.common.PCLChecksums;
import de.dorrevia.mtext.pclbox.paint.fonts.bitmap.PCLBitmapSoftFont;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontHeaderFormat;
import de.dorrevia.mtext.pclbox.paint.fonts.truetype.PCLTrueTypeSoftFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

/**
 * Builder for soft fonts.
 */
public abstract class PCLSoftFontBuilder {
    public final PCLFont mFont;
    /**
     * Every block's format byte must match this value; bitmap builders expect LASERJET_FAMILY and
     * TrueType builders TRUETYPE_SCALABLE.
     */
    private final PCLCharacterDataFormat mExpectedCharacterDataFormat;
    /**
     * Starts at 0. This is harmless because flush does nothing while no character is pending.
     */
    protected int mCurrentCodepoint;
    /**
     * Non-null exactly while a character is pending. It is set by a block with a zero continuation
     * flag and cleared after a successful flush.
     */
    protected byte[] mCurrentCharacterDescriptorRaw = null;
    protected ByteArrayOutputStream mCurrentCharacterDataStream = null;

    private PCLSoftFontBuilder(PCLFont font, PCLCharacterDataFormat expectedCharacterDataFormat) throws IOException {
        mFont = font;
        mExpectedCharacterDataFormat = expectedCharacterDataFormat;
    }


    public static PCLSoftFontBuilder parseHeader(byte[] headerData) throws IOException {
        PCLFontDescriptor fontDescriptor = PCLFontDescriptor.fromFontHeaderData(headerData);
        PCLFontHeaderFormat headerFormat = fontDescriptor.mHeaderFormat;
        // Both bitmap header formats share one builder. Any other header format throws
        // IllegalStateException.
        switch (headerFormat) {
            case PCL_BITMAP:
            case RESOLUTION_SPECIFIED_BITMAP:
                return new PCLBitmapSoftFontBuilder(new PCLBitmapSoftFont(fontDescriptor));
            case TRUETYPE_SCALABLE:
                return PCLTrueTypeSoftFontBuilder.parseTrueTypeFontHeader(fontDescriptor, headerData);
            default:
                throw new IllegalStateException(String.format("Header format %s not supported in PCLSoftFontBuilder.", headerFormat));
        }
    }

    /**
     * Adds a character definition block; a codepoint differing from the current one
     * flushes the pending character first.
     */
    public final void addCharacterDefinition(int codepoint, byte[] characterData) throws IOException {
        if (codepoint != mCurrentCodepoint) {
            flush();
        }

        // The codepoint is recorded before the block is validated, so a block that fails
        // validation still changes the current codepoint.
        mCurrentCodepoint = codepoint;

        if (characterData.length < 3) {
            throw new PCLDataException(String.format("Character definition block is too small (%s bytes).", characterData.length));
        }

        PCLCharacterDataFormat format = PCLCharacterDataFormat.fromCode(ByteArrayUtil.getByte(characterData, 0));
        if (format != mExpectedCharacterDataFormat) {
            throw new PCLDataException(
                String.format("Character data format must be %s (actually is %s).", mExpectedCharacterDataFormat, format));
        }

        int continuation = ByteArrayUtil.getByte(characterData, 1);

        int dataStart = 2;

        // A zero continuation flag starts a new character. A pending character with the same
        // codepoint is replaced here without being parsed.
        if (continuation == 0) {
            int descriptorSize = ByteArrayUtil.getByte(characterData, 2);
            if (characterData.length < 2 + descriptorSize) {
                throw new PCLDataException(String.format("Font descriptor (%s bytes) does not fit into "
                    + "character definition block (%s bytes).", descriptorSize, characterData.length));
            }

            // Byte 2 holds the descriptor size and is copied as part of the descriptor. For
            // example, size 16 in a 100-byte block gives descriptor bytes 2 to 17, and bytes 18 to
            // 99 (82 bytes) become character data.
            mCurrentCharacterDescriptorRaw = Arrays.copyOfRange(characterData, 2, 2 + descriptorSize);
            mCurrentCharacterDataStream = new ByteArrayOutputStream();
            dataStart += descriptorSize;
        }

        // A continuation block is only accepted after a starting block for the same codepoint. A
        // codepoint change flushes and clears the descriptor, so a continuation block for a new
        // codepoint fails here.
        if (mCurrentCharacterDescriptorRaw == null) {
            throw new PCLDataException("First character definition block must have zero continuation flag.");
        }

        mCurrentCharacterDataStream.write(characterData, dataStart, characterData.length - dataStart);
    }

    protected abstract void parseCharacterDefinition() throws IOException;

    public final void removeCharacterDefinition(int codepoint) throws IOException {
        // Committing the pending character first keeps it from being re-added by a later flush
        // after the removal.
        flush();
        doRemoveCharacterDefinition(codepoint);
    }

    protected abstract void doRemoveCharacterDefinition(int codepoint) throws IOException;

    public final void flush() throws IOException {
        if (mCurrentCharacterDescriptorRaw == null) {
            return;
        }

        // If parsing throws, the two fields below are not cleared, so the same pending character
        // stays in place and is parsed again by the next flush.
        parseCharacterDefinition();
        mCurrentCharacterDescriptorRaw = null;
        mCurrentCharacterDataStream = null;
    }

    private static final class PCLTrueTypeSoftFontBuilder extends PCLSoftFontBuilder {

        private PCLTrueTypeSoftFontBuilder(PCLTrueTypeSoftFont font) throws IOException {
            super(font, PCLCharacterDataFormat.TRUETYPE_SCALABLE);
        }

        @Override
        protected void parseCharacterDefinition() throws IOException {
            byte[] characterData = mCurrentCharacterDataStream.toByteArray();

            // The checksum is checked over all gathered data before any field is read.
            PCLChecksums.validateChecksum(characterData, 0, characterData.length);

            if (characterData.length < 2) {
                throw new PCLDataException(String.format("Character definition command data too small (%s bytes).", characterData.length));
            }

            // The first word gives the size of the character data. It must fit within the gathered
            // bytes and be at least 4, because the glyph ID sits at bytes 2 to 3.
            int characterDataSize = ByteArrayUtil.getWord(characterData, 0);

            if (characterData.length < characterDataSize + 2) {
                throw new PCLDataException(String.format("Character data (%s bytes) does not fit into the character definition command (%s bytes of data).", characterDataSize, characterData.length));
            }

            if (characterDataSize < 4) {
                throw new PCLDataException(String.format("Character data size must be at least 4 bytes (is %s bytes).", characterDataSize));
            }

            int glyphID = ByteArrayUtil.getWord(characterData, 2);

            // The glyph bytes run from offset 4 up to, but not including, offset
            // characterDataSize. For example, a size of 10 gives 6 bytes.
            byte[] rawTTFGlyphData = Arrays.copyOfRange(characterData, 4, characterDataSize);
            ((PCLTrueTypeSoftFont) mFont).setRawTTFGlyphData(mCurrentCodepoint, glyphID, rawTTFGlyphData);
        }

        @Override
        public void doRemoveCharacterDefinition(int codepoint) throws IOException {
            ((PCLTrueTypeSoftFont) mFont).removeCharacterDefinition(codepoint);
        }

        private static PCLTrueTypeSoftFontBuilder parseTrueTypeFontHeader(PCLFontDescriptor fontDescriptor, byte[] headerData)
                throws IOException {
            // The segments are read from the header data that follows the descriptor, keyed by
            // segment ID.
            Map<Integer, byte[]> segmentedFontData = SegmentedFontDataUtil.parseSegmentedFontData(headerData, fontDescriptor.mDescriptorSize);

            // segment ID 0x4754 ("GT"): global true-type data
            byte[] globalDataRaw = segmentedFontData.get(18260);
            if (globalDataRaw == null) {
                throw new PCLDataException("Missing global true-type font data.");
            }

            // Only the global segment is parsed as a TrueType font here. That parsed font becomes
            // the base of the soft font, and the stream is closed once parsing ends.
            try (InputStream in = new ByteArrayInputStream(globalDataRaw)) {
                TTFParser ttfParser = new TTFParser(true, true);
                TrueTypeFont globalData = ttfParser.parse(in);
                PCLTrueTypeSoftFont font = new PCLTrueTypeSoftFont(fontDescriptor, globalData);
                return new PCLTrueTypeSoftFontBuilder(font);
            }
        }
    }

    private static final class PCLBitmapSoftFontBuilder extends PCLSoftFontBuilder {

        private PCLBitmapSoftFontBuilder(PCLBitmapSoftFont font) throws IOException {
            super(font, PCLCharacterDataFormat.LASERJET_FAMILY);
        }

        @Override
        protected void parseCharacterDefinition() throws IOException {
            // The bitmap definition is built from the descriptor and the joined data of all
            // blocks, with the font passed in as context.
            PCLBitmapSoftFont.PCLBitmapCharacterDefinition characterDefinition = PCLBitmapSoftFont.PCLBitmapCharacterDefinition.fromRawData((PCLBitmapSoftFont) mFont,
                            mCurrentCharacterDescriptorRaw, mCurrentCharacterDataStream.toByteArray());
            ((PCLBitmapSoftFont) mFont).setCharacterDefinition(mCurrentCodepoint, characterDefinition);
        }

        @Override
        public void doRemoveCharacterDefinition(int codepoint) throws IOException {
            ((PCLBitmapSoftFont) mFont).removeCharacterDefinition(codepoint);
        }
    }
}
