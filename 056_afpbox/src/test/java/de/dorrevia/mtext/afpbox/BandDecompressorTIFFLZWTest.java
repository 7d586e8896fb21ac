package de.dorrevia.mtext.afpbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.BandDecompressor;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.BandDecompressors;
import de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm;
import de.dorrevia.mtext.afpbox.paint.ioca.IOCAImageParameters;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * IOCA TIFF LZW band decompression, through the decompressor that painting picks for the
 * algorithm.
 */
class BandDecompressorTIFFLZWTest {

	@Test
	void decodesCodesThatReferToTheEntryBeingDefined() throws IOException {
		// 9-bit codes: Clear, 'A', 'B', 258 ("AB"), 260 (defined by this very code: "ABA"), End
		// of Information. Decoded: "ABABABA", one byte per pixel in rows of 7 pixels.
		int[] codes = { 256, 'A', 'B', 258, 260, 257 };
		byte[] data = new byte[(codes.length * 9 + 7) / 8];
		int bit = 0;
		for (int code : codes) {
			for (int i = 8; i >= 0; i--, bit++) {
				if ((code >> i & 1) != 0) {
					data[bit / 8] |= (byte) (0x80 >> (bit % 8));
				}
			}
		}
		ChunkedByteArray compressed = new ChunkedByteArray();
		compressed.addChunk(data);
		IOCAImageParameters parameters = new IOCAImageParameters();
		parameters.mWidth = 7;

		BandDecompressor decompressor = BandDecompressors.newBandDecompressor(IOCACompressionAlgorithm.TIFF_LZW);
		ChunkedByteArray decompressed = decompressor.decompress(parameters, compressed, 8);

		assertArrayEquals("ABABABA".getBytes("US-ASCII"), decompressed.getBytes(0, (int) decompressed.length()));
		assertEquals(1, parameters.mHeight);
	}
}
