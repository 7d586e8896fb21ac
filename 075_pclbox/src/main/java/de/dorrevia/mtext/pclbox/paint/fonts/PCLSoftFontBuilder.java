/*
 * Reassembles PCL soft fonts from a font header and a stream of character definition blocks.
 * parseHeader reads the header, picks the bitmap or TrueType builder and creates the empty font
 * that builder fills. addCharacterDefinition collects one character's descriptor and data across a
 * first block and any continuation blocks. The gathered character goes to the subclass's
 * parseCharacterDefinition when a block for another codepoint arrives, when a removal is requested
 * or when flush is called, so callers must call flush after the last block or that character is
 * never stored.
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

public abstract class PCLSoftFontBuilder
{
	/**
	 * The font being filled; each subclass casts it back to the concrete type it was built with.
	 */
	public final PCLFont mFont;
	private final PCLCharacterDataFormat mExpectedCharacterDataFormat;

	/**
	 * Starts at 0, so a first block for codepoint 0 skips the flush, which would do nothing
	 * anyway.
	 */
	protected int mCurrentCodepoint;
	/**
	 * Pending character state: the descriptor is non-null only between a first block and the next
	 * flush, and the stream holds the data gathered since that first block.
	 */
	protected byte[] mCurrentCharacterDescriptorRaw = null;
	protected ByteArrayOutputStream mCurrentCharacterDataStream = null;


	/**
	 * Being private, this constructor can be called only by the nested builders, so the font casts
	 * in them always match the font passed here.
	 */
	private PCLSoftFontBuilder(PCLFont font, PCLCharacterDataFormat expectedCharacterDataFormat) throws IOException
	{
		mFont = font;
		mExpectedCharacterDataFormat = expectedCharacterDataFormat;
	}


	/**
	 * Builds the descriptor from the header and returns a builder holding an empty font of the
	 * matching kind. Header formats other than the two bitmap ones and TrueType scalable throw
	 * IllegalStateException.
	 */
	public static PCLSoftFontBuilder parseHeader(byte[] headerData) throws IOException
	{
		PCLFontDescriptor fontDescriptor = PCLFontDescriptor.fromFontHeaderData(headerData);
		PCLFontHeaderFormat headerFormat = fontDescriptor.mHeaderFormat;

		switch (headerFormat)
		{
			case PCL_BITMAP:
			case RESOLUTION_SPECIFIED_BITMAP:
				return new PCLBitmapSoftFontBuilder(new PCLBitmapSoftFont(fontDescriptor));

			case TRUETYPE_SCALABLE:
				return PCLTrueTypeSoftFontBuilder.parseTrueTypeFontHeader(fontDescriptor, headerData);

			default:
				throw new IllegalStateException(String.format("Header format %s not supported in PCLSoftFontBuilder.",
						headerFormat));
		}
	}


	public final void addCharacterDefinition(int codepoint, byte[] characterData) throws IOException
	{
		// A block for a new codepoint first commits the pending one. Because flush clears the
		// descriptor, a continuation block for a new codepoint is then rejected further down.
		if (codepoint != mCurrentCodepoint)
			flush();
		mCurrentCodepoint = codepoint;

		// Three bytes are required (format, continuation flag and descriptor size byte), and the
		// check applies to continuation blocks too.
		if (characterData.length < 3)
			throw new PCLDataException(String.format("Character definition block is too small (%s bytes).",
					characterData.length));

		PCLCharacterDataFormat format = PCLCharacterDataFormat.fromCode(ByteArrayUtil.getByte(characterData, 0));
		if (format != mExpectedCharacterDataFormat)
			throw new PCLDataException(String.format("Character data format must be %s (actually is %s).",
					mExpectedCharacterDataFormat, format));

		int continuation = ByteArrayUtil.getByte(characterData, 1);

		int dataStart = 2;

		if (continuation == 0)
		{
			// The descriptor starts at offset 2 and includes its own size byte. With a size of 14
			// in a 30-byte block, bytes 2 to 15 form the descriptor and bytes 16 to 29 are data.
			int descriptorSize = ByteArrayUtil.getByte(characterData, 2);
			if (characterData.length < 2 + descriptorSize)
				throw new PCLDataException(String.format("Font descriptor (%s bytes) does not fit into character definition block (%s bytes).",
						descriptorSize, characterData.length));

			// A zero flag always starts a new character, so a second first block for the same
			// codepoint drops the data gathered so far.
			mCurrentCharacterDescriptorRaw = Arrays.copyOfRange(characterData, 2, 2 + descriptorSize);
			mCurrentCharacterDataStream = new ByteArrayOutputStream();

			dataStart += descriptorSize;
		}
		if (mCurrentCharacterDescriptorRaw == null)
			throw new PCLDataException("First character definition block must have zero continuation flag.");

		// Continuation blocks carry data from offset 2, which is appended after the earlier
		// blocks' data.
		mCurrentCharacterDataStream.write(characterData, dataStart, characterData.length - dataStart);
	}


	protected abstract void parseCharacterDefinition() throws IOException;


	public final void removeCharacterDefinition(int codepoint) throws IOException
	{
		// Flushing first stores any pending data for this codepoint before the removal, so a later
		// flush cannot add it back.
		flush();

		doRemoveCharacterDefinition(codepoint);
	}


	protected abstract void doRemoveCharacterDefinition(int codepoint) throws IOException;


	/**
	 * Does nothing when no character is pending. After parsing, both pending fields are cleared so
	 * the same character is not parsed twice.
	 */
	public final void flush() throws IOException
	{
		if (mCurrentCharacterDescriptorRaw == null)
			return;

		parseCharacterDefinition();

		mCurrentCharacterDescriptorRaw = null;
		mCurrentCharacterDataStream = null;
	}


	private static final class PCLBitmapSoftFontBuilder extends PCLSoftFontBuilder
	{
		private PCLBitmapSoftFontBuilder(PCLBitmapSoftFont font) throws IOException
		{
			super(font, PCLCharacterDataFormat.LASERJET_FAMILY);
		}


		@Override
		protected void parseCharacterDefinition() throws IOException
		{
			// Builds the bitmap character from the descriptor bytes and all gathered data, then
			// stores it under the pending codepoint.
			PCLBitmapSoftFont.PCLBitmapCharacterDefinition characterDefinition =
					PCLBitmapSoftFont.PCLBitmapCharacterDefinition.fromRawData((PCLBitmapSoftFont)mFont,
							mCurrentCharacterDescriptorRaw,
							mCurrentCharacterDataStream.toByteArray());

			((PCLBitmapSoftFont)mFont).setCharacterDefinition(mCurrentCodepoint, characterDefinition);
		}


		@Override
		public void doRemoveCharacterDefinition(int codepoint) throws IOException
		{
			((PCLBitmapSoftFont)mFont).removeCharacterDefinition(codepoint);
		}
	}


	private static final class PCLTrueTypeSoftFontBuilder extends PCLSoftFontBuilder
	{
		private PCLTrueTypeSoftFontBuilder(PCLTrueTypeSoftFont font) throws IOException
		{
			super(font, PCLCharacterDataFormat.TRUETYPE_SCALABLE);
		}


		@Override
		protected void parseCharacterDefinition() throws IOException
		{
			byte[] characterData = mCurrentCharacterDataStream.toByteArray();
			// The checksum covers all gathered data. A leading word then gives the character data
			// size, which must fit in the gathered data after that word and be at least 4. The
			// glyph ID follows at offset 2, and the bytes from offset 4 up to that size are passed
			// on as TrueType glyph data.
			PCLChecksums.validateChecksum(characterData, 0, characterData.length);

			if (characterData.length < 2)
				throw new PCLDataException(String.format("Character definition command data too small (%s bytes).",
						characterData.length));

			int characterDataSize = ByteArrayUtil.getWord(characterData, 0);
			if (characterData.length < characterDataSize + 2)
				throw new PCLDataException(String.format("Character data (%s bytes) does not fit into the character definition command (%s bytes of data).",
						characterDataSize, characterData.length));

			if (characterDataSize < 4)
				throw new PCLDataException(String.format("Character data size must be at least 4 bytes (is %s bytes).",
						characterDataSize));

			int glyphID = ByteArrayUtil.getWord(characterData, 2);
			byte[] rawTTFGlyphData = Arrays.copyOfRange(characterData, 4, characterDataSize);

			((PCLTrueTypeSoftFont)mFont).setRawTTFGlyphData(mCurrentCodepoint, glyphID, rawTTFGlyphData);
		}


		@Override
		public void doRemoveCharacterDefinition(int codepoint) throws IOException
		{
			((PCLTrueTypeSoftFont)mFont).removeCharacterDefinition(codepoint);
		}


		private static PCLTrueTypeSoftFontBuilder parseTrueTypeFontHeader(PCLFontDescriptor fontDescriptor,
				byte[] headerData)
			throws IOException
		{
			// The segmented data is parsed from the header using the descriptor size, and segment
			// 0x4754 must be present. That segment is parsed with FontBox into the global TrueType
			// data of the new font, and try-with-resources closes the stream.
			Map<Integer,byte[]> segmentedFontData =
					SegmentedFontDataUtil.parseSegmentedFontData(headerData, fontDescriptor.mDescriptorSize);

			byte[] globalDataRaw = segmentedFontData.get(0x4754);
			if (globalDataRaw == null)
				throw new PCLDataException("Missing global true-type font data.");

			try (InputStream in = new ByteArrayInputStream(globalDataRaw))
			{
				TrueTypeFont globalData = new TTFParser(true, true).parse(in);
				PCLTrueTypeSoftFont font = new PCLTrueTypeSoftFont(fontDescriptor, globalData);
				return new PCLTrueTypeSoftFontBuilder(font);
			}
		}
	}
}
