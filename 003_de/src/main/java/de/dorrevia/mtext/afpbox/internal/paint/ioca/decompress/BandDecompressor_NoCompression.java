/*
 * Passes uncompressed band data through unchanged and only fills in a missing height from the data
 * size. A missing width is fatal because nothing else can supply it.
 */
package de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.paint.ioca.IOCAImageParameters;

import java.awt.image.BufferedImage;

/**
 * Band decompressor implementation for
 * {@link de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm#NO_COMPRESSION}.
 */
public final class BandDecompressor_NoCompression implements BandDecompressor
{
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
			throw new AFPDataException("Missing width for NO_COMPRESSION algorithm.");

		if (parameters.mHeight == null)
		{
			// Deduce band height from data size
			int scanlineBytes = ((parameters.mWidth * bitCount) + 7) >>> 3;
			// E.g. width 10 at 1 bit per pixel gives (10 + 7) >>> 3 = 2 bytes per line, so 9 bytes
			// give height 4 and the spare byte is ignored.
			long height = compressed.length() / scanlineBytes;
			// Data shorter than one scan line yields zero rows.
			if (height <= 0)
				throw new AFPDataException("Invalid image: Zero height.");
			parameters.mHeight = (int)height;
		}

		// Just bypass compressed data
		return compressed;
	}
}
