/*
 * Rasterizes a container's pages into BufferedImages and paints them where an Include Object
 * places them. Subclasses supply three hooks: the page count, cheap per-page metadata (pixel size
 * and DPI), and full decoding. Each result is cached on first request, keyed by page index, so
 * repeated includes of a page reuse it. makeDefaultIncludeObject builds an include for one page
 * from that metadata. onIncludeObject loads the page and builds a presentation space that prefers
 * values from the include, then the container's own structured fields, then defaults derived from
 * the image. It draws the page under that transform.
 */
package de.dorrevia.mtext.afpbox.internal.paint.container.image;

import de.dorrevia.mtext.afpbox.layout.AFPRotation;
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
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractAFPCompiledContainerBufferedImages<I extends AbstractAFPCompiledContainerBufferedImages.AFPContainerBufferedImageInfo>
                                                                                                                                                                                                                        extends
                                                                                                                                                                                                                        AFPContainerCompiler.AbstractAFPCompiledContainer
{
    public final ObjectClassificationTriplet  mObjectClassificationTriplet;
    public final ObjectAreaDescriptor         mObjectAreaDescriptor;
    public final ObjectAreaPosition           mObjectAreaPosition;
    public final MapContainerData             mMapContainerData;
    public final ContainerDataDescriptor      mContainerDataDescriptor;

    /**
     * -1 means not yet computed, so a count of 0 is still cached.
     */
    private int                               mNumPages       = -1;
    private final Map<Integer, I>             mPageImageInfos = new LinkedHashMap<>();
    private final Map<Integer, BufferedImage> mPageImages     = new LinkedHashMap<>();

    public AbstractAFPCompiledContainerBufferedImages(ObjectClassificationTriplet objectClassificationTriplet, ObjectAreaDescriptor objectAreaDescriptor,
        ObjectAreaPosition objectAreaPosition, MapContainerData mapContainerData, ContainerDataDescriptor containerDataDescriptor)
    {
        super();
        this.mObjectClassificationTriplet = objectClassificationTriplet;
        this.mObjectAreaDescriptor = objectAreaDescriptor;
        this.mObjectAreaPosition = objectAreaPosition;
        this.mMapContainerData = mapContainerData;
        this.mContainerDataDescriptor = containerDataDescriptor;
    }

    @Override
    public final int getNumPages(AFPPaintContext context) throws IOException
    {
        if (mNumPages >= 0)
            return mNumPages;

        mNumPages = preloadNumPages(context);
        return mNumPages;
    }

    @Override
    public final IncludeObject makeDefaultIncludeObject(String resourceName, int pageIndex, AFPPaintContext context) throws IOException
    {
        final IncludeObject includeObject = new IncludeObject();

        includeObject.mObjectName = resourceName;
        includeObject.mObjectType = IncludeObject.ObjectType.OTHER_OBJECT_DATA;
        includeObject.mObjectClassificationTriplet = this.mObjectClassificationTriplet;

        // Only metadata is needed here, so the page is preloaded but not decoded.
        final AFPContainerBufferedImageInfo imageInfo = needPageImageInfo(pageIndex, context);

        // Units are set only when the container has no Object Area Descriptor. Otherwise the
        // include leaves them null, and makePresentationSpace falls back to the descriptor's
        // units.
        includeObject.mMeasurementUnitsTriplet = (this.mObjectAreaDescriptor != null) ? null : AFPContainerUtil.makeMeasurementUnitsTriplet(makeImageResolutionTriplet(imageInfo));
        includeObject.mMappingOptionTriplet = (this.mMapContainerData == null) ? null : new MappingOptionTriplet(MappingOptionTriplet.MapValue.POSITION);
        // The area size is the page's pixel size, for example 2480 × 3508 for an A4 page scanned
        // at 300 DPI.
        includeObject.mObjectAreaSizeTriplet = new ObjectAreaSizeTriplet(imageInfo.mWidthPx, imageInfo.mHeightPx);
        // Stores the page index, so that the include refers to one page of a multi-page container.
        includeObject.mObjectOffsetTriplet = new ObjectOffsetTriplet(ObjectOffsetTriplet.ObjectTypeCounted.PAGE_OR_PAGINATED_OBJECT, pageIndex);
        return includeObject;
    }

    @Override
    public void onIncludeObject(IncludeObject includeObject, AFPBoxPainter painter, AFPPaintContext context) throws IOException
    {
        final int pageIndex = AFPContainerUtil.getPageIndex(this.mContainerDataDescriptor, includeObject);
        // Decodes the page, or reuses the cached image, before the presentation space is built.
        // Both paths go through the per-page caches.
        final BufferedImage bufferedImage = needPage(pageIndex, context);

        final AbstractAFPPresentationSpace presentationSpace = makePresentationSpace(includeObject, pageIndex, context);

        // Push and pop keep the placement transform and the cleared clip from affecting later
        // drawing.
        painter.pushTransform();
        presentationSpace.applyTransform(painter, context.mReferenceDPI);
        painter.setClipRect(null);
        // An identity transform suffices because the presentation space has already mapped image
        // pixels onto the page.
        painter.drawImage(bufferedImage, new AffineTransform());
        painter.popTransform();
    }

    private AbstractAFPPresentationSpace makePresentationSpace(IncludeObject includeObject, int pageIndex, AFPPaintContext context) throws IOException
    {
        final AFPContainerBufferedImageInfo imageInfo = needPageImageInfo(pageIndex, context);

        final ObjectAreaDescriptor objectAreaDescriptor = new ObjectAreaDescriptor();

        // Each property is resolved in order: the include object's value, then this container's
        // descriptor, then a default derived from the image's pixel size or DPI.
        objectAreaDescriptor.mMeasurementUnitsTriplet = (includeObject.mMeasurementUnitsTriplet != null) ? includeObject.mMeasurementUnitsTriplet : (this.mObjectAreaDescriptor != null) ? this.mObjectAreaDescriptor.mMeasurementUnitsTriplet : AFPContainerUtil.makeMeasurementUnitsTriplet(makeImageResolutionTriplet(imageInfo));
        objectAreaDescriptor.mObjectAreaSizeTriplet = (includeObject.mObjectAreaSizeTriplet != null) ? includeObject.mObjectAreaSizeTriplet : (this.mObjectAreaDescriptor != null) ? this.mObjectAreaDescriptor.mObjectAreaSizeTriplet : new ObjectAreaSizeTriplet(imageInfo.mWidthPx, imageInfo.mHeightPx);

        final ObjectAreaPosition objectAreaPosition = new ObjectAreaPosition();

        // Offsets default to 0, area rotation to 0 and 90 when neither the include nor the
        // container's position gives one.
        objectAreaPosition.mObjectAreaOffsetX = (includeObject.mObjectAreaOffsetX != null) ? includeObject.mObjectAreaOffsetX.intValue() : (this.mObjectAreaPosition != null) ? this.mObjectAreaPosition.mObjectAreaOffsetX : 0;
        objectAreaPosition.mObjectAreaOffsetY = (includeObject.mObjectAreaOffsetY != null) ? includeObject.mObjectAreaOffsetY.intValue() : (this.mObjectAreaPosition != null) ? this.mObjectAreaPosition.mObjectAreaOffsetY : 0;
        objectAreaPosition.mObjectAreaRotationX = (includeObject.mObjectAreaRotationX != null) ? includeObject.mObjectAreaRotationX : (this.mObjectAreaPosition != null) ? this.mObjectAreaPosition.mObjectAreaRotationX : AFPRotation.ROTATION_0;
        objectAreaPosition.mObjectAreaRotationY = (includeObject.mObjectAreaRotationY != null) ? includeObject.mObjectAreaRotationY : (this.mObjectAreaPosition != null) ? this.mObjectAreaPosition.mObjectAreaRotationY : AFPRotation.ROTATION_90;
        objectAreaPosition.mObjectOffsetX = (includeObject.mContentOffsetX != null) ? includeObject.mContentOffsetX.intValue() : (this.mObjectAreaPosition != null) ? this.mObjectAreaPosition.mObjectOffsetX : 0;
        objectAreaPosition.mObjectOffsetY = (includeObject.mContentOffsetY != null) ? includeObject.mContentOffsetY.intValue() : (this.mObjectAreaPosition != null) ? this.mObjectAreaPosition.mObjectOffsetY : 0;
        // Object rotation comes only from the container's own position field, never from the
        // include. It defaults to 0 and 90.
        objectAreaPosition.mObjectRotationX = (this.mObjectAreaPosition != null) ? this.mObjectAreaPosition.mObjectRotationX : AFPRotation.ROTATION_0;
        objectAreaPosition.mObjectRotationY = (this.mObjectAreaPosition != null) ? this.mObjectAreaPosition.mObjectRotationY : AFPRotation.ROTATION_90;

        final ContainerPresentationSpace containerPresentationSpace = new ContainerPresentationSpace();

        containerPresentationSpace.mContainerDataDescriptor = new ContainerDataDescriptor();
        // A resolution in the container's descriptor wins. Otherwise it is computed from the
        // page's DPI, as in makeImageResolutionTriplet.
        containerPresentationSpace.mContainerDataDescriptor.mImageResolutionTriplet = (this.mContainerDataDescriptor != null && this.mContainerDataDescriptor.mImageResolutionTriplet != null) ? this.mContainerDataDescriptor.mImageResolutionTriplet : makeImageResolutionTriplet(imageInfo);

        containerPresentationSpace.mObjectAreaDescriptor = objectAreaDescriptor;
        containerPresentationSpace.mObjectAreaPosition = objectAreaPosition;
        // A new MapContainerData wraps the chosen mapping option. It stays null when neither the
        // include nor the container has one.
        containerPresentationSpace.mMapContainerData = (includeObject.mMappingOptionTriplet != null) ? new MapContainerData(includeObject.mMappingOptionTriplet) : (this.mMapContainerData != null) ? new MapContainerData(this.mMapContainerData.mMappingOptionTriplet) : null;
        // The window is the page's full pixel size, whatever area size was chosen above.
        containerPresentationSpace.mWindowWidth = imageInfo.mWidthPx;
        containerPresentationSpace.mWindowHeight = imageInfo.mHeightPx;

        return containerPresentationSpace;
    }

    private ImageResolutionTriplet makeImageResolutionTriplet(AFPContainerBufferedImageInfo imageInfo)
    {
        // The container's own image resolution is used whenever present. The image DPI serves only
        // as a fallback.
        ImageResolutionTriplet imageResolutionTriplet = (this.mContainerDataDescriptor != null) ? this.mContainerDataDescriptor.mImageResolutionTriplet : null;
        if (imageResolutionTriplet == null)
        {
            final UnitBase unitBase = UnitBase.TEN_INCHES;
            // Units are counted per ten inches and rounded. For example, 300 DPI gives 3000 units,
            // and 72.4 DPI gives round(724.0) = 724.
            final int unitsPerUnitBaseX = (int) Math.round(imageInfo.mHorizontalDPI * 10);
            final int unitsPerUnitBaseY = (int) Math.round(imageInfo.mVerticalDPI * 10);

            imageResolutionTriplet = new ImageResolutionTriplet(unitBase, unitBase, unitsPerUnitBaseX, unitsPerUnitBaseY);
        }

        return imageResolutionTriplet;
    }

    public final I needPageImageInfo(int pageIndex, AFPPaintContext context) throws IOException
    {
        @SuppressWarnings("unchecked")
        I containerImageInfo = this.mPageImageInfos.get(pageIndex);
        if (containerImageInfo != null)
            return containerImageInfo;

        // On a cache miss the subclass preloads the page, and the result is stored for later
        // calls.
        containerImageInfo = preloadPage(pageIndex, context);
        this.mPageImageInfos.put(pageIndex, containerImageInfo);

        return containerImageInfo;
    }

    public final BufferedImage needPage(int pageIndex, AFPPaintContext context) throws IOException
    {
        BufferedImage bufferedImage = this.mPageImages.get(pageIndex);
        if (bufferedImage != null)
            return bufferedImage;

        // Decoding happens once per page. The image stays in the map for the lifetime of this
        // object, because nothing here removes entries.
        bufferedImage = loadPage(pageIndex, context);
        this.mPageImages.put(pageIndex, bufferedImage);

        return bufferedImage;
    }

    /**
     * Called at most once by getNumPages after it returns a non-negative count.
     */
    protected abstract int preloadNumPages(AFPPaintContext context) throws IOException;

    /**
     * Should return the page's size and DPI without a full decode. The result feeds default sizes,
     * units and the presentation window.
     */
    protected abstract I preloadPage(int pageIndex, AFPPaintContext context) throws IOException;

    /**
     * Does the full decode. The image is drawn as-is, in pixel coordinates matching preloadPage's
     * size.
     */
    protected abstract BufferedImage loadPage(int pageIndex, AFPPaintContext context) throws IOException;

    /**
     * Per-page pixel dimensions and horizontal and vertical resolution. These are the source for
     * every image-derived default above.
     */
    public static class AFPContainerBufferedImageInfo
    {
        public final int    mWidthPx;
        public final int    mHeightPx;
        public final double mHorizontalDPI;
        public final double mVerticalDPI;

        public AFPContainerBufferedImageInfo(int widthPx, int heightPx, double horizontalDPI, double verticalDPI)
        {
            super();
            this.mWidthPx = widthPx;
            this.mHeightPx = heightPx;
            this.mHorizontalDPI = horizontalDPI;
            this.mVerticalDPI = verticalDPI;
        }
    }

}
