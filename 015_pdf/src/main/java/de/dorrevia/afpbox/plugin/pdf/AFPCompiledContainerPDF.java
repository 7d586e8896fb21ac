/*
 * Wraps a loaded PDF document as a compiled AFP object container. It reports the page count,
 * builds a default include object for one page, and paints a chosen page into an AFP presentation
 * space. Each placement value comes first from the include object, then from the container's
 * stored descriptors, then from defaults. Those defaults are derived from the page's crop or media
 * box and a fixed 7200-per-ten-inches resolution. Painting range-checks the page index, builds the
 * presentation space, pushes a transform and renders the page through PDFBox scaled to the object
 * area, then pops the transform. A transparency flag decides whether the rendered background is
 * cleared.
 */
package de.dorrevia.afpbox.plugin.pdf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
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

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.xmlgraphics.java2d.DelegatingGraphics2D;

/**
 * AFP container containing a render-able PDF.
 */
public final class AFPCompiledContainerPDF extends AFPContainerCompiler.AbstractAFPCompiledContainer {
    /**
     * Bit in mFlags; when set, painting installs COLOR_TRANSPARENT as the background so the
     * wrapper below skips clearRect.
     */
    public static final int FLAG_TRANSPARENT = 0x01;
    /**
     * White with alpha 0; the wrapper compares the background to this value by equality, so it
     * must be set exactly to it for clearRect to be skipped.
     */
    private static final Color COLOR_TRANSPARENT = new Color(0x00FFFFFF, true);

    /**
     * Descriptors collected from the container; the area descriptor, area position and map data
     * are null-checked below and replaced by defaults when absent.
     */
    private final ObjectClassificationTriplet mObjectClassificationTriplet;
    private final ObjectAreaDescriptor mObjectAreaDescriptor;
    private final ObjectAreaPosition mObjectAreaPosition;
    private final MapContainerData mMapContainerData;
    private final ContainerDataDescriptor mContainerDataDescriptor;
    /**
     * Loaded PDF, kept for the lifetime of this object; every page lookup and render call goes
     * through it.
     */
    private final PDDocument mPDF;

    /**
     * Bit set of FLAG_ values; only FLAG_TRANSPARENT is tested.
     */
    private final int mFlags;

    public AFPCompiledContainerPDF(ObjectClassificationTriplet objectClassificationTriplet, ObjectAreaDescriptor objectAreaDescriptor, ObjectAreaPosition objectAreaPosition, MapContainerData mapContainerData, ContainerDataDescriptor containerDataDescriptor, PDDocument pdf, int flags) {
        mObjectClassificationTriplet = objectClassificationTriplet;
        mObjectAreaDescriptor = objectAreaDescriptor;
        mObjectAreaPosition = objectAreaPosition;
        mMapContainerData = mapContainerData;
        mContainerDataDescriptor = containerDataDescriptor;
        mPDF = pdf;
        mFlags = flags;
    }

    @Override
    public int getNumPages(AFPPaintContext context) throws IOException {
        return mPDF.getNumberOfPages();
    }

