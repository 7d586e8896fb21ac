/*
 * Hands a numbering level with an image bullet to InlineStyleFactory.produceListItemBullet and
 * checks the CSS that the builder collects. ImageStreams serves a fixed 200-byte array as
 * image/png, so the expected background-image value can be computed here with the JDK's Base64
 * encoder. The test also expects list-style to be none, so the image takes the place of the
 * default list marker.
 */
package de.dorrevia.mtext.tonic.render.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * An image bullet of a numbering level is written into the list item style as a Base64 data URI
 * on one line.
 */
class InlineStyleFactoryTest {

    /** Serves the bytes of one image as a stream. */
    private static class ImageStreams implements AttachmentManager {
        /**
         * These bytes are written on every writeImageStream call, whatever the URI.
         */
        private final byte[] mImage;

        ImageStreams(byte[] image) {
            mImage = image;
        }

        @Override
        public void writeImageStream(String uri, Object inlineImageData, WriteImageTarget target)
                throws IOException {
            // The MIME type given here is the one expected in the data URI. The stream is closed
            // so the target has received all the bytes.
            try (OutputStream out = target.createStream("image/png")) {
                out.write(mImage);
            }
        }

        @Override
        public Pages getPages(AttachmentSection.AttachmentResourceKey attachment) {
            return null;
        }

        @Override
        public AttachmentMapping getAttachmentMapping(AttachmentSection.AttachmentResourceKey attachment) {
            return null;
        }

        @Override
        public ImageMapping getImageMapping(String uri) {
            return null;
        }
    }

    @Test
    void writesImageBulletAsOneLineDataUri() throws Exception {
        // 200 bytes is more than the 57 bytes that a MIME encoder puts on one 76-character line,
        // so a line-wrapping encoder would insert breaks. Base64.getEncoder() never inserts line
        // separators, and the equality check therefore requires one line.
        byte[] image = new byte[200];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        Level level = new Level(1, new ImageDefinition("bullet.png"), null, null, null, null, null,
                null, null, null);
        CssStyleBuilder builder = new CssStyleBuilder(null, "li", 0);

        new InlineStyleFactory(null, true, null).produceListItemBullet(level, new ImageStreams(image),
                builder);

        assertEquals("url(data:image/png;base64," + Base64.getEncoder().encodeToString(image) + ")",
                builder.getProperties().get("background-image"));
        assertEquals("none", builder.getProperties().get("list-style"));
    }
}
