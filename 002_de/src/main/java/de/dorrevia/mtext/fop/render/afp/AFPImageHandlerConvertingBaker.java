package de.dorrevia.mtext.fop.render.afp;

import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.fop.afp.AfpDocumentOutputFormat;
import de.dorrevia.mtext.format.extensions.afp.afpbox.AFPImageHandlerAFP;
import de.dorrevia.mtext.format.extensions.afp.afpbox.ImageAFP;
import de.dorrevia.mtext.format.extensions.afp.afpbox.ImageLoaderAFP;
import de.dorrevia.mtext.format.extensions.afp.afpbox.ImagePreloaderAFP;
import de.dorrevia.mtext.format.extensions.afp.afpbox.resources.AFPImageResourceUtil;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.imageio.stream.FileImageInputStream;
import javax.xml.transform.stream.StreamResult;

import org.apache.fop.afp.AFPPaintingState;
import org.apache.fop.afp.AFPResourceLevel;
import org.apache.fop.afp.AFPResourceLevelDefaults;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.ImageHandlerUtil;
import org.apache.fop.render.RendererFactory;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.afp.AFPRenderingContext;
import org.apache.fop.render.bake.BakeEnvironment;
import org.apache.fop.render.bake.BakeKey;
import org.apache.fop.render.bake.BakedImage;
import org.apache.fop.render.bake.ImageBaker;
import org.apache.fop.render.intermediate.AbstractBinaryWritingIFDocumentHandler;
import org.apache.fop.render.intermediate.AbstractIFDocumentHandlerMaker;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.ImageSource;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;
import org.apache.xmlgraphics.util.TransformUtil;

/**
 * The {@link ImageBaker} implementation that runs the following algorithm to
 * process images in AFP documents:
 * 
 * <ul>
 * <li>Renders the image into a temporary AFP document of at most
 * {@link #BAKED_PAGE_COUNT} pages, using a temporary copy of the current AFP
 * document handler that is switched to "AFP document" output mode.</li>
 * <li>Loads it again via {@link ImageLoaderAFP} and replaces the page sizes with
 * the rotated image sizes.</li>
 * <li>Passes this AFP version into {@link AFPImageHandlerAFP} which is responsible for
 * baking.</li>
 * </ul>
 */
public class AFPImageHandlerConvertingBaker implements ImageHandler, ImageBaker {
    /** The number of rendered pages cannot exceed this number for this baker to be compatible with the image. */
    private static final int BAKED_PAGE_COUNT = 16;

    /**
     * The image flavors accepted by this baker.
     */
    private static final ImageFlavor[] SUPPORTED_IMAGE_FLAVORS = new ImageFlavor[] { ImageFlavor.GRAPHICS2D,
            ImageFlavor.PDFBOX_G2D, ImageFlavor.PCLBOX_G2D };
    private static final Set<ImageFlavor> SUPPORTED_IMAGE_FLAVORS_SET = new HashSet<>(
            Arrays.asList(AFPImageHandlerConvertingBaker.SUPPORTED_IMAGE_FLAVORS));

    /**
     * The resource level defaults used by the temporary AFP document handler.
     */
    private static final AFPResourceLevelDefaults RESOURCE_LEVEL_DEFAULTS_OVERRIDE = new AFPResourceLevelDefaults();

    static {
        // The temporary handler uses resource level 0 for vectorized PDF instead of the configured
        // defaults.
        AFPImageHandlerConvertingBaker.RESOURCE_LEVEL_DEFAULTS_OVERRIDE.setDefaultResourceLevel(
                AFPResourceLevelDefaults.AFPDefaultResourceLevelType.VECTORIZED_PDF, new AFPResourceLevel(0));
    }

    @Override
    public int getPriority() {
        return 150;
    }

    @Override
    public ImageFlavor[] getSupportedImageFlavors() {
        return AFPImageHandlerConvertingBaker.SUPPORTED_IMAGE_FLAVORS;
    }

