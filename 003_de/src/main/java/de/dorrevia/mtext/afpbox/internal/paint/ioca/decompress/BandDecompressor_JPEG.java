/*
 * Decodes a complete JPEG band through DeterministicImageIOWrapper instead of producing scan-line
 * bytes. This is why getType reports BYPASS and decompress refuses to run.
 */
package de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.paint.ioca.IOCAImageParameters;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;

public class BandDecompressor_JPEG implements BandDecompressor
{
	public BandDecompressor_JPEG()
	{
	}

	@Override
	public BandDecompressorType getType()
	{
		return BandDecompressorType.BYPASS;
	}

	@Override
	public BufferedImage bypass(IOCAImageParameters parameters, ChunkedByteArray compressed) throws AFPException
	{
		BufferedImage image;

		// Rejects data that does not start with FF D8 FF, the JPEG start-of-image marker followed
		// by the first segment marker, before any decoding is tried.
		if ((compressed.getByte(0) != 0xff) || (compressed.getByte(1) != 0xd8) || (compressed.getByte(2) != 0xff))
			throw new AFPDataException("Error reading JPEG image: The image is not JPEG.");

		// The stream is closed by try-with-resources; an IOException becomes an AFPDataException
		// that keeps the original as its cause.
		try (InputStream in = compressed.asInputStream())
		{
			// Width and height are taken from the decoded image even when the parameters already
			// held values.
			image = DeterministicImageIOWrapper.read(in);

			// Update parameters with reconstructed width and height from the image
			parameters.mWidth = image.getWidth();
			parameters.mHeight = image.getHeight();
		}
		catch (IOException e)
		{
			throw new AFPDataException(String.format("Error reading JPEG image: %s", e.getMessage()), e);
		}

		return image;
	}

	@Override
	public ChunkedByteArray decompress(IOCAImageParameters parameters, ChunkedByteArray compressed, int bitCount)
			throws AFPException
	{
		throw new IllegalStateException("This method should be never called.");
	}
}
