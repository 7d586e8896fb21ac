package de.dorrevia.mtext.format.extensions.pcl.pclbox;

import de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts.PCLImageFontUtil;
import de.dorrevia.mtext.pclbox.paint.PCLRandomAccessPagePainter;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLUnboundFont;
import de.dorrevia.mtext.pclbox.tools.recognize.PCLRecognizeResult;
import de.dorrevia.mtext.pclbox.tools.recognize.PCLRecognizeWorker;
import de.dorrevia.mtext.pclbox.tools.summary.PCLSummary;
import de.dorrevia.mtext.pclbox.tools.summary.PCLSummaryWorker;
import de.dorrevia.mtext.util.StreamUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.stream.ImageInputStream;
import javax.xml.transform.Source;

import org.apache.fop.image.FOPImageContext;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.spi.ImagePreloader;
import org.apache.xmlgraphics.image.loader.util.ImageInputStreamAdapter;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;

/**
 * Recognises PCL input and builds one ImageInfo per page. All pages share a single random-access
 * painter over the buffered bytes.
 */
public class ImagePreloaderPCL implements ImagePreloader
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ImageInfo preloadImage(String originalURI, Source src, ImageContext context)
        throws ImageException, IOException
    {
        // A null stream or a non-PCL result returns null, which tells the image loader this
        // preloader does not handle the source.
        ImageInputStream imageIn = org.apache.xmlgraphics.image.loader.util.ImageUtil.getImageInputStream(src);
        if (imageIn == null)
        {
            return null;
        }
        // recognizePCL restores the stream position, so a non-PCL source is left untouched for the
        // next preloader.
        PCLRecognizeResult recognizeResult = recognizePCL(imageIn);
        if (recognizeResult != PCLRecognizeResult.PCL)
        {
            return null;
        }
        try
        {
            // The whole stream is copied into memory; the summary and the painter each read their
            // own stream over this array.
            byte[] pclBytes = StreamUtilities.toByteArray(new ImageInputStreamAdapter(imageIn, true));
            return doPreloadPCL(originalURI, context, pclBytes);
        }
        finally
        {
            // Rewinds even when preloading throws, so later readers of the source start from the
            // beginning.
            imageIn.seek(0);
        }
    }

    /**
     * Checks whether the stream contains PCL data.
     *
     * @param imageIn stream
     * @return PCL result
     * @throws IOException IO exception
     */
    private static PCLRecognizeResult recognizePCL(ImageInputStream imageIn) throws IOException
    {
        // mark/reset keeps detection from consuming the stream, whether it succeeds or throws.
        imageIn.mark();
        try (InputStream in = new ImageInputStreamAdapter(imageIn, true))
        {
            PCLRecognizeWorker recognizeWorker = new PCLRecognizeWorker(in);
            recognizeWorker.run();
            return recognizeWorker.mResult;
        }
        finally
        {
            imageIn.reset();
        }
    }

    /**
     * Parses the PCL structure and generates the {@link ImageInfo} of the selected page. For multi-page documents the
     * image infos of the other pages are attached as custom object "additionalPages". Each {@link ImageInfo} provides
     * an {@link ImagePCL} image connected to the instance of {@link PCLRandomAccessPagePainter}.
     *
     * @param uri original URI of the image
     * @param context image context
     * @param pclBytes original PCL bytes
     * @return image info of the selected page
     * @throws IOException IO exception
     * @throws ImageException PCL image exception
     */
    private static ImageInfo doPreloadPCL(String uri, ImageContext context, byte[] pclBytes)
        throws IOException, ImageException
    {
        PCLSummary summary = makeSummary(pclBytes);

        // The page index taken from the URI is zero-based. An index outside the document throws
        // instead of returning null, because the data was already recognised as PCL.
        int selectedPage = ImageUtil.needPageIndexFromURI(uri);
        int pageCount = summary.mPages.size();
        if ((selectedPage < 0) || (selectedPage >= pageCount))
        {
            throw new ImageException(
                String.format(
                    "Selected page (index: %s) does not exist in the PCL file. The document has %s pages.",
                    selectedPage,
                    pageCount));
        }

        // Falls back to 300 dpi when the context is not FOP's and carries no target resolution.
        double targetResolution = (context instanceof FOPImageContext)
                                  ? ((FOPImageContext) context).getTargetResolution()
                                  : 300;
        List<PCLUnboundFont> printerFonts = PCLImageFontUtil.needPrinterFonts(context);
        PCLPaintContext paintContext = new PCLPaintContext(targetResolution, printerFonts);
        PCLRandomAccessPagePainter pclRandomAccessPainter =
            new PCLRandomAccessPagePainter(new ByteArrayInputStream(pclBytes), paintContext);
        // One list shared by every ImageInfo of this document; createImageInfo appends each info
        // and stores the list under "references".
        List<ImageInfo> references = new ArrayList<>();
        ImageInfo result = createImageInfo(uri, summary, pclRandomAccessPainter, selectedPage, paintContext, references);

        Map<String, ImageInfo> additionalPages = null;
        // Extra pages are only built for multi-page documents with a URI that is not a data: URI.
        // Each extra page gets its own URI with a one-based page number, so index 2 becomes page
        // 3.
        if ((pageCount > 1) && (!uri.startsWith("data:")))
        {
            additionalPages = new HashMap<>();
            for (int i = 0; i < pageCount; i++)
            {
                // The selected page is already the result, so it is not repeated in the map.
                if (i == selectedPage)
                {
                    continue;
                }
                String additionalUri = ImageUtil.setURIPageNumber(uri, i + 1);
                additionalPages.put(
                    additionalUri,
                    createImageInfo(additionalUri, summary, pclRandomAccessPainter, i, paintContext, references));
            }
        }
        if (additionalPages != null)
        {
            result.getCustomObjects().put("additionalPages", additionalPages);
        }
        return result;
    }

    /**
     * Makes a PCL summary.
     *
     * @param pclBytes PCL bytes
     * @return summary
     * @throws IOException IO exception
     */
    private static PCLSummary makeSummary(byte[] pclBytes) throws IOException
    {
        try (InputStream in = new ByteArrayInputStream(pclBytes))
        {
            PCLSummaryWorker summaryWorker = new PCLSummaryWorker(in);
            summaryWorker.run();
            return summaryWorker.getResult();
        }
    }

    /**
     * Creates an image info. The image info will use an instance of {@link ImagePCL} for the
     * {@link ImageInfo#ORIGINAL_IMAGE} object. The shared list of image infos is stored as custom object "references"
     * and the new image info is added to it.
     *
     * @param uri original URI of the image
     * @param summary PCL summary
     * @param pclRandomAccessPainter random access painter
     * @param pageIndex zero based page index for which the image info should be created
     * @param context paint context
     * @param references list of image infos this image refers to
     * @return image info
     */
    private static ImageInfo createImageInfo(
        String uri,
        PCLSummary summary,
        PCLRandomAccessPagePainter pclRandomAccessPainter,
        int pageIndex,
        PCLPaintContext context,
        List<ImageInfo> references)
    {
        // create image info
        PCLSummary.PCLSummaryPage page = summary.mPages.get(pageIndex);
        ImageSize size = new ImageSize();
        size.setSizeInMillipoints((int) (page.mSize.mWidth * 1000), (int) (page.mSize.mHeight * 1000));
        size.setResolution(context.mDPI);
        size.calcPixelsFromSize();

        ImageInfo info = new ImageInfoPCL(uri);
        info.setSize(size);
        info.getCustomObjects().put(ImageInfo.ORIGINAL_IMAGE, new ImagePCL(info, pclRandomAccessPainter));
        int pageCount = summary.mPages.size();
        int lastPageIndex = pageCount - 1;
        if (pageIndex < lastPageIndex)
        {
            info.getCustomObjects().put(ImageInfo.HAS_MORE_IMAGES, Boolean.TRUE);
        }
        info.getCustomObjects().put(ImageInfo.IMAGE_COUNT, pageCount);

        info.getCustomObjects().put("references", references);
        references.add(info);

        return info;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 3000;
    }

    /**
     * dispose assumes ORIGINAL_IMAGE holds an ImagePCL, which createImageInfo always stores.
     */
    public static class ImageInfoPCL extends ImageInfo
    {
        public ImageInfoPCL(String originalURI)
        {
            super(originalURI, "application/x-pcl");
        }

        @Override
        public void dispose()
        {
            ImagePCL imagePCL = (ImagePCL) getCustomObjects().get(ImageInfo.ORIGINAL_IMAGE);
            imagePCL.dispose();
        }
    }
}