    @Override
    public boolean isCompatible(RenderingContext targetContext, ImageInfo originalInfo, Rectangle position,
            Image actualImage) {
        if (!(targetContext instanceof AFPRenderingContext)) {
            return false;
        }

        // This assumes that an AFP rendering context always belongs to a user agent whose document
        // handler is an AFPDocumentHandler.
        AFPDocumentHandler afpDocumentHandler = (AFPDocumentHandler) targetContext.getUserAgent().getDocumentHandler();

        // We can't bake an AFP document with itself.
        if (afpDocumentHandler.getIsTemporaryDocumentForAFPConversion()) {
            return false;
        }

        if (targetContext.getUserAgent().getFactory().getBakedImageCache() == null) {
            return false;
        }

        if ((Objects.equals(originalInfo.getMimeType(), "application/pdfbox")
                || Objects.equals(originalInfo.getMimeType(), "application/pdfbox2"))
                && !afpDocumentHandler.getResourceManager()
                        .isPdfVectorizationResourceLevelPrintfile(originalInfo.getOriginalURI())) {
            // PDFs are only handled here if their vectorization resource level is print file.
            return false;
        }

        String mode = (String) targetContext.getHint(ImageHandlerUtil.CONVERSION_MODE);
        if (ImageHandlerUtil.isConversionModeBitmap(mode)) {
            return false;
        }

        // Don't create too many pages.
        if (ImageUtil.needPageIndexFromURI(originalInfo.getOriginalURI()) >= AFPImageHandlerConvertingBaker.BAKED_PAGE_COUNT) {
            return false;
        }

        if (!AFPImageHandlerAFP.isSizeCompatible(originalInfo.getSize().getDimensionMpt(), position.getSize())) {
            return false;
        }

        // The conversion reloads each page by this URI, so an image without one cannot be
        // converted.
        if (originalInfo.getOriginalURI() == null || originalInfo.getOriginalURI().isEmpty()) {
            return false;
        }

        AffineTransform transform = targetContext.getTransform();
        // Only rotations by quarter turns with uniform scaling and no mirroring or skew are
        // accepted.
        if (!TransformUtil.isAxisAligned(transform) || !TransformUtil.isDirectSimilarity(transform)) {
            return false;
        }

        // This check belongs with the NonClippedBakedImageWrapper that bake() applies to the
        // result.
        if (!NonClippedBakedImageWrapper.isNonClipped(targetContext, position)) {
            return false;
        }

        // Actual image might be null.
        return (actualImage == null) || AFPImageHandlerConvertingBaker.SUPPORTED_IMAGE_FLAVORS_SET
                .contains(actualImage.getFlavor());
    }

    @Override
    public String getIsolatedBakeEnvironmentKey(ImageInfo info) {
        // All pages of one file map to the same key, because the page is stripped from the URI.
        return AFPImageResourceUtil.makeWholeFileURI(info.getOriginalURI());
    }

    @Override
    public BakedImage bake(Image image, RenderingContext context, Rectangle position, BakeKey key,
            BakeEnvironment environment) throws IOException {
        // Without a dimension and a rotation in the key, nothing is baked and null is returned.
        if ((key.getDimension() == null) || (key.getRotation() == null)) {
            return null;
        }

        try {
            AFPRenderingContext afpContext = (AFPRenderingContext) context;

            // Conversion runs before save() and concatenate(), so ConverterToAFP captures the
            // rotation before it is undone below.
            ImageAFP imageAFP = new ConverterToAFP(image, afpContext).convert();

            AFPPaintingState paintingState = afpContext.getPaintingState();
            // The concatenated rotation must not leak into the caller's painting state, so
            // restore() is in a finally block.
            paintingState.save();
            try {
                // Undo the rotation of the bake key.
                int rotation = key.getRotation();
                // The converted pages already have the painting-state rotation drawn into them
                // (see makeRotationTransform), so the bake key's rotation is cancelled here. For
                // example, a key rotation of 270 gives -3 quadrants.
                paintingState.concatenate(AffineTransform.getQuadrantRotateInstance(-rotation / 90));

                BakedImage bakedImage = new AFPImageHandlerAFP().bake(imageAFP, context, null, key, environment);
                bakedImage = new NonClippedBakedImageWrapper(bakedImage);

                return bakedImage;
            } finally {
                paintingState.restore();
            }
        } catch (ImageException | FOPException | IFException | ConfigurationException e) {
            throw new IOException(e);
        }
    }