    /**
     * Units are set only when the container has no area descriptor, and a POSITION mapping only
     * when it has no map data, so stored container values are not overridden. The area size is the
     * page size expressed in whichever units end up applying.
     */
    @Override
    public final IncludeObject makeDefaultIncludeObject(String resourceName, int pageIndex, AFPPaintContext context) throws IOException {
        final IncludeObject includeObject = new IncludeObject();
        includeObject.mObjectName = resourceName;
        includeObject.mObjectType = IncludeObject.ObjectType.OTHER_OBJECT_DATA;
        includeObject.mObjectClassificationTriplet = mObjectClassificationTriplet;

        final PDPage page = mPDF.getPage(pageIndex);
        final Point2D pageSize = needPageSize(page);

        // measurement units are only set when no object area descriptor is present
        includeObject.mMeasurementUnitsTriplet = mObjectAreaDescriptor != null ? null : AFPContainerUtil.makeMeasurementUnitsTriplet(makeImageResolutionTriplet());
        // The size must be computed in the units that will be in effect: the descriptor's own
        // units when one exists, otherwise the default units just assigned.
        final MeasurementUnitsTriplet resolvedMeasurementUnitsTriplet = mObjectAreaDescriptor != null ? mObjectAreaDescriptor.mMeasurementUnitsTriplet : includeObject.mMeasurementUnitsTriplet;

        includeObject.mMappingOptionTriplet = mMapContainerData != null ? null : new MappingOptionTriplet(MappingOptionTriplet.MapValue.POSITION);
        includeObject.mObjectAreaSizeTriplet = makeObjectAreaSizeTriplet(pageSize, resolvedMeasurementUnitsTriplet);

        // select the page index
        includeObject.mObjectOffsetTriplet = new ObjectOffsetTriplet(ObjectOffsetTriplet.ObjectTypeCounted.PAGE_OR_PAGINATED_OBJECT, pageIndex);

        return includeObject;
    }

    @Override
    public void onIncludeObject(IncludeObject includeObject, AFPBoxPainter painter, AFPPaintContext context) throws IOException {
        // Validated before anything is pushed, so a bad page reference fails before the painter's
        // transform stack is touched.
        final int pageIndex = resolvePageIndex(includeObject);

        final ContainerPresentationSpace presentationSpace = makePresentationSpace(includeObject, pageIndex);
        // Used three ways: as the painter clip, as the area handed to bypassToG2D, and as the
        // target size the page is scaled to.
        final Rectangle2D objectArea = presentationSpace.getClipRect();

        // The push and popTransform bracket the presentation-space transform so it does not stay
        // applied to later painting.
        painter.pushTransform();
        presentationSpace.applyTransform(painter, context.mReferenceDPI);

        // the graphics are wrapped so that clearRect is a NOOP on a transparent background,
        // setBackground still supplies the background color

        painter.setClipRect(objectArea);
        // Rendering goes straight to the underlying Graphics2D, with a new PDFRenderer created on
        // each paint.
        painter.bypassToG2D(g2d -> {
            final PDFRenderer pdfRenderer = new PDFRenderer(mPDF);
            // The background is what clearRect fills with; with the transparent flag set it is
            // COLOR_TRANSPARENT, which the wrapper recognises and skips.
            g2d.setBackground((mFlags & FLAG_TRANSPARENT) != 0 ? COLOR_TRANSPARENT : Color.WHITE);

            final PDPage page = mPDF.getPage(pageIndex);
            final Point2D pageSize = needPageSize(page);

            // scale the page so it fills the object area
            pdfRenderer.renderPageToGraphics(pageIndex, new ClearRectWorkaroundGraphics2D(g2d), (float) (objectArea.getWidth() / pageSize.getX()), (float) (objectArea.getHeight() / pageSize.getY()));
        }, objectArea);
        painter.popTransform();
    }

