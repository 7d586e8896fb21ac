/*
 * Writes a 3 x 2 PNG with one red pixel to a temporary folder and reads its ImageInfo through an
 * ImageManager. It then has ImagePipelineFactory find and run a pipeline to the rendered-image
 * flavor, and checks the loaded pixels. A second factory, for the XML DOM flavor, must find no
 * pipeline at all.
 */
package org.apache.xmlgraphics.image.loader.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.DefaultImageContext;
import org.apache.xmlgraphics.image.loader.impl.DefaultImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImagePipelineFactoryTest {

    @Test
    void loadsImageThroughCheapestPipelineAndFindsNoneForUnreachableFlavor(@TempDir Path dir) throws Exception {
        BufferedImage png = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        // Only pixel (2, 1) is red and the rest stay black, so the check below also catches an
        // image that is flipped or shifted, e.g. to (0, 1) or (2, 0).
        png.setRGB(2, 1, Color.RED.getRGB());
        File file = dir.resolve("tiny.png").toFile();
        ImageIO.write(png, "png", file);

        DefaultImageContext imageContext = new DefaultImageContext();
        ImageManager manager = new ImageManager(imageContext);
        ImageSessionContext session = new DefaultImageSessionContext(imageContext, null);
        ImageInfo info = manager.getImageInfo(file.toURI().toASCIIString(), session);

        // One call both picks the pipeline and loads the image; the cast below expects the result
        // to be an ImageRendered.
        Image image = new ImagePipelineFactory(manager, info, new ImageFlavor[] {ImageFlavor.RENDERED_IMAGE})
                .findAndExecutePipelines(ImageUtil.getDefaultHints(session), session);
        BufferedImage loaded = (BufferedImage) ((ImageRendered) image).getRenderedImage();
        assertEquals(3, loaded.getWidth());
        assertEquals(Color.RED.getRGB(), loaded.getRGB(2, 1));

        // For a flavor that no pipeline leads to, findOptimalPipeline returns null.
        assertNull(new ImagePipelineFactory(manager, info, new ImageFlavor[] {ImageFlavor.XML_DOM}).findOptimalPipeline());
    }
}
