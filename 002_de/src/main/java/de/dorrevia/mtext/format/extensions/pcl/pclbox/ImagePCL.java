package de.dorrevia.mtext.format.extensions.pcl.pclbox;

import de.dorrevia.mtext.pclbox.paint.PCLRandomAccessPagePainter;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

/**
 * A PCL page as an image. All pages of a file share one random-access painter over its bytes.
 */
public class ImagePCL extends AbstractImage
{
    public static final ImageFlavor IMAGE_FLAVOR_PCL = new ImageFlavor("PCL");

    private final PCLRandomAccessPagePainter mPainter;

    public ImagePCL(ImageInfo info, PCLRandomAccessPagePainter painter)
    {
        super(info);
        mPainter = painter;
    }

    @Override
    public ImageFlavor getFlavor()
    {
        return IMAGE_FLAVOR_PCL;
    }

    @Override
    public boolean isCacheable()
    {
        return true;
    }

    /**
     * Closes the painter, and with it the parser over the file's bytes.
     */
    public void dispose()
    {
        IOUtils.closeQuietly(mPainter);
    }
}
