package org.apache.xmlgraphics.image.writer.imageio;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;

/**
 * ImageIO-based image writer implementation for the PNG format.
 * This is basically the same as the superclass, except that a lossless compression setting
 * is turned into an explicit compression mode with a quality of 0.
 */
public class ImageIOPNGImageWriter extends ImageIOImageWriter {

    /** Creates a new instance. */
    public ImageIOPNGImageWriter() {
        super("image/png");
    }

    /** {@inheritDoc} */
    protected ImageWriteParam correctWriteParam(ImageTypeSpecifier type, ImageWriteParam iwParam) {
        // ImageWriteParam throws when the writer cannot compress or the mode does not allow these
        // calls. In that case the parameters are returned as passed.
        try {
            if (iwParam.isCompressionLossless()) {
                iwParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // Quality 0 is set together with explicit mode, replacing the lossless default.
                iwParam.setCompressionQuality(0);
            }
        } catch (Exception e) {
            // Ignored: the parameters are left unchanged if compression can't be set.
        }
        return iwParam;
    }

}