    /**
     * Creates a presentation space to render the PDF into.
     *
     * @throws AFPException
     */
    private ContainerPresentationSpace makePresentationSpace(IncludeObject includeObject, int pageIndex) throws AFPException {
        final PDPage page = mPDF.getPage(pageIndex);
        final Point2D pageSize = needPageSize(page);

        // determine object area from include object and pre-defined containerPresentationSpace
        final ObjectAreaDescriptor objectAreaDescriptor = new ObjectAreaDescriptor();
        // Units are resolved first because the size fallback on the next line converts the page
        // size with exactly these units.
        objectAreaDescriptor.mMeasurementUnitsTriplet = includeObject.mMeasurementUnitsTriplet != null ? includeObject.mMeasurementUnitsTriplet : mObjectAreaDescriptor != null ? mObjectAreaDescriptor.mMeasurementUnitsTriplet : AFPContainerUtil.makeMeasurementUnitsTriplet(makeImageResolutionTriplet());
        objectAreaDescriptor.mObjectAreaSizeTriplet = includeObject.mObjectAreaSizeTriplet != null ? includeObject.mObjectAreaSizeTriplet : mObjectAreaDescriptor != null ? mObjectAreaDescriptor.mObjectAreaSizeTriplet : makeObjectAreaSizeTriplet(pageSize, objectAreaDescriptor.mMeasurementUnitsTriplet);

        final ObjectAreaPosition objectAreaPosition = new ObjectAreaPosition();
        // Offsets fall back to 0 and area rotations to 0 (X) and 90 (Y) when neither the include
        // object nor the container gives them.
        objectAreaPosition.mObjectAreaOffsetX = includeObject.mObjectAreaOffsetX != null ? includeObject.mObjectAreaOffsetX : mObjectAreaPosition != null ? mObjectAreaPosition.mObjectAreaOffsetX : 0;
        objectAreaPosition.mObjectAreaOffsetY = includeObject.mObjectAreaOffsetY != null ? includeObject.mObjectAreaOffsetY : mObjectAreaPosition != null ? mObjectAreaPosition.mObjectAreaOffsetY : 0;
        objectAreaPosition.mObjectAreaRotationX = includeObject.mObjectAreaRotationX != null ? includeObject.mObjectAreaRotationX : mObjectAreaPosition != null ? mObjectAreaPosition.mObjectAreaRotationX : AFPRotation.ROTATION_0;
        objectAreaPosition.mObjectAreaRotationY = includeObject.mObjectAreaRotationY != null ? includeObject.mObjectAreaRotationY : mObjectAreaPosition != null ? mObjectAreaPosition.mObjectAreaRotationY : AFPRotation.ROTATION_90;
        objectAreaPosition.mObjectOffsetX = includeObject.mContentOffsetX != null ? includeObject.mContentOffsetX : mObjectAreaPosition != null ? mObjectAreaPosition.mObjectOffsetX : 0;
        objectAreaPosition.mObjectOffsetY = includeObject.mContentOffsetY != null ? includeObject.mContentOffsetY : mObjectAreaPosition != null ? mObjectAreaPosition.mObjectOffsetY : 0;
        // Content rotation has no include-object override; it comes only from the container's
        // position or the defaults.
        objectAreaPosition.mObjectRotationX = mObjectAreaPosition != null ? mObjectAreaPosition.mObjectRotationX : AFPRotation.ROTATION_0;
        objectAreaPosition.mObjectRotationY = mObjectAreaPosition != null ? mObjectAreaPosition.mObjectRotationY : AFPRotation.ROTATION_90;

        final ContainerPresentationSpace presentationSpace = new ContainerPresentationSpace();

        // always use 720 ppi as the resolution triplet
        presentationSpace.mContainerDataDescriptor = new ContainerDataDescriptor();
        presentationSpace.mContainerDataDescriptor.mImageResolutionTriplet = makeImageResolutionTriplet();

        presentationSpace.mObjectAreaDescriptor = objectAreaDescriptor;
        presentationSpace.mObjectAreaPosition = objectAreaPosition;
        // A new MapContainerData is built from the chosen mapping option; it stays null when
        // neither the include object nor the container supplies mapping.
        presentationSpace.mMapContainerData = includeObject.mMappingOptionTriplet != null ? new MapContainerData(includeObject.mMappingOptionTriplet) : mMapContainerData != null ? new MapContainerData(mMapContainerData.mMappingOptionTriplet) : null;

        // the window has the size of the object area
        presentationSpace.mWindowWidth = objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentX;
        presentationSpace.mWindowHeight = objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentY;

        return presentationSpace;
    }

    /**
     * Resolves the page index to paint.
     *
     * @param includeObject the include object
     * @return the page index of the {@link PDDocument}
     * @throws AFPException
     * @throws AFPDataException if the referenced page doesn't exist
     */
    private int resolvePageIndex(IncludeObject includeObject) throws AFPException, AFPDataException {
        // The index comes from the data descriptor and include object, and is checked against the
        // document before getPage is called in the paint path.
        final int pageIndex = AFPContainerUtil.getPageIndex(mContainerDataDescriptor, includeObject);

        if (pageIndex < 0 || pageIndex >= mPDF.getNumberOfPages()) {
            // The message shows both the zero-based index and the one-based page number, e.g.
            // index 3 is reported as page 4.
            throw new AFPDataException(String.format("Invalid PDF page index: %s (references nonexisting page %s in resource %s).", pageIndex, pageIndex + 1, FormatUtil.formatString(includeObject.mObjectName)));
        }

        return pageIndex;
    }

