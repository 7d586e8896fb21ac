/*
 * Draws a small bilevel test image, writes it as a single CCITT-compressed TIFF strip and cuts the
 * compressed bytes out of the file. The expected result is built pixel by pixel from the same
 * image. Each algorithm is decoded twice and compared against it.
 */
package de.dorrevia.mtext.afpbox.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.BandDecompressor;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.BandDecompressors;
import de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm;
import de.dorrevia.mtext.afpbox.paint.ioca.IOCAImageParameters;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

/**
 * IOCA G3/G4 band decompression, through the decompressor that painting picks for the algorithm,
 * on strip data written by the JDK's TIFF writer: decoded with the image height given and with it
 * unknown (then found from the data).
 */
class BandDecompressorFaxTest {

	/**
	 * An odd row count shared by all cases; the decode without a given height must report exactly
	 * this value.
	 */
	private static final int HEIGHT = 23;

	@Test
	void decodesG4() throws Exception {
		// Width 37 leaves three padding bits at the end of each row: the stride is (37 + 7) / 8 =
		// 5 bytes, so 23 rows give 115 expected bytes.
		checkDecodes(IOCACompressionAlgorithm.G4_MMR, "CCITT T.6", null, 37);
	}

	@Test
	void decodesG3ModifiedRead() throws Exception {
		// T.4 two-dimensional coding (T4Options bit 0).
		checkDecodes(IOCACompressionAlgorithm.G3_MH_MODIFIED_READ, "CCITT T.4", 1L, 37);
	}

	@Test
	void decodesG3ModifiedHuffman() throws Exception {
		// T.4 one-dimensional coding; this decompressor decodes whole bytes of each row.
		checkDecodes(IOCACompressionAlgorithm.G3_MH_MODIFIED_HUFFMAN, "CCITT T.4", 0L, 40);
	}

	private static void checkDecodes(IOCACompressionAlgorithm algorithm, String compression, Long t4Options, int width)
			throws Exception {
		// TYPE_BYTE_BINARY keeps one bit per pixel, so each pixel ends up pure black or pure white
		// and the comparison below needs no threshold.
		BufferedImage image = new BufferedImage(width, HEIGHT, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, HEIGHT);
		g.setColor(Color.BLACK);
		g.fillRect(3, 2, 20, 5);
		// The diagonal runs from the bottom-left to the top-right corner, so no row is all white;
		// with the rectangle and oval it also gives rows that differ from the ones above them.
		g.drawLine(0, HEIGHT - 1, width - 1, 0);
		g.fillOval(20, 10, 12, 11);
		g.dispose();
		byte[] strip = strip(image, compression, t4Options);
		// IOCA bilevel data: 1 is a significant (black) pixel, rows padded to whole bytes.
		int stride = (width + 7) / 8;
		byte[] expected = new byte[stride * HEIGHT];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < width; x++) {
				if ((image.getRGB(x, y) & 0xffffff) == 0) {
					// Most significant bit first: for x = 10 the bit lands in byte y * stride + 1
					// under mask 0x80 >> 2 = 0x20.
					expected[y * stride + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}

		BandDecompressor decompressor = BandDecompressors.newBandDecompressor(algorithm);
		IOCAImageParameters known = new IOCAImageParameters();
		known.mWidth = width;
		known.mHeight = HEIGHT;
		// Comparing the Arrays.toString forms makes a failure show both byte lists in full.
		assertEquals(Arrays.toString(expected), Arrays.toString(bytes(decompressor.decompress(known, chunked(strip), 1))));

		IOCAImageParameters unknown = new IOCAImageParameters();
		unknown.mWidth = width;
		// The decompressor writes the height it found back into unknown.mHeight, which the next
		// line checks.
		byte[] decoded = bytes(decompressor.decompress(unknown, chunked(strip), 1));
		assertEquals(HEIGHT, unknown.mHeight);
		// The decoded data may run past the expected rows, so only its first expected.length bytes
		// are compared.
		assertEquals(Arrays.toString(expected), Arrays.toString(Arrays.copyOf(decoded, expected.length)));
	}

	private static byte[] strip(BufferedImage image, String compression, Long t4Options) throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// Explicit mode is needed before setCompressionType takes effect and selects the CCITT
		// scheme.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType(compression);
		IIOMetadata metadata = null;
		if (t4Options != null) {
			// T4Options can only be set through metadata, so the writer's default image metadata
			// is turned into a TIFFDirectory, extended and turned back.
			TIFFDirectory directory = TIFFDirectory.createFromMetadata(
					writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param));
			directory.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_T4_OPTIONS),
					TIFFTag.TIFF_LONG, 1, new long[] { t4Options }));
			metadata = directory.getAsMetadata();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, metadata), param);
		}
		writer.dispose();
		byte[] tiff = out.toByteArray();
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
			reader.setInput(iis);
			TIFFDirectory directory = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
			// One strip holds the whole image: StripOffsets (273), StripByteCounts (279).
			assertEquals(1, directory.getTIFFField(273).getCount());
			int offset = (int) directory.getTIFFField(273).getAsLong(0);
			int length = (int) directory.getTIFFField(279).getAsLong(0);
			return Arrays.copyOfRange(tiff, offset, offset + length);
		} finally {
			reader.dispose();
		}
	}

	private static ChunkedByteArray chunked(byte[] data) {
		ChunkedByteArray array = new ChunkedByteArray();
		// Each call gets its own copy, so whatever the first decode does with its chunk, the
		// second decode starts from the original strip bytes.
		array.addChunk(data.clone());
		return array;
	}

	private static byte[] bytes(ChunkedByteArray array) {
		return array.getBytes(0, (int) array.length());
	}
}
