/*
 * Builds a small uncompressed 8-bit PIX image in a byte buffer and reads image 0 twice through one
 * reader, checking that both reads give the same pixels as the rows written.
 */
package de.dorrevia.mtext.format.imageio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.jupiter.api.Test;

class PIXImageReaderTest {

    @Test
    void secondReadOfSameInputGivesSamePixels() throws Exception {
        // 4 x 2 pixels, 8 bits, uncompressed: a 60-byte little-endian header, then the rows.
        ByteBuffer pix = ByteBuffer.allocate(68).order(ByteOrder.LITTLE_ENDIAN);
        pix.put("MGRAFPIX".getBytes(StandardCharsets.ISO_8859_1));
        pix.putShort(10, (short) 8).putInt(14, 4).putInt(18, 2).putShort(22, (short) 240).putShort(24, (short) 0);
        // Absolute puts leave the position just after the magic, so it is moved to the end of the
        // 60-byte header before the rows go in; 60 plus 8 pixel bytes fill the 68-byte buffer
        // exactly.
        pix.position(60);
        pix.put(new byte[] { 10, 11, 12, 13, 14, 15, 16, 17 });

        ImageReader reader = new PIXImageReaderSpi().createReaderInstance(null);
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(pix.array())));
        int[] first = pixels(reader.read(0));
        int[] second = pixels(reader.read(0));

        assertArrayEquals(new int[] { 10, 11, 12, 13, 14, 15, 16, 17 }, first);
        assertArrayEquals(first, second);
    }

    private static int[] pixels(BufferedImage image) {
        // Returns every sample of the 4 x 2 raster in row order; with one band this is 8 values,
        // one per pixel.
        return image.getRaster().getPixels(0, 0, 4, 2, (int[]) null);
    }
}
