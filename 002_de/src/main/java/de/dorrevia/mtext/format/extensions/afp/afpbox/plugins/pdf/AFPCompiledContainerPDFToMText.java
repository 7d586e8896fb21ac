/*
 * Lets the AFP painter measure and draw the pages of a PDF that is carried as the raw bytes of an
 * AFP object container, using the XML Graphics image loader. The constructor hashes the bytes into
 * a content-derived URI. Every page lookup pairs that URI, or a per-page variant, with a
 * SessionContextAFPPDF whose sources always reread the same bytes, and sends it to the
 * ImageManager stored under "IMAGE_MANAGER" in the image context found in the paint context's
 * "AFPIMAGE_IMAGE_CONTEXT" variable. makeDefaultIncludeObject and makePresentationSpace size the
 * object area from the page size the loader reports. onIncludeObject sets up the transform and
 * clip, then defers the drawing to ActionPaintPDF.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox.plugins.pdf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ChecksumUtil;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.layout.AbstractAFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerUtil;
import de.dorrevia.mtext.afpbox.paint.container.ContainerPresentationSpace;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.parsed.ContainerDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.MapContainerData;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.triplets.parsed.ImageResolutionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageG2DExtension;
import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageRenderingHints;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.xml.transform.Source;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.ImageSource;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;

public final class AFPCompiledContainerPDFToMText extends AFPContainerCompiler.AbstractAFPCompiledContainer {
    /**
     * Bit in mFlags; when set, onIncludeObject asks the loader to preserve transparency
     * ("preserve"), otherwise it passes "ignore".
     */
    public static final int FLAG_TRANSPARENT = 0x1;

    /**
     * Fallback target flavors, used when the Graphics2D offers no AFPImageG2DExtension or that
     * extension reports no flavors; the conversion result is then cast to ImageGraphics2D.
     */
    private static final ImageFlavor[] FLAVORS_G2D =
            new ImageFlavor[] {ImageFlavor.GRAPHICS2D, ImageFlavor.PDFBOX_G2D};

    public final String mContainerName;
    private final ObjectClassificationTriplet mObjectClassificationTriplet;
    private final ObjectAreaDescriptor mObjectAreaDescriptor;
    private final ObjectAreaPosition mObjectAreaPosition;
    private final ContainerDataDescriptor mContainerDataDescriptor;
    private final MapContainerData mMapContainerData;
    /**
     * The PDF bytes; they are read from the start once for the checksum and again each time the
     * session context hands out a source.
     */
    private final ChunkedByteArray mContainerData;
    private final int mFlags;

    private final String mPDFURI;

    public AFPCompiledContainerPDFToMText(String containerName,
                                          ObjectClassificationTriplet objectClassificationTriplet,
                                          ObjectAreaDescriptor objectAreaDescriptor,
                                          ObjectAreaPosition objectAreaPosition,
                                          MapContainerData mapContainerData,
                                          ContainerDataDescriptor containerDataDescriptor,
                                          ChunkedByteArray containerData,
                                          int flags)
            throws IOException {
        this.mContainerName = containerName;
        this.mObjectClassificationTriplet = objectClassificationTriplet;
        this.mObjectAreaDescriptor = objectAreaDescriptor;
        this.mObjectAreaPosition = objectAreaPosition;
        this.mMapContainerData = mapContainerData;
        this.mContainerDataDescriptor = containerDataDescriptor;
        this.mContainerData = containerData;
        this.mFlags = flags;

        // Reading the bytes for the hash happens eagerly, so a read failure surfaces as
        // IOException from the constructor.
        byte[] checksum = ChecksumUtil.sha(containerData.asInputStream());
        mPDFURI = "afppdf://" + HexDataUtil.bytesToHexContinuous(checksum, checksum.length) + ".pdf";
    }

    /**
     * Asks the loader about the whole-document URI and returns the ImageInfo.IMAGE_COUNT custom
     * object; when the loader reports no count, the result is 1. ImageException is rethrown
     * wrapped in IOException.
     */
    public int getNumPages(AFPPaintContext context) throws IOException {
        ImageSessionContext sessionContext = new SessionContextAFPPDF(context);
        try {
            ImageManager imageManager = (ImageManager) sessionContext.getParentContext()
                    .getCustomObject("IMAGE_MANAGER");
            ImageInfo imageInfo = imageManager.getImageInfo(mPDFURI, sessionContext);
            Number numPagesObject = (Number) imageInfo.getCustomObjects().get(ImageInfo.IMAGE_COUNT);
            return numPagesObject != null ? numPagesObject.intValue() : 1;
        } catch (ImageException e) {
            throw new IOException(e);
        }
    }

    /**
     * Builds an include for the zero-based pageIndex that places the page at its natural size;
     * needPageImageSize throws AFPDataException if the loader has no such page.
     */
    public final IncludeObject makeDefaultIncludeObject(String resourceName, int pageIndex, AFPPaintContext context)
            throws IOException {

        ImageSize pageSize = needPageImageSize(pageIndex, context);
        IncludeObject includeObject = new IncludeObject();
        includeObject.mObjectName = resourceName;
        includeObject.mObjectType = IncludeObject.ObjectType.OTHER_OBJECT_DATA;
        includeObject.mObjectClassificationTriplet = mObjectClassificationTriplet;

        // Units are put on the include only when the container has no Object Area Descriptor, then
        // as 720 per 10 inches; the resolved triplet is whichever of the two the area size below
        // must be expressed in.
        includeObject.mMeasurementUnitsTriplet = mObjectAreaDescriptor != null ? null :
                AFPContainerUtil.makeMeasurementUnitsTriplet(makeImageResolutionTriplet());
        MeasurementUnitsTriplet resolvedMeasurementUnitsTriplet = mObjectAreaDescriptor != null ?
                mObjectAreaDescriptor.mMeasurementUnitsTriplet : includeObject.mMeasurementUnitsTriplet;

        // POSITION mapping is added only when the container has no Map Container Data; otherwise
        // it stays null so makePresentationSpace falls back to the container's own mapping.
        includeObject.mMappingOptionTriplet = mMapContainerData != null ? null :
                new MappingOptionTriplet(MappingOptionTriplet.MapValue.POSITION);
        includeObject.mObjectAreaSizeTriplet = makeObjectAreaSizeTriplet(pageSize, resolvedMeasurementUnitsTriplet);
        // Selects the page by its zero-based index, counted as a paginated object.
        includeObject.mObjectOffsetTriplet = new ObjectOffsetTriplet(
                ObjectOffsetTriplet.ObjectTypeCounted.PAGE_OR_PAGINATED_OBJECT, pageIndex);

        return includeObject;

    }

    public void onIncludeObject(IncludeObject includeObject,
                                AFPBoxPainter painter,
                                AFPPaintContext context)
            throws IOException {

        ImageSessionContext sessionContext = new SessionContextAFPPDF(context);

        // The hints map is copied, so the per-include transparency entry below never alters the
        // map held in the context's custom variables.
        Map hints = (Map) context.mCustomVariables.get("MTEXT_Hints");
        hints = hints != null ? new LinkedHashMap(hints): new LinkedHashMap();
        hints.put(ImageProcessingHints.TRANSPARENCY_INTENT, (mFlags & FLAG_TRANSPARENT) != 0 ? "preserve": "ignore");

        int pageIndex = AFPContainerUtil.getPageIndex(mContainerDataDescriptor, includeObject);

        // The clip rectangle taken from the presentation space doubles as the object area handed
        // to the paint action.
        AbstractAFPPresentationSpace presentationSpace = makePresentationSpace(includeObject, pageIndex, context);
        Rectangle2D objectArea = presentationSpace.getClipRect();
        // The transform is pushed before the presentation space applies its own and popped after
        // painting, so drawing that follows starts from the previous transform.
        painter.pushTransform();
        presentationSpace.applyTransform(painter, context.mReferenceDPI);
        painter.setClipRect(objectArea);
        // Drawing is deferred to ActionPaintPDF, which receives the painter's Graphics2D through
        // bypassToG2D.
        painter.bypassToG2D(new ActionPaintPDF(pageIndex, objectArea, sessionContext, hints), objectArea);
        painter.popTransform();

    }

    /**
     * Resolves each area and position value with the same precedence: the include object's value,
     * then the container's own structured field, then a default. For example, with no include
     * offset X and no container position, the offset X is 0. Object rotation never reads the
     * include object; it comes from the container's position or defaults to 0 and 90.
     */
    private AbstractAFPPresentationSpace makePresentationSpace(IncludeObject includeObject,
                                                               int pageIndex,
                                                               AFPPaintContext context)
            throws IOException {
        ImageSize imageSize = needPageImageSize(pageIndex, context);
        ObjectAreaDescriptor objectAreaDescriptor = new ObjectAreaDescriptor();
        // Units must be resolved before the size, because a size computed from the page size is
        // expressed in these units.
        objectAreaDescriptor.mMeasurementUnitsTriplet = includeObject.mMeasurementUnitsTriplet != null ?
                includeObject.mMeasurementUnitsTriplet : mObjectAreaDescriptor != null ?
                mObjectAreaDescriptor.mMeasurementUnitsTriplet :
                AFPContainerUtil.makeMeasurementUnitsTriplet(makeImageResolutionTriplet());
        // An explicit size from the include or container is used as is; only when both are absent
        // is it derived from the page size.
        objectAreaDescriptor.mObjectAreaSizeTriplet = includeObject.mObjectAreaSizeTriplet != null ?
                includeObject.mObjectAreaSizeTriplet : mObjectAreaDescriptor != null ?
                mObjectAreaDescriptor.mObjectAreaSizeTriplet : makeObjectAreaSizeTriplet(imageSize,
                objectAreaDescriptor.mMeasurementUnitsTriplet);

        ObjectAreaPosition objectAreaPosition = new ObjectAreaPosition();
        objectAreaPosition.mObjectAreaOffsetX = includeObject.mObjectAreaOffsetX != null ?
                includeObject.mObjectAreaOffsetX.intValue() : mObjectAreaPosition != null ?
                mObjectAreaPosition.mObjectAreaOffsetX : 0;
        objectAreaPosition.mObjectAreaOffsetY = includeObject.mObjectAreaOffsetY != null ?
                includeObject.mObjectAreaOffsetY.intValue() : mObjectAreaPosition != null ?
                mObjectAreaPosition.mObjectAreaOffsetY : 0;
        objectAreaPosition.mObjectAreaRotationX = includeObject.mObjectAreaRotationX != null ?
                includeObject.mObjectAreaRotationX : mObjectAreaPosition != null ?
                mObjectAreaPosition.mObjectAreaRotationX : AFPRotation.ROTATION_0;
        objectAreaPosition.mObjectAreaRotationY = includeObject.mObjectAreaRotationY != null ?
                includeObject.mObjectAreaRotationY : mObjectAreaPosition != null ?
                mObjectAreaPosition.mObjectAreaRotationY : AFPRotation.ROTATION_90;
        objectAreaPosition.mObjectOffsetX = includeObject.mContentOffsetX != null ?
                includeObject.mContentOffsetX.intValue() : mObjectAreaPosition != null ?
                mObjectAreaPosition.mObjectOffsetX : 0;
        objectAreaPosition.mObjectOffsetY = includeObject.mContentOffsetY != null ?
                includeObject.mContentOffsetY.intValue() : mObjectAreaPosition != null ?
                mObjectAreaPosition.mObjectOffsetY : 0;
        objectAreaPosition.mObjectRotationX = mObjectAreaPosition != null ?
                mObjectAreaPosition.mObjectRotationX : AFPRotation.ROTATION_0;
        objectAreaPosition.mObjectRotationY = mObjectAreaPosition != null ?
                mObjectAreaPosition.mObjectRotationY : AFPRotation.ROTATION_90;

        // The presentation space always gets the fixed 720-per-10-inch resolution, whatever the
        // container's own descriptor says.
        ContainerPresentationSpace presentationSpace = new ContainerPresentationSpace();
        presentationSpace.mContainerDataDescriptor = new ContainerDataDescriptor();
        presentationSpace.mContainerDataDescriptor.mImageResolutionTriplet = makeImageResolutionTriplet();
        presentationSpace.mObjectAreaDescriptor = objectAreaDescriptor;
        presentationSpace.mObjectAreaPosition = objectAreaPosition;
        // The mapping is wrapped in a new MapContainerData; when neither the include nor the
        // container supplies one, it stays null.
        presentationSpace.mMapContainerData = includeObject.mMappingOptionTriplet != null ?
                new MapContainerData(includeObject.mMappingOptionTriplet) : mMapContainerData != null ?
                new MapContainerData(mMapContainerData.mMappingOptionTriplet) : null;
        // The window equals the object area extents, in the resolved measurement units.
        presentationSpace.mWindowWidth = objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentX;
        presentationSpace.mWindowHeight = objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentY;

        return presentationSpace;

    }

    /**
     * 720 units per 10 inches gives 72 units per inch, the size of one PDF point.
     */
    private static ImageResolutionTriplet makeImageResolutionTriplet() {
        return new ImageResolutionTriplet(UnitBase.TEN_INCHES, UnitBase.TEN_INCHES, 720, 720);
    }

    /**
     * Converts the page size from millipoints into area units, rounding up so that the area covers
     * the whole page. For example, with a unit size of 1000 mpt, a width of 595276 mpt gives
     * ceil(595.276) = 596 units.
     */
    private static ObjectAreaSizeTriplet makeObjectAreaSizeTriplet(ImageSize pageSize,
                                                                   MeasurementUnitsTriplet measurementUnitsTriplet)
            throws AFPException {
        double unitSizeXMpt = AFPUnitUtil.unitSizePixels(measurementUnitsTriplet.mUnitBaseX,
                measurementUnitsTriplet.mUnitsPerUnitBaseX, 72000.0);
        double unitSizeYMpt = AFPUnitUtil.unitSizePixels(measurementUnitsTriplet.mUnitBaseY,
                measurementUnitsTriplet.mUnitsPerUnitBaseY, 72000.0);
        int extentX = (int) Math.ceil(pageSize.getWidthMpt() / unitSizeXMpt);
        int extentY = (int) Math.ceil(pageSize.getHeightMpt() / unitSizeYMpt);
        return new ObjectAreaSizeTriplet(extentX, extentY);
    }

    /**
     * Looks up the per-page URI. A null info raises AFPDataException whose message shows the
     * zero-based index, and ImageException is wrapped the same way. The image context variable
     * must be present, or the lookup fails with a NullPointerException.
     */
    private ImageSize needPageImageSize(int pageIndex, AFPPaintContext context)
            throws IOException {

        ImageSessionContext sessionContext = new SessionContextAFPPDF(context);
        try {
            String uri = makePageURI(pageIndex);
            ImageContext imageContext = (ImageContext) context.mCustomVariables.get("AFPIMAGE_IMAGE_CONTEXT");
            ImageManager imageManager = (ImageManager) imageContext.getCustomObject("IMAGE_MANAGER");
            ImageInfo imageInfo = imageManager.getImageInfo(uri, sessionContext);
            if (imageInfo == null) {
                throw new AFPDataException(String.format("Page %s not found in AFP Object Container %s.", pageIndex,
                        FormatUtil.formatString(mContainerName)));
            }

            ImageSize pageSize = imageInfo.getSize();
            return pageSize;

        } catch (ImageException e) {
            throw new AFPDataException(e);
        }

    }

    /**
     * The query uses the one-based page number: pageIndex 0 gives mPDFURI + "?page=1".
     */
    private String makePageURI(int pageIndex) {
        return mPDFURI + "?page=" + Integer.toString(pageIndex + 1);
    }

    /**
     * Ignores the requested URI: every source request returns a fresh source over the container
     * bytes, so the document URI and every "?page=" variant resolve to this one PDF. The parent
     * context is the image context taken from the paint context's custom variables.
     */
    private final class SessionContextAFPPDF implements ImageSessionContext {
        private final ImageContext mParentContext;

        public SessionContextAFPPDF(AFPPaintContext context) {
            mParentContext = (ImageContext) context.mCustomVariables.get("AFPIMAGE_IMAGE_CONTEXT");
        }

        @Override
        public ImageContext getParentContext() {
            return mParentContext;
        }

        /**
         * Throws IllegalStateException, so any loader path that asks for the target resolution
         * fails through this context.
         */
        public float getTargetResolution() {
            throw new IllegalStateException("This method should never be called.");
        }

        public Source newSource(String s) {
            return doNewSource();
        }

        public Source getSource(String uri) {
            return doNewSource();
        }

        @Override
        public Source needSource(String uri) throws FileNotFoundException {
            return doNewSource();
        }

        /**
         * Each call opens a new stream over the bytes and buffers it in memory so the loader can
         * seek back; the PDF URI names the source.
         */
        private Source doNewSource() {
            InputStream in = mContainerData.asInputStream();
            MemoryCacheImageInputStream imageInputStream = new MemoryCacheImageInputStream(in);
            return new ImageSource(imageInputStream, mPDFURI, true, mPDFURI);
        }

        /**
         * Sources are not pooled; each request builds a new one.
         */
        public void returnSource(String s, Source source) {
            // intentionally left empty
        }

        /**
         * Reports every timestamp as valid.
         */
        public boolean isValidGlobalTimestamp(Date date) {
            return true;
        }

    }

    /**
     * Carries the page, the object area, the session context and the per-include hints from
     * onIncludeObject to the moment the painter supplies a Graphics2D.
     */
    private class ActionPaintPDF implements AFPBoxPainter.AFPBoxPainterG2DAction {
        private final int mPageIndex;
        private final Rectangle2D mObjectArea;
        private final ImageSessionContext mSessionContext;
        private final Map mHints;

        public ActionPaintPDF(int pageIndex,
                              Rectangle2D objectArea,
                              ImageSessionContext sessionContext,
                              Map hints) {

            this.mPageIndex = pageIndex;
            this.mObjectArea = objectArea;
            this.mSessionContext = sessionContext;
            this.mHints = hints;
        }

        /**
         * If the Graphics2D carries an AFPImageG2DExtension with supported flavors, the page is
         * converted to one of those flavors and drawn by the extension with the hints; otherwise
         * it is converted to a Graphics2D-paintable flavor and painted straight into the object
         * area.
         */
        @Override
        public void paintTo(Graphics2D g2d) throws IOException {
            Image page = obtainPageImage();
            AFPImageG2DExtension afpImageG2DExtension =
                    (AFPImageG2DExtension) g2d.getRenderingHint(AFPImageRenderingHints.KEY_AFP_IMAGE_G2D_EXTENSION);
            ImageFlavor[] supportedFlavors = afpImageG2DExtension != null ?
                    afpImageG2DExtension.getSupportedFOPImageFlavors() : null;
            if (afpImageG2DExtension == null || supportedFlavors == null) {
                ImageGraphics2D imageG2D = (ImageGraphics2D) convertImageTo(page, FLAVORS_G2D);
                imageG2D.getGraphics2DImagePainter().paint(g2d, mObjectArea);
            } else {
                Image convertedPage = convertImageTo(page, supportedFlavors);
                afpImageG2DExtension.drawFOPImage(convertedPage, mObjectArea, mHints);
            }

        }

        /**
         * Builds the one-based page URI with ImageUtil.setURIPageNumber and returns the loader's
         * original, unconverted image; ImageException becomes IOException.
         */
        private Image obtainPageImage()
                throws IOException {
            try {
                ImageManager imageManager = (ImageManager) mSessionContext.getParentContext()
                        .getCustomObject("IMAGE_MANAGER");
                String uri = ImageUtil.setURIPageNumber(mPDFURI, mPageIndex + 1);
                ImageInfo imageInfo = imageManager.getImageInfo(uri, mSessionContext);
                return imageInfo.getOriginalImage();
            } catch (ImageException e) {
                throw new IOException(e);
            }
        }

        /**
         * Conversion uses the same ImageManager and per-include hints, so the transparency intent
         * set in onIncludeObject reaches the converter.
         */
        private Image convertImageTo(Image image, ImageFlavor[] desiredFlavors)
                throws IOException {
            try {
                ImageManager imageManager = (ImageManager) mSessionContext.getParentContext()
                        .getCustomObject("IMAGE_MANAGER");
                return imageManager.convertImage(image, desiredFlavors, mHints);
            } catch (ImageException e) {
                throw new IOException(e);
            }
        }
    }

}
