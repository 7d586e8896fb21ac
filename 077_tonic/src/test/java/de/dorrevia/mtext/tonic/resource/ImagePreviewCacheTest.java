/*
 * Writes a small PNG into a temporary directory and asks ImagePreviewCache for its preview by the
 * file URI. The global context property is pointed at a context file that turns logging off, and
 * the finally block restores the earlier value.
 */
package de.dorrevia.mtext.tonic.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The page and image previews: a PNG image is answered as a whole PNG file, not as the
 * compressed image data that the raw PNG loader holds.
 */
class ImagePreviewCacheTest {

    @Test
    void pngPreviewIsAPngFile(@TempDir File dir) throws Exception {
        File ini = new File(dir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        String previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
        try {
            File png = new File(dir, "image.png");
            // A new TYPE_INT_RGB image is all black; only its size of 3 x 2 pixels is checked.
            ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);

            // Only the image URI is given; every other argument is null.
            byte[] preview = new ImagePreviewCache().resolveImage(null, null, png.toURI().toString(), null, null, null)
                    .createInputStream().readAllBytes();

            // These are the first four bytes of the PNG file signature.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(preview, 4));
            // Decoding the bytes again with ImageIO shows they form a complete file of the right
            // width.
            assertEquals(3, ImageIO.read(new ByteArrayInputStream(preview)).getWidth());
        } finally {
            if (previousContext == null) {
                System.clearProperty("dorrevia.env.globalcontext");
            } else {
                System.setProperty("dorrevia.env.globalcontext", previousContext);
            }
        }
    }
}
