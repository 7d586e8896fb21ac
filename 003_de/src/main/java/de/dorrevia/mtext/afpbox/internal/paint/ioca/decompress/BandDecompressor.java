package de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.paint.ioca.IOCAImageParameters;

import java.awt.image.BufferedImage;

public interface BandDecompressor
{
	/**
	 * The type of the band decompressor implementation.
	 */
	enum BandDecompressorType
	{
		/**
		 * Image bypass; the compressed data is fed to an <i>ImageIO</i> reader instead of being
		 * decompressed by the {@link BandDecompressor} itself.
		 */
		BYPASS,

		/**
		 * Standard mode: Decompress data and add fill bits so that the sum of all bands fills a
		 * total image with full scan lines.
		 */
		STANDARD
	}

	/**
	 * Retrieves the type of this band decompressor implementation.
	 * @return the band decompressor type
	 */
	BandDecompressorType getType();

	/**
	 * Special bypass functionality for JPEG images.
	 * 
	 * @param parameters parameters of the band image
	 * @param compressed compressed band image
	 * @throws AFPException on error
	 * @return a decoded image
	 * @throws IllegalStateException if {@link #getType()} returns a value other than
	 *             {@link BandDecompressorType#BYPASS}
	 */
	BufferedImage bypass(IOCAImageParameters parameters, ChunkedByteArray compressed) throws AFPException;

	/**
	 * Standard decompressor functionality: Decompress data and add fill bits so that the sum of all
	 * bands fills a total image with full scan lines.
	 * 
	 * @param parameters parameters of the band image; if essential parameters to decompress the
	 *            image are missing, they must be deduced.
	 * @param compressed compressed band image
	 * @param bitCount number of bits per pixel
	 * @throws AFPException on error
	 * @return decompressed data
	 * @throws IllegalStateException if {@link #getType()} returns a value other than
	 *             {@link BandDecompressorType#STANDARD}
	 */
	ChunkedByteArray decompress(IOCAImageParameters parameters, ChunkedByteArray compressed,
			int bitCount) throws AFPException;
}
