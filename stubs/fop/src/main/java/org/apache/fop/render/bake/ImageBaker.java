package org.apache.fop.render.bake;

import java.awt.Rectangle;
import java.io.IOException;

import org.apache.fop.render.RenderingContext;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageInfo;

/*
 * A type of the modified FOP build that this program was made with (written from its callers
 * in 002_de): an image handler that converts an image once ("bakes" it)
 * into a baked image that is drawn wherever the image is used, instead of handling each use.
 */
public interface ImageBaker {

    /**
     * @param info the image
     * @return the key of the bake environment that images with this key share
     */
    String getIsolatedBakeEnvironmentKey(ImageInfo info);

    /**
     * Bakes the image.
     *
     * @param image the image
     * @param context the rendering context of the output
     * @param position the position and size of the image in millipoints, or null
     * @param key the bake key of the image
     * @param environment the bake environment the result and the data it refers to are stored in
     * @return the baked image
     * @throws IOException if the image can't be baked
     */
    BakedImage bake(Image image, RenderingContext context, Rectangle position, BakeKey key, BakeEnvironment environment)
            throws IOException;
}
