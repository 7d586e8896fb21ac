package org.apache.xmlgraphics.java2d.paint;

import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;

/**
 * A Paint that can also render itself as a TexturePaint. The texture resolution comes from the
 * device transform and the scale factor.
 */
public interface ITextureConvertiblePaint extends Paint {

    /**
     * Converts a paint to a {@link TexturePaint} of the given characteristics.
     *
     * @param cm
     *            The {@link ColorModel} for the {@link TexturePaint}
     * @param devTransform
     *            Transformation from the logical image space to the output
     *            device space. This is used to determine the output device
     *            resolution for rendering the paint to a
     *            {@link TexturePaint}
     * @param scaleFactor
     *            Can be used to specify the image size of the texture
     *            explicitly. '1' is the original size of the texture.
     * @return Returns the created {@link TexturePaint}
     */
    TexturePaint toTexture(ColorModel cm, AffineTransform devTransform, int scaleFactor);

}
