package de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.tiff;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.BandDecompressor;
import de.dorrevia.mtext.afpbox.paint.ioca.IOCAImageParameters;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

/**
 * Band decompressor implementation for
 * {@link de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm#TIFF_LZW}: LZW as TIFF 6.0 defines
 * it, with codes read most significant bit first, a Clear code of 256, an End of Information code
 * of 257 and code widths from 9 to 12 bits that grow one code early.
 */
public final class BandDecompressor_TIFF_LZW implements BandDecompressor
{
	private static final int CODE_CLEAR = 256;
	private static final int CODE_END_OF_INFORMATION = 257;
	private static final int FIRST_FREE_CODE = 258;
	private static final int MIN_CODE_WIDTH = 9;
	private static final int MAX_CODE_WIDTH = 12;

	@Override
	public BandDecompressorType getType()
	{
		return BandDecompressorType.STANDARD;
	}

	@Override
	public BufferedImage bypass(IOCAImageParameters parameters, ChunkedByteArray compressed)
	{
		throw new IllegalStateException("This method should never be called.");
	}

	@Override
	public ChunkedByteArray decompress(IOCAImageParameters parameters, ChunkedByteArray compressed, int bitCount)
			throws AFPException
	{
		if (parameters.mWidth == null)
			throw new AFPDataException("Missing width for TIFF_LZW algorithm.");

		ChunkedByteArray decompressed = new ChunkedByteArray();
		decompressed.addChunk(decode(compressed));

		if (parameters.mHeight == null)
		{
			// Deduce band height from data size
			int scanlineBytes = ((parameters.mWidth * bitCount) + 7) >>> 3;
			long height = decompressed.length() / scanlineBytes;
			if (height <= 0)
				throw new AFPDataException("Invalid image: Zero height.");
			parameters.mHeight = (int)height;
		}

		return decompressed;
	}

	private static byte[] decode(ChunkedByteArray compressed) throws AFPDataException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[][] table = new byte[1 << MAX_CODE_WIDTH][];
		for (int i = 0; i < 256; i++)
			table[i] = new byte[] { (byte)i };

		int nextCode = FIRST_FREE_CODE;
		int codeWidth = MIN_CODE_WIDTH;
		byte[] previous = null;
		long bitOffset = 0;
		long bitLength = compressed.length() * 8;

		// Data that ends without End of Information is taken as complete.
		while (bitOffset + codeWidth <= bitLength)
		{
			int code = (int)compressed.getBits(bitOffset, codeWidth);
			bitOffset += codeWidth;

			if (code == CODE_END_OF_INFORMATION)
				break;
			if (code == CODE_CLEAR)
			{
				nextCode = FIRST_FREE_CODE;
				codeWidth = MIN_CODE_WIDTH;
				previous = null;
				continue;
			}

			byte[] entry;
			if (code < nextCode && table[code] != null)
				entry = table[code];
			else if (code == nextCode && previous != null)
				// The code being defined right now: previous string plus its own first byte.
				entry = append(previous, previous[0]);
			else
				throw new AFPDataException(String.format("Invalid TIFF LZW code %s.", code));

			out.write(entry, 0, entry.length);

			if (previous != null && nextCode < table.length)
			{
				table[nextCode++] = append(previous, entry[0]);
				// The width grows when the next code would need it, one code early.
				if (nextCode + 1 >= (1 << codeWidth) && codeWidth < MAX_CODE_WIDTH)
					codeWidth++;
			}
			previous = entry;
		}
		return out.toByteArray();
	}

	private static byte[] append(byte[] string, byte b)
	{
		byte[] result = new byte[string.length + 1];
		System.arraycopy(string, 0, result, 0, string.length);
		result[string.length] = b;
		return result;
	}
}
