package org.apache.fop.render.bake;

import java.awt.Rectangle;
import java.io.IOException;

import org.apache.fop.render.RenderingContext;

/*
 * A type of the modified FOP build that this program was made with (written from its callers
 * in 002_de): an image already converted ("baked") for an output format,
 * kept in the baked image cache and drawn into the output as often as the document uses it.
 */
public interface BakedImage extends BakedImageData {

    /**
     * Draws the baked image.
     *
     * @param context the rendering context of the output
     * @param position the position and size of the image in millipoints
     * @param environment the bake environment the image was baked in (for the data it refers to)
     * @throws BakedImageDrawFailedException if the baked image can't be drawn (e.g. data it refers to is missing)
     * @throws IOException if writing the output fails
     */
    void draw(RenderingContext context, Rectangle position, BakeEnvironment environment)
            throws BakedImageDrawFailedException, IOException;
}