    /**
     * Creates an object area size triplet true to the aspect of the page and the given units.
     *
     * @param pageSize                  the page size in low resolution points
     * @param measurementUnitsTriplet   the units
     * @return  the object area size
     * @throws AFPException
     */
    private static ObjectAreaSizeTriplet makeObjectAreaSizeTriplet(Point2D pageSize, MeasurementUnitsTriplet measurementUnitsTriplet) throws AFPException {
        // find out page size in transform units
        final double unitSizeX = AFPUnitUtil.unitSizePixels(measurementUnitsTriplet.mUnitBaseX, measurementUnitsTriplet.mUnitsPerUnitBaseX, 72.0);
        final double unitSizeY = AFPUnitUtil.unitSizePixels(measurementUnitsTriplet.mUnitBaseY, measurementUnitsTriplet.mUnitsPerUnitBaseY, 72.0);
        // With 7200 units per ten inches one unit is 10 × 72 / 7200 = 0.1 point, so a 612 × 792
        // point page yields extents 6120 × 7920. Math.ceil rounds any fraction up so the area is
        // never smaller than the page.
        final int extentX = (int) Math.ceil(pageSize.getX() / unitSizeX);
        final int extentY = (int) Math.ceil(pageSize.getY() / unitSizeY);

        return new ObjectAreaSizeTriplet(extentX, extentY);
    }

    /**
     * Returns the visible page size in PDF points after the page's rotation, e.g. a 612 × 792 page
     * rotated 90 gives 792 × 612. Only 90 and 270 swap the axes; any other value keeps the box
     * orientation.
     */
    private static Point2D needPageSize(PDPage page) {
        // use the crop box as the defining page area, falling back to the media box
        PDRectangle cropBox = page.getCropBox();
        if (cropBox == null) {
            cropBox = page.getMediaBox();
        }
        final float widthPt = cropBox.getWidth();
        final float heightPt = cropBox.getHeight();

        // swap x/y for rotated pages
        final int rotation = page.getRotation();
        if (rotation == 90 || rotation == 270) {
            return new Point2D.Double(heightPt, widthPt);
        } else {
            return new Point2D.Double(widthPt, heightPt);
        }
    }

    /**
     * The image resolution triplet we are rendering to.
     * <p/>
     * We always output at 720 ppi.
     *
     * @return the resolution triplet.
     */
    private static ImageResolutionTriplet makeImageResolutionTriplet() {
        // One triplet serves both as the presentation space resolution and as the source of
        // default measurement units, so default extents are in 1/720-inch units.
        return new ImageResolutionTriplet(UnitBase.TEN_INCHES, UnitBase.TEN_INCHES, 7200, 7200);
    }

    /**
     * Skips clearRect calls while the background is transparent.
     */
    private static class ClearRectWorkaroundGraphics2D extends DelegatingGraphics2D {
        public ClearRectWorkaroundGraphics2D(Graphics2D graphics2d) {
            super(graphics2d);
        }

        /**
         * Any derived Graphics2D is wrapped in this same class, so the clearRect rule carries over
         * to it.
         */
        protected DelegatingGraphics2D wrap(Graphics2D graphics2d) {
            return new ClearRectWorkaroundGraphics2D(graphics2d);
        }

        @Override
        public void clearRect(int x, int y, int width, int height) {
            // Plain equality on the current background, so any other colour, opaque white
            // included, clears normally.
            if (Objects.equals(getBackground(), COLOR_TRANSPARENT)) {
                // ignore
            } else {
                super.clearRect(x, y, width, height);
            }
        }
    }
}
