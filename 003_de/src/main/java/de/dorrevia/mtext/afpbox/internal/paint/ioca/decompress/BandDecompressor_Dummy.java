/*
 * Pass-through decompressor that the factory uses for solid fill rectangles; it reports STANDARD,
 * so only decompress applies.
 */
package de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.paint.ioca.IOCAImageParameters;

import java.awt.image.BufferedImage;

/**
 * A dummy decompressor that passes the band data through unchanged.
 */
public final class BandDecompressor_Dummy implements BandDecompressor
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

	/**
	 * Returns the input instance itself, not a copy; parameters and bitCount are ignored and left
	 * unchanged.
	 */
	@Override
	public ChunkedByteArray decompress(IOCAImageParameters parameters, ChunkedByteArray compressed, int bitCount)
			throws AFPException
	{
		// Just bypass compressed data
		return compressed;
	}
}
