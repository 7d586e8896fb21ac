/*
 * Exposes a TIFF carried in an AFP object container as a set of pages that can be counted,
 * measured and decoded into opaque BufferedImages through the Apache XML Graphics image loader.
 * The three overridden hooks split the work: preloadNumPages counts pages, preloadPage returns one
 * page's pixel size, DPI and loader ImageInfo, and loadPage decodes a page from that stored
 * ImageInfo. Image sources and session contexts are built from the container name and its bytes at
 * each step. A page is selected by a URI made of the container name plus a 1-based page query.
 * Decoded images that carry transparency are copied into an opaque byte color model before being
 * returned.
 */
package de.dorrevia.mtext.afpbox.paint.container.image;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.paint.container.image.AFPContainerFOPUtils;
import de.dorrevia.mtext.afpbox.internal.paint.container.image.AbstractAFPCompiledContainerBufferedImages;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.sf.parsed.ContainerDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.MapContainerData;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.ImageBuffered;
import org.apache.xmlgraphics.image.loader.impl.PreloaderTIFF;
import org.apache.xmlgraphics.image.loader.impl.imageio.ImageLoaderImageIO;
import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;

public final class AFPCompiledContainerTIFF extends AbstractAFPCompiledContainerBufferedImages<AFPCompiledContainerTIFF.AFPContainerTIFFImageInfo> {
    /**
     * Appears in error messages and forms the base of every page URI built by makePageURI.
     */
    public final String mContainerName;
    public final ChunkedByteArray mContainerData;

    public AFPCompiledContainerTIFF(String containerName
        , ObjectClassificationTriplet objectClassificationTriplet, ObjectAreaDescriptor objectAreaDescriptor
        , ObjectAreaPosition objectAreaPosition, MapContainerData mapContainerData
        , ContainerDataDescriptor containerDataDescriptor
        , ChunkedByteArray containerData) {

        super(objectClassificationTriplet, objectAreaDescriptor
            , objectAreaPosition, mapContainerData, containerDataDescriptor);

        mContainerName = containerName;
        mContainerData = containerData;
    }

    @Override
    protected int preloadNumPages(AFPPaintContext context) throws IOException {
        try {
            ImageContext imageContext = AFPContainerFOPUtils.makeImageContext(context);
            Source imageSource = AFPContainerFOPUtils.makeImageSource(mContainerName, mContainerData);

            // The first preload passes no URI, and a successful result already accounts for one
            // page.
            ImageInfo imageInfo = new PreloaderTIFF().preloadImage(null, imageSource, imageContext);

            if (imageInfo == null) {
                throw new AFPDataException(String.format("Cannot preload number of pages from AFP Object Container %s."
                    , FormatUtil.formatString(mContainerName)));
            }

            /* Count the pages: the preloader tells for each page whether another one follows. */
            int numPages = 1;
            // Each pass preloads the next page from a new Source and adds one to the count,
            // stopping when HAS_MORE_IMAGES is no longer TRUE. For a three-page TIFF: page 1
            // reports more, so page=2 is preloaded and the count becomes 2; page 2 reports more,
            // so page=3 is preloaded and the count becomes 3; page 3 reports none, so 3 is
            // returned.
            while (Boolean.TRUE.equals(imageInfo.getCustomObjects().get(ImageInfo.HAS_MORE_IMAGES))) {
                imageInfo = new PreloaderTIFF().preloadImage(makePageURI(numPages)
                    , AFPContainerFOPUtils.makeImageSource(mContainerName, mContainerData), imageContext);
                numPages++;
            }
            return numPages;
        } catch (IOException | ImageException exception) {
            // IOException and ImageException are both wrapped in AFPDataException, so callers only
            // deal with one exception type.
            throw new AFPDataException(exception);
        }
    }

    @Override
    protected AFPContainerTIFFImageInfo preloadPage(int pageIndex, AFPPaintContext context) throws IOException {
        try {
            String uri = makePageURI(pageIndex);
            ImageContext imageContext = AFPContainerFOPUtils.makeImageContext(context);

            // The page is selected through its URI; a null result means the preloader could not
            // find that page.
            ImageInfo imageInfo = new PreloaderTIFF().preloadImage(uri 
                , AFPContainerFOPUtils.makeImageSource(mContainerName, mContainerData), imageContext);

            if (imageInfo == null) {
                throw new AFPDataException(String.format("Page %s not found in AFP Object Container %s."
                    , pageIndex, FormatUtil.formatString(mContainerName)));
            }

            ImageSize imageSize = imageInfo.getSize();

            // The loader's ImageInfo is kept alongside the size and DPI because loadPage has to
            // decode from that same object.
            return new AFPContainerTIFFImageInfo(imageSize.getWidthPx(), imageSize.getHeightPx()
                , imageSize.getDpiHorizontal(), imageSize.getDpiVertical(), imageInfo);
        } catch (IOException | ImageException exception) {
            throw new AFPDataException(exception);
        }
    }