    @Override
    public ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle pos) throws IOException {
        // This handler is used only through bake().
        throw new IllegalStateException("Call to handleImage() in ImageBaker() is not allowed.");
    }

    /**
     * Converts an image into an AFP object.
     */
    private static class ConverterToAFP {
        private final AFPRenderingContext mContext;

        private final Image mImage;

        private final FOUserAgent mUserAgent;

        /** The current image rotation angle as set in the context. */
        private final int mRotation;

        /**
         * Class constructor.
         * 
         * @param image
         *            the image to convert
         * @param context
         *            the AFP rendering context
         */
        public ConverterToAFP(Image image, AFPRenderingContext context) {
            mContext = context;
            mImage = image;
            mUserAgent = context.getUserAgent();
            mRotation = context.getPaintingState().getRotation();
        }

        /**
         * Performs the conversion.
         * 
         * @return the created AFP object
         * @throws IOException
         *             in case of I/O failure
         * @throws ImageException
         * @throws IFException
         * @throws FOPException
         * @throws ConfigurationException
         */
        public ImageAFP convert() throws IOException, ImageException, FOPException, IFException, ConfigurationException {
            // The whole conversion goes through a temporary file: the pages are written as an AFP
            // document and then read back.
            File tempFile = File.createTempFile("tmpafp_", ".afp");
            try {
                List<ImageSize> exactImageSizes = new ArrayList<>();
                saveAFP(tempFile, exactImageSizes);
                ImageAFP imageAFP = loadAFP(tempFile);
                // The page sizes must be replaced after loading, because the loaded sizes are
                // overwritten with the rotated sizes computed while writing.
                replacePageSizes(imageAFP, exactImageSizes);

                return imageAFP;
            } finally {
                // The temporary file is removed only after loading, and also on failure. The
                // result of delete() is ignored.
                tempFile.delete();
            }
        }

        /**
         * Converts the image and writes the result into the given output file.
         * 
         * @param outFile
         *            the output file
         * @param outSizes
         *            returns the sizes of the single pages in the newly created
         *            AFP document
         * @throws IOException
         *             in case of an I/O error
         * @throws FileNotFoundException
         *             in case of file trouble
         * @throws ImageException
         * @throws FOPException
         * @throws IFException
         * @throws ConfigurationException
         */
        private void saveAFP(File outFile, List<ImageSize> outSizes) throws IOException, FileNotFoundException,
                ImageException, FOPException, IFException, ConfigurationException {
            IFDocumentHandler backupDocumentHandlerOverride = mUserAgent.getDocumentHandlerOverride();
            try (OutputStream out = new FileOutputStream(outFile)) {
                IFDocumentHandler documentHandler = createTempDocumentHandler(out);
                // While the image renders, nested output goes to the temporary handler. The
                // finally block in this method restores the previous override, even on failure.
                mUserAgent.setDocumentHandlerOverride(documentHandler);

                sendDataToDocumentHandler(mImage, documentHandler, outSizes);
            } finally {
                mUserAgent.setDocumentHandlerOverride(backupDocumentHandlerOverride);
            }
        }

        /**
         * Creates the document handler used to generate the AFP document.
         * 
         * @param out
         *            output stream to use
         * @return a new document handler
         * @throws FOPException
         * @throws IFException
         * @throws ConfigurationException
         */
        private IFDocumentHandler createTempDocumentHandler(OutputStream out) throws FOPException, IFException,
                ConfigurationException {
            RendererFactory rendererFactory = mUserAgent.getFactory().getRendererFactory();
            AFPDocumentHandler originalDocumentHandler = (AFPDocumentHandler) mUserAgent.getDocumentHandler();
            AbstractIFDocumentHandlerMaker maker = rendererFactory
                    .getDocumentHandlerMaker(originalDocumentHandler.getMimeType());
            IFDocumentHandler documentHandler = maker.makeIFDocumentHandler(mUserAgent);
            // This reads the override before saveAFP replaces it, so the temporary handler is
            // configured like the current output, not like itself.
            mUserAgent.getDocumentHandlerOverride().getConfigurator().configure(documentHandler);
            // Fonts registered by the temporary handler go into the copy, so the main document's
            // font info stays unchanged.
            documentHandler.setFontInfo(new FontInfo(mContext.getFontInfo().getData())); // Use a copy of the font info.
            documentHandler.setResult(new StreamResult(out));

            // getDelegateHandler() needs the CommonDocumentHandler wrapper, so any other handler
            // class cannot be set up.
            if (!(documentHandler instanceof CommonDocumentHandler)) {
                throw new IllegalStateException(String.format(
                        "Corrupted code: Unexpected document handler class: %s", documentHandler.getClass()));
            }

            // Unpack AFP document handler instance.
            AFPDocumentHandler afpDocumentHandler = (AFPDocumentHandler) ((CommonDocumentHandler) documentHandler)
                    .getDelegateHandler();

            // Set AFP properties to enable AFP document output format.

            afpDocumentHandler.setLandscapeImplementation(AbstractBinaryWritingIFDocumentHandler.LandscapeImplementation.USE_TRIPLET);
            // These settings make the temporary handler write a plain AFP document without tray,
            // paper source or blank-page output.
            afpDocumentHandler.setOutputTrayMapper(null);
            afpDocumentHandler.setPaperSourceMapper(null);
            afpDocumentHandler.setPortraitImplementation(org.apache.fop.render.afp.AFPDocumentHandler.PortraitImplementation.USE_TRIPLET_PORTRAIT);
            afpDocumentHandler.setOutputFormat(AfpDocumentOutputFormat.OUTPUT_FORMAT_DOCUMENT);
            afpDocumentHandler.setResourceLevelDefaults(AFPImageHandlerConvertingBaker.RESOURCE_LEVEL_DEFAULTS_OVERRIDE);
            afpDocumentHandler.setPageSideBlankPages(false);
            // isCompatible checks this flag to refuse baking inside this temporary document.
            afpDocumentHandler.setIsTemporaryDocumentForAFPConversion(true);

            return documentHandler;
        }

        /**
         * Sends text and image data to the given document handler.
         * 
         * @param image
         *            the image to process
         * @param documentHandler
         *            the document handler to use
         * @param outSizes
         *            see {@link #saveAFP(File, List)}
         * @throws IFException
         * @throws ImageException
         * @throws IOException
         */
        private void sendDataToDocumentHandler(Image image, IFDocumentHandler documentHandler, List<ImageSize> outSizes)
                throws IFException, ImageException, IOException {
            ImageManager imageManager = mUserAgent.getFactory().getImageManager();
            ImageSessionContext sessionContext = mUserAgent.getImageSessionContext();

            documentHandler.startDocument();

            String wholeFileURI = AFPImageResourceUtil.makeWholeFileURI(image.getInfo().getOriginalURI());
            int pageNumber = 1;
            // At most BAKED_PAGE_COUNT pages are written. A missing HAS_MORE_IMAGES entry counts
            // as the last page, just like Boolean.FALSE.
            for (boolean hasMoreImages = true; hasMoreImages
                    && (pageNumber <= AFPImageHandlerConvertingBaker.BAKED_PAGE_COUNT); pageNumber++) {
                String uri = ImageUtil.setURIPageNumber(wholeFileURI, pageNumber);
                ImageInfo currentPageInfo = imageManager.getImageInfo(uri, sessionContext);

                ImageSize rotatedImageSize = getRotatedImageSize(currentPageInfo.getSize());
                // There is one size per written page, in page order, so the list index matches the
                // page index used in replacePageSizes.
                outSizes.add(rotatedImageSize);

                documentHandler.startPageSequence(null);

                Dimension dimensionMpt = rotatedImageSize.getDimensionMpt();
                documentHandler.startPage(0, null, null, dimensionMpt);

                IFPainter painter = documentHandler.startPageContent();
                painter.startGroup(makeRotationTransform(dimensionMpt));

                painter.drawImage(uri, new Rectangle(0, 0, -1, -1));
                painter.endGroup();

                documentHandler.endPageContent();
                documentHandler.endPage();
                documentHandler.endPageSequence();

                Object hasMoreImagesObj = currentPageInfo.getCustomObjects().get(ImageInfo.HAS_MORE_IMAGES);
                hasMoreImages = (hasMoreImagesObj != null) && !Objects.equals(hasMoreImagesObj, Boolean.FALSE);
            }

            documentHandler.endDocument();
        }

        /**
         * Creates a transform for the current rotation angle.
         * 
         * @param rotatedDimension
         *            the rotated page size
         * 
         * @return the transformation matrix
         */
        private AffineTransform makeRotationTransform(Dimension rotatedDimension) {
            switch (mRotation) {
            case 0:
                return new AffineTransform();
            case 90:
                // This maps (x, y) to (w - y, x), where w is the rotated page width. With w = 200,
                // the point (0, 0) lands at (200, 0) and the point (100, 200) lands at (0, 100).
                return new AffineTransform(0.0, 1.0, -1.0, 0.0, rotatedDimension.width, 0.0);
            case 180:
                return new AffineTransform(-1.0, 0.0, 0.0, -1.0, rotatedDimension.width, rotatedDimension.height);
            case 270:
                return new AffineTransform(0.0, -1.0, 1.0, 0.0, 0.0, rotatedDimension.height);
            default:
                // Only quarter turns are supported. Any other angle fails the conversion with this
                // unchecked exception, which bake() does not wrap.
                throw new IllegalArgumentException(String.format("Illegal rotation angle: %s", mRotation));
            }
        }

        /**
         * Rotates the given image size.
         * 
         * @param imageSize
         *            the original image size
         * @return the rotated image size
         */
        private ImageSize getRotatedImageSize(ImageSize imageSize) {
            Dimension dimensionMpt = AFPImageHandlerAFP.rotateDimension(imageSize.getDimensionMpt(), mRotation);

            ImageSize rotatedImageSize = new ImageSize();
            rotatedImageSize.setSizeInMillipoints(dimensionMpt.width, dimensionMpt.height);
            // The horizontal resolution is used for both axes. The pixel size is then recomputed
            // from the rotated millipoint size.
            rotatedImageSize.setResolution(imageSize.getDpiHorizontal());
            rotatedImageSize.calcPixelsFromSize();
            return rotatedImageSize;
        }

        /**
         * Loads an {@link ImageAFP} instance from the given file.
         * 
         * @param afpFile
         *            path to the temporary file
         * @return the loaded image
         * @throws ImageException
         * @throws IOException
         */
        private ImageAFP loadAFP(File afpFile) throws ImageException, IOException {
            try (FileImageInputStream in = new FileImageInputStream(afpFile)) {
                ImageSource source = new ImageSource(in, null, true, null);
                ImageContext imageContext = mContext.getUserAgent().getFactory().getImageContext();
                // The image is preloaded under the source image's URI rather than the temporary
                // file's path.
                ImageInfo afpInfo = new ImagePreloaderAFP().preloadImage(mImage.getInfo().getOriginalURI(), source,
                        imageContext);
                ImageSessionContext imageSessionContext = mContext.getUserAgent().getImageSessionContext();
                return (ImageAFP) new ImageLoaderAFP().loadImage(afpInfo, imageSessionContext);
            }
        }

        /**
         * Replaces the sizes of the single pages of the given AFP object by the
         * sizes in the new list.
         * 
         * @param baseImageAFP
         *            the AFP object to modify
         * @param newSizes
         *            the (correct) sizes
         */
        private void replacePageSizes(ImageAFP baseImageAFP, List<ImageSize> newSizes) {
            for (int pageIndex = 0; pageIndex < newSizes.size(); pageIndex++) {
                // This assumes the loaded document holds at least as many images as sizes were
                // written; otherwise get() throws.
                ImageAFP imageAFP = baseImageAFP.getAllImages().get(pageIndex);
                imageAFP.getInfo().setSize(newSizes.get(pageIndex));
            }
        }
    }
}
