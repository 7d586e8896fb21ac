/*
 * Holds an already decoded java.awt image as an object container with exactly one page. The
 * constructor passes the AFP descriptors to the base class and records the image's pixel width and
 * height together with the given resolution. The base class's preload and load hooks then serve
 * only page index 0, returning the stored info and image. Any other index raises a data exception
 * that names the container.
 */
package de.dorrevia.mtext.afpbox.paint.container.image;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.paint.container.image.AbstractAFPCompiledContainerBufferedImages;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.sf.parsed.ContainerDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.MapContainerData;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Compiled singleton container that contains a buffered java.awt image.
 */
public final class AFPCompiledContainerBufferedImage
        extends AbstractAFPCompiledContainerBufferedImages<AbstractAFPCompiledContainerBufferedImages.AFPContainerBufferedImageInfo>
{
    public final String mContainerName;
    /**
     * Built once in the constructor from the image size in pixels and the DPI values, so the size
     * in use is the size when the container was created.
     */
    public final AFPContainerBufferedImageInfo mImageInfo;
    public final BufferedImage mBufferedImage;

    public AFPCompiledContainerBufferedImage(String containerName,
            ObjectClassificationTriplet objectClassificationTriplet,
            ObjectAreaDescriptor objectAreaDescriptor,
            ObjectAreaPosition objectAreaPosition,
            MapContainerData mapContainerData,
            ContainerDataDescriptor containerDataDescriptor,
            BufferedImage bufferedImage,
            double horizontalDPI,
            double verticalDPI)
    {
        super(
                objectClassificationTriplet,
                objectAreaDescriptor,
                objectAreaPosition,
                mapContainerData,
                containerDataDescriptor);

        mContainerName = containerName;
        mBufferedImage = bufferedImage;

        // The width and height are pixel counts; the DPI values are passed on as given.
        mImageInfo = new AFPContainerBufferedImageInfo(
                bufferedImage.getWidth(),
                bufferedImage.getHeight(),
                horizontalDPI,
                verticalDPI);
    }

    @Override
    protected int preloadNumPages(AFPPaintContext paintContext) throws IOException
    {
        // Always one page, so index 0 is the only valid page.
        return 1;
    }

    @Override
    protected AFPContainerBufferedImageInfo preloadPage(int pageIndex, AFPPaintContext paintContext)
            throws IOException
    {
        // For example, page index 1 raises "Page 1 not found…", with the container name formatted
        // by FormatUtil.
        if (pageIndex != 0)
        {
            throw makePageNotFoundException(pageIndex);
        }

        return mImageInfo;
    }

    @Override
    protected BufferedImage loadPage(int pageIndex, AFPPaintContext paintContext)
            throws IOException
    {
        if (pageIndex != 0)
        {
            throw makePageNotFoundException(pageIndex);
        }

        // Returns the same image object on every call; no copy is made here.
        return mBufferedImage;
    }

    /**
     * Shared by preloadPage and loadPage so that both report a bad index with the same message.
     */
    private AFPDataException makePageNotFoundException(int pageIndex)
    {
        return new AFPDataException(
                String.format("Page %s not found in AFP Object Container %s.",
                        pageIndex,
                        FormatUtil.formatString(mContainerName)));
    }
}
