/*
 * Decodes IBM MMR band data into packed 1-bit scan lines through TIFFFaxDecoder.decodeIBMMMR, with
 * FaxDataChunkedByteArray wrappers around the input and output. A known height preallocates stride
 * × height bytes and bounds the row count. Without one, the row limit is Integer.MAX_VALUE and the
 * height is taken from the bytes produced. Any Exception, and any Error naming TIFFFaxDecoder,
 * becomes AFPDataException.
 */
package de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.fax;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.BandDecompressor;
import de.dorrevia.mtext.afpbox.paint.ioca.IOCAImageParameters;

import java.awt.image.BufferedImage;

import org.apache.xmlgraphics.image.codec.tiff.TIFFFaxDecoder;

/**
 * Band decompressor implementation for
 * {@link de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm#IBM_MMR}.
 */
public final class BandDecompressor_IBM_MMR implements BandDecompressor
{
	public BandDecompressor_IBM_MMR()
	{
	}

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
			throw new AFPDataException("Missing width for IBM_MMR algorithm.");

		// Rows are byte-padded: width 10 gives 2 bytes per row.
		int scanlineStride = (parameters.mWidth + 7) / 8;
		ChunkedByteArray decompressed = new ChunkedByteArray();

		try
		{
			TIFFFaxDecoder decoder = new TIFFFaxDecoder(1, parameters.mWidth);
			if (parameters.mHeight != null)
			{
				decompressed.addChunk(new byte[Math.multiplyExact(scanlineStride, parameters.mHeight.intValue())]);
				// mHeight is auto-unboxed here; it is non-null in this branch.
				decoder.decodeIBMMMR(new FaxDataChunkedByteArray(decompressed),
						new FaxDataChunkedByteArray(compressed), 0, parameters.mHeight);
			}
			else
			{
				decoder.decodeIBMMMR(new FaxDataChunkedByteArray(decompressed),
						new FaxDataChunkedByteArray(compressed), 0, Integer.MAX_VALUE);
				// E.g. 7 output bytes at stride 2 give height 3; the leftover bytes of a partial
				// row are not counted.
				parameters.mHeight = (int)(decompressed.length() / scanlineStride);
			}

			return decompressed;
		}
		catch (Exception e)
		{
			// This also covers the ArithmeticException from multiplyExact when stride × height
			// overflows int.
			throw makeDataException(e);
		}
		catch (Error e)
		{
			if (e.getMessage() != null && e.getMessage().contains("TIFFFaxDecoder"))
				throw makeDataException(e);
			throw e;
		}
	}

	private AFPDataException makeDataException(Throwable cause)
	{
		return new AFPDataException("Error decoding image data for IBM_MMR algorithm.", cause);
	}
}
