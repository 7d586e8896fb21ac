/*
 * Factory that maps each IOCA compression algorithm to a new decompressor instance, so no state is
 * shared between calls. The getType of the returned instance tells whether bypass or decompress
 * must be called.
 */
package de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.fax.BandDecompressor_G3_MH_ModifiedHuffman;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.fax.BandDecompressor_G3_MH_ModifiedRead;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.fax.BandDecompressor_G4_MMR;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.fax.BandDecompressor_IBM_MMR;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.tiff.BandDecompressor_TIFF_LZW;
import de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm;

public class BandDecompressors
{
	private BandDecompressors()
	{
	}

	public static BandDecompressor newBandDecompressor(IOCACompressionAlgorithm compressionAlgorithm)
		throws AFPException
	{
		// A null algorithm makes this switch throw NullPointerException; an algorithm with no case
		// reaches the default and throws AFPAssortedException.
		switch (compressionAlgorithm)
		{
		// Solid fill rectangles get the pass-through dummy, which returns the band bytes
		// unchanged.
		case SOLID_FILL_RECTANGLE:
			return new BandDecompressor_Dummy();
		case NO_COMPRESSION:
			return new BandDecompressor_NoCompression();
		case G3_MH_MODIFIED_HUFFMAN:
			return new BandDecompressor_G3_MH_ModifiedHuffman();
		case G3_MH_MODIFIED_READ:
			return new BandDecompressor_G3_MH_ModifiedRead();
		case G4_MMR:
			return new BandDecompressor_G4_MMR();
		case IBM_MMR:
			return new BandDecompressor_IBM_MMR();
		case TIFF_LZW:
			return new BandDecompressor_TIFF_LZW();
		// JPEG is the only algorithm here whose decompressor is of BYPASS type.
		case JPEG_ALGORITHMS:
			return new BandDecompressor_JPEG();
		default:
			throw new AFPAssortedException(String.format("Unsupported compression algorithm: %s",
					compressionAlgorithm));
		}
	}
}