    @Override
    protected BufferedImage loadPage(int pageIndex, AFPPaintContext context) throws IOException {
        try {
            ImageSessionContext sessionContext = AFPContainerFOPUtils.makeImageSessionContext(mContainerName
                , mContainerData, context);

            // The page info comes from needPageImageInfo, which makes loadPage depend on the
            // ImageInfo produced by preloadPage for this page index.
            ImageInfo imageInfo = needPageImageInfo(pageIndex, context).mFOPImageInfo;

            /* Must get the same ImageInfo as during preload. */
            Image fopImage = new ImageLoaderImageIO(ImageFlavor.BUFFERED_IMAGE).loadImage(imageInfo, sessionContext);

            if (fopImage == null) {
                throw new AFPDataException(String.format("Page %s not found in AFP Object Container %s."
                    , pageIndex, FormatUtil.formatString(mContainerName)));
            }

            // The cast relies on the loader having been asked for the BUFFERED_IMAGE flavor.
            BufferedImage bufferedImage = ((ImageBuffered) fopImage).getBufferedImage();

            bufferedImage = removeTransparency(bufferedImage);

            return bufferedImage;
        } catch (ImageException | IOException exception) {
            throw new AFPDataException(exception);
        }
    }

    /**
     * For example, pageIndex 0 in a container named "X" yields "X?page=1", and the counting loop
     * in preloadNumPages uses the same mapping.
     */
    private String makePageURI(int pageIndex) {
        /* Page numbers in the URI are 1-based. */
        return mContainerName +"?page=" + Integer.toString(pageIndex + 1);
    }

    /**
     * Converts (copies) the image to an opaque color model.
     */
    private static BufferedImage removeTransparency(BufferedImage srcImage) {
        // Opaque images are returned as they are, so nothing is copied for them.
        if (srcImage.getColorModel().getTransparency() == ColorModel.OPAQUE) {
            return srcImage; /* Check this first and return fast in this case. */
        }

        ColorModel srcColorModel = srcImage.getColorModel();

        /* Create a new color model with no data for alpha. */
        ComponentColorModel dstColorModel = new ComponentColorModel(srcColorModel.getColorSpace(),
            false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
        SampleModel srcSampleModel = srcImage.getSampleModel();

        /* Copy data in srcImage to targetImage within the limits of color model transform described above. */
        if ((srcColorModel instanceof ComponentColorModel)
            && srcSampleModel.getNumDataElements() == srcColorModel.getNumComponents()) {

            int width = srcImage.getWidth();
            int height = srcImage.getHeight();

            WritableRaster srcRaster = srcImage.getRaster();
            WritableRaster dstRaster = dstColorModel.createCompatibleWritableRaster(width, height);

            // The element buffer is allocated once from pixel (0,0) and then refilled for every
            // pixel, which avoids creating a new array per pixel.
            Object dataElements = srcRaster.getDataElements(0, 0, null);

            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    srcRaster.getDataElements(x, y, dataElements);
                    dstRaster.setDataElements(x, y, dataElements);
                }
            }

            // The alpha-premultiplied flag is false and no properties are passed, which matches
            // the target model created without alpha.
            return new BufferedImage(dstColorModel, dstRaster, false, null);
        } else {
            // Any other source model is converted by BitmapImageUtil into the same opaque byte
            // target model.
            return BitmapImageUtil.convertColorModel(srcImage, dstColorModel);
        }
    }

    /**
     * Extends the base size and DPI record with the loader's ImageInfo so that decoding in
     * loadPage uses exactly the preload result.
     */
    static final class AFPContainerTIFFImageInfo extends AbstractAFPCompiledContainerBufferedImages.AFPContainerBufferedImageInfo {
        public final ImageInfo mFOPImageInfo;

        public AFPContainerTIFFImageInfo(int widthPx, int heightPx, double horizontalDPI, double verticalDPI
            , ImageInfo fopImageInfo) {

            super(widthPx, heightPx, horizontalDPI, verticalDPI);

            mFOPImageInfo = fopImageInfo;
        }
    }
}
