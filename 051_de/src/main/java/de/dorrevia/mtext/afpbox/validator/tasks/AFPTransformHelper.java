package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Utility class to carry out checking for out of bounds placement for various placement triplets and descriptors.
 */
public class AFPTransformHelper {

    /**
     * At 72 DPI one pixel is one point, so every size converted with this value, and every bounds
     * check below, is in points.
     */
    private static final int DPI = 72;

    /**
     * Used when checking if a rect is inside the bounds of another. If the rect is off by less than this many points,
     * assume it is OK.
     */
    private static final double DELTA = 0.001;

    /**
     * The only rotations accepted for the X and Y axes. Passed to the log messages so the report
     * lists them.
     */
    private static final List<AFPRotation> ALLOWED_ROTATIONS = Arrays.asList(AFPRotation.ROTATION_0,
        AFPRotation.ROTATION_90, AFPRotation.ROTATION_180, AFPRotation.ROTATION_270);

    private final AFPValidationContext mContext;
    private final AFPNode mContextNode;
    /**
     * Defaults to true. When false, any non-zero X rotation is reported as an error.
     */
    private boolean rotationAllowed = true;


    /**
     * @param context     the context to use
     * @param contextNode the node to use when reporting errors
     */
    public AFPTransformHelper(AFPValidationContext context, AFPNode contextNode) {
        mContext = context;
        mContextNode = contextNode;
    }

    public void setRotationAllowed(boolean rotationAllowed) {
        this.rotationAllowed = rotationAllowed;
    }

    /**
     * Checks every rule and logs each failure instead of stopping at the first, so one call
     * reports all problems. X rotation must be non-null; the assert only fires when assertions are
     * enabled. Y rotation is optional, but when present it must be 90 degrees more than X, for
     * example X=90 with Y=180.
     */
    private boolean checkPreconditions(InnerHolder inner, OuterHolder outer) {
        assert inner.getRotationX() != null;

        boolean valid = true;

        if (!rotationAllowed && inner.getRotationX().toRaw() != 0) {
            mContext.logError(mContextNode, "Rotation is not allowed here", inner.getRotationX(), ALLOWED_ROTATIONS);
            valid = false;
        }

        if (!ALLOWED_ROTATIONS.contains(inner.getRotationX())) {
            mContext.logError(mContextNode, "Unsupported X-axis rotation - %s (allowed: %s)", inner.getRotationX(),
                ALLOWED_ROTATIONS);
            valid = false;
        }

        if (inner.getRotationY() != null) {
            if (!ALLOWED_ROTATIONS.contains(inner.getRotationY())) {
                mContext.logError(mContextNode, "Unsupported Y-axis rotation - %s (allowed: %s)", inner.getRotationY(),
                    ALLOWED_ROTATIONS);
                valid = false;
            }

            if (!AFPRotation.subtract(inner.getRotationY(), inner.getRotationX()).equals(AFPRotation.ROTATION_90)) {
                mContext.logError(mContextNode,
                    "The Y-axis rotation value must be 90 degrees greater than the X-axis rotation value "
                        + "or a X'01' exception condition exists");
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Performs bounds checking - checks that the inner object, after applying the outer scale, is fully contained
     * in the outer area.
     *
     * @param inner    the inner (placed) object data
     * @param outer    the outer (containing) area data
     * @param severity the severity to use if out of bounds placement is found
     * @throws AFPException on any mapping error
     */
    public void validateOutOfBounds(InnerHolder inner, OuterHolder outer, AFPValidationMessage.Severity severity)
        throws AFPException {

        // The bounds check is skipped here because the transform would otherwise be built from a
        // rotation that was just rejected.
        if (!checkPreconditions(inner, outer)) {
            return; // error messages already logged
        }

        AFPPresentationSpace space = inner.getPresentationSpace();
        // The clip rect is mapped through the transform and then reduced to its axis-aligned
        // bounds, so a rotated area is checked by the box that encloses it.
        Shape shape = space.getTransformedClipRect(getAffineTransform(inner, outer), DPI);
        Rectangle2D innerBounds = shape.getBounds2D();

        double outerW = outer.getWidthPts();
        double outerH = outer.getHeightPts();

        // Each side that is exceeded adds its own line. The first check assigns with "=" because
        // the message is still empty at that point.
        String msg = "";

        // DELTA absorbs floating-point error from unit conversion, so an overshoot of up to 0.001
        // pt is not reported. The outer area has its origin at 0,0.
        if (innerBounds.getMinX() + DELTA < 0) {
            msg = String.format(Locale.US, "The %s exceeds the left side of the %s by %f pt\n", inner.getName(),
                outer.getName(), -innerBounds.getX());
        }

        if (innerBounds.getMinY() + DELTA < 0) {
            msg += String.format(Locale.US, "The %s exceeds the top side of the %s by %f pt\n", inner.getName(),
                outer.getName(), -innerBounds.getY());
        }

        // The outer area spans 0..outerW, so its right edge is at outerW.
        if (innerBounds.getMaxX() - DELTA > outerW) {
            msg += String.format(Locale.US, "The %s exceeds the right side of the %s by %f pt\n", inner.getName(),
                outer.getName(), innerBounds.getMaxX() - outerW);
        }

        if (innerBounds.getMaxY() - DELTA > outerH) {
            msg += String.format(Locale.US, "The %s exceeds the bottom side of the %s by %f pt\n", inner.getName(),
                outer.getName(), innerBounds.getMaxY() - outerH);
        }

        // The summary of both rectangles is added only when some side was exceeded, and everything
        // goes out as one log entry.
        if (!msg.isEmpty()) {
            msg += String.format(Locale.US, "%s=[x=0, y=0, w=%f, h=%f], %s=[x=%f, y=%f, w=%f, h=%f]", outer.getName(),
                outerW, outerH, inner.getName(), innerBounds.getX(), innerBounds.getY(), innerBounds.getWidth(),
                innerBounds.getHeight());
            mContext.log(mContextNode, severity, msg);
        }
    }

    /**
     * Builds a transform using the inner offsets and rotation and the outer scale. Used to check for out of bounds
     * conditions.
     *
     * @throws AFPException if the outer scale cannot be computed
     */
    private AffineTransform getAffineTransform(InnerHolder inner, OuterHolder outer) throws AFPException {
        // Inner offsets are in the outer area's units and are scaled to points before translating.
        // For example, 100 units at 0.5 pt per unit gives a 50 pt translation. Because the
        // rotation is concatenated after the translation, it is applied to the clip rect first,
        // about the placement origin, and the result is then moved.
        AffineTransform transform = AffineTransform
            .getTranslateInstance(outer.getInnerScaleX() * inner.getOffsetX(),
                outer.getInnerScaleY() * inner.getOffsetY());
        AFPRotation rotation = inner.getRotationX();
        // A zero rotation is skipped so the transform stays a pure translation.
        if (rotation.toRaw() != 0) {
            transform.concatenate(AffineTransform.getRotateInstance(rotation.toRadians()));
        }
        return transform;
    }

    /**
     * Contains access to the data that is needed to perform an out of bounds check from an included overlay.
     */
    public static class OverlayHolder implements InnerHolder {

        private final IncludePageOverlay mIpo;
        private final PageDescriptor mOverlayPgd;

        /**
         * Offsets come straight from the IPO. The size comes from the overlay's own page
         * descriptor.
         */
        public OverlayHolder(IncludePageOverlay ipo, PageDescriptor overlayPgd) {
            mIpo = ipo;
            mOverlayPgd = overlayPgd;
        }

        @Override
        public String getName() {
            return "overlay";
        }

        @Override
        public int getOffsetX() {
            return mIpo.mOffsetX;
        }

        @Override
        public int getOffsetY() {
            return mIpo.mOffsetY;
        }

        @Override
        public AFPRotation getRotationX() {
            // If the IPO has no orientation, the overlay is treated as unrotated.
            return mIpo.mOverlayOrientation != null ? mIpo.mOverlayOrientation : AFPRotation.ROTATION_0;
        }

        @Override
        public AFPRotation getRotationY() {
            // There is no Y rotation, so checkPreconditions skips the Y-axis rules.
            return null;
        }

        @Override
        public AFPPresentationSpace getPresentationSpace() {
            return mOverlayPgd.toAFPPresentationSpace();
        }
    }

    /**
     * Contains access to the data that is needed to perform an out of bounds check from an included page segment (IPS).
     */
    public static class PageSegmentHolderIPS implements InnerHolder {

        private final IncludePageSegment mIps;

        public PageSegmentHolderIPS(IncludePageSegment ips) {
            mIps = ips;
        }

        @Override
        public String getName() {
            return "page segment";
        }

        @Override
        public int getOffsetX() {
            // An absent offset counts as 0.
            return mIps.mOffsetX != null ? mIps.mOffsetX : 0;
        }

        @Override
        public int getOffsetY() {
            return mIps.mOffsetY != null ? mIps.mOffsetY : 0;
        }

        @Override
        public AFPRotation getRotationX() {
            // An IPS carries no rotation, so the segment is always checked unrotated.
            return AFPRotation.ROTATION_0;
        }

        @Override
        public AFPRotation getRotationY() {
            return null;
        }

        @Override
        public AFPPresentationSpace getPresentationSpace() {
            AFPPresentationSpace afpPresentationSpace = new AFPPresentationSpace();
            return afpPresentationSpace;
        }
    }

    /**
     * Contains access to the data that is needed to perform an out of bounds check from an included page segment (IOB).
     */
    public static class PageSegmentHolderIOB implements InnerHolder {

        private final IncludeObject mIob;


        public PageSegmentHolderIOB(IncludeObject iob) {
            this.mIob = iob;
            // This throws even when assertions are disabled. Only page-segment includes are
            // accepted.
            if (this.mIob.mObjectType != IncludeObject.ObjectType.PAGE_SEGMENT) {
                throw new AssertionError();
            }
        }

        @Override
        public String getName() {
            return "page segment";
        }

        @Override
        public int getOffsetX() {
            return mIob.mObjectAreaOffsetX != null ? mIob.mObjectAreaOffsetX : 0;
        }

        @Override
        public int getOffsetY() {
            return mIob.mObjectAreaOffsetY != null ? mIob.mObjectAreaOffsetY : 0;
        }

        @Override
        public AFPRotation getRotationX() {
            // An absent X rotation means 0. The Y rotation stays null when absent, which skips the
            // Y-axis rules.
            return mIob.mObjectAreaRotationX != null ? mIob.mObjectAreaRotationX : AFPRotation.ROTATION_0;
        }

        @Override
        public AFPRotation getRotationY() {
            return mIob.mObjectAreaRotationY;
        }

        @Override
        public AFPPresentationSpace getPresentationSpace() {
            AFPPresentationSpace afpPresentationSpace = new AFPPresentationSpace();

            return afpPresentationSpace;
        }
    }

    /**
     * Contains access to the data that is needed to perform an out of bounds check from object containers, image
     * objects and barcode objects.
     */
    public static class ObjectHolder implements InnerHolder {

        public static final String IMAGE = "image";
        public static final String GRAPHICS = "graphics object";
        public static final String BARCODE = "barcode object";
        public static final String OBJECT = "container object";

        private final String mName;
        private final ObjectAreaPosition mObjectAreaPosition;
        private final ObjectAreaDescriptor mObjectAreaDescriptor;

        /**
         * Both the position and the descriptor are read on use. The descriptor must carry the
         * measurement-units and area-size triplets.
         */
        public ObjectHolder(String name, ObjectAreaPosition objectAreaPosition,
                            ObjectAreaDescriptor objectAreaDescriptor) {
            mName = name;
            mObjectAreaPosition = objectAreaPosition;
            mObjectAreaDescriptor = objectAreaDescriptor;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public int getOffsetX() {
            return mObjectAreaPosition.mObjectAreaOffsetX;
        }

        @Override
        public int getOffsetY() {
            return mObjectAreaPosition.mObjectAreaOffsetY;
        }

        @Override
        public AFPRotation getRotationX() {
            return mObjectAreaPosition.mObjectAreaRotationX != null ? mObjectAreaPosition.mObjectAreaRotationX :
                AFPRotation.ROTATION_0;
        }

        @Override
        public AFPRotation getRotationY() {
            return mObjectAreaPosition.mObjectAreaRotationY;
        }

        @Override
        public AFPPresentationSpace getPresentationSpace() {
            AFPPresentationSpace presentationSpace = new AFPPresentationSpace();

            presentationSpace.mUnitBaseX = mObjectAreaDescriptor.mMeasurementUnitsTriplet.mUnitBaseX;
            presentationSpace.mUnitBaseY = mObjectAreaDescriptor.mMeasurementUnitsTriplet.mUnitBaseY;
            presentationSpace.mUnitsPerUnitBaseX = mObjectAreaDescriptor.mMeasurementUnitsTriplet.mUnitsPerUnitBaseX;
            presentationSpace.mUnitsPerUnitBaseY = mObjectAreaDescriptor.mMeasurementUnitsTriplet.mUnitsPerUnitBaseY;

            presentationSpace.mExtentX = mObjectAreaDescriptor.mObjectAreaSizeTriplet.mExtentX;
            presentationSpace.mExtentY = mObjectAreaDescriptor.mObjectAreaSizeTriplet.mExtentY;
            return presentationSpace;
        }
    }

    /**
     * Contains access to the data that is needed to perform an out of bounds check from a plain bounding rectangle.
     */
    public static class InnerHolderBounds implements InnerHolder {

        private final String mName;
        private final Rectangle2D mBounds;


        public InnerHolderBounds(String name, Rectangle2D bounds) {
            mName = name;
            mBounds = bounds;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public int getOffsetX() {
            // The cast truncates toward zero, for example 12.7 becomes 12 and -0.5 becomes 0.
            return (int) mBounds.getX();
        }

        @Override
        public int getOffsetY() {
            return (int) mBounds.getY();
        }

        @Override
        public AFPRotation getRotationX() {
            return AFPRotation.ROTATION_0;
        }

        @Override
        public AFPRotation getRotationY() {
            return null;
        }

        @Override
        public AFPPresentationSpace getPresentationSpace() {
            // 720 units per ten inches is 72 per inch, so one unit is one point. The bounds must
            // therefore already be in points, and width and height are truncated like the offsets.
            AFPPresentationSpace presentationSpace = new AFPPresentationSpace();

            presentationSpace.mUnitBaseX = UnitBase.TEN_INCHES;
            presentationSpace.mUnitBaseY = UnitBase.TEN_INCHES;
            presentationSpace.mUnitsPerUnitBaseX = 720;
            presentationSpace.mUnitsPerUnitBaseY = 720;

            presentationSpace.mExtentX = (int) mBounds.getWidth();
            presentationSpace.mExtentY = (int) mBounds.getHeight();

            return presentationSpace;
        }
    }

    /**
     * Contains access to the data that is needed to perform an out of bounds check against a page descriptor.
     */
    public static class OuterHolderPD implements OuterHolder {

        public static String PAGE = "page";
        public static String PAGE_SEGMENT = "page segment";
        public static String OVERLAY = "overlay";

        private final String mName;
        private final PageDescriptor mPageDescriptor;

        public OuterHolderPD(String name, PageDescriptor pageDescriptor) {
            mName = name;
            mPageDescriptor = pageDescriptor;
        }

        @Override
        public String getName() {
            return mName;
        }

        /**
         * The unit size in points times the size in units. For example, 1440 units per ten inches
         * makes a unit 0.5 pt, so mSizeX 1224 gives 612 pt.
         */
        @Override
        public double getWidthPts() throws AFPException {
            double pt = AFPUnitUtil.unitSizePixels(mPageDescriptor.mUnitBaseX, mPageDescriptor.mUnitsPerUnitBaseX,
                DPI);
            return pt * mPageDescriptor.mSizeX;
        }

        @Override
        public double getHeightPts() throws AFPException {
            double pt = AFPUnitUtil.unitSizePixels(mPageDescriptor.mUnitBaseY, mPageDescriptor.mUnitsPerUnitBaseY,
                DPI);
            return pt * mPageDescriptor.mSizeY;
        }

        /**
         * This is the same factor as the width, because inner offsets are expressed in the page's
         * units.
         */
        @Override
        public double getInnerScaleX() throws AFPException {
            return AFPUnitUtil.unitSizePixels(mPageDescriptor.mUnitBaseX, mPageDescriptor.mUnitsPerUnitBaseX, DPI);
        }

        @Override
        public double getInnerScaleY() throws AFPException {
            return AFPUnitUtil.unitSizePixels(mPageDescriptor.mUnitBaseY, mPageDescriptor.mUnitsPerUnitBaseY, DPI);
        }
    }

    /**
     * Contains access to the data that is needed to perform an out of bounds check with a medium requirement.
     */
    public static class OuterHolderMedium implements OuterHolder {

        private final AFPSummary.AFPSummaryPage mSummaryPage;

        public OuterHolderMedium(AFPSummary.AFPSummaryPage summaryPage) {
            mSummaryPage = summaryPage;
        }

        @Override
        public String getName() {
            return "medium";
        }

        @Override
        public double getWidthPts() {
            // The logical page size is used as is, as a size in points.
            return mSummaryPage.mLogicalPageSize.mWidth;
        }

        @Override
        public double getHeightPts() {
            return mSummaryPage.mLogicalPageSize.mHeight;
        }

        @Override
        public double getInnerScaleX() {
            // A scale of 1 means inner offsets are used unscaled, so they must already be in
            // points.
            return 1;
        }

        @Override
        public double getInnerScaleY() {
            return 1;
        }
    }

    /**
     * Defines the methods that the containing area must support in order to perform an out of bounds check.
     */
    public interface OuterHolder {
        /**
         * Width and height are in points, with the area's origin at 0,0. The inner scale converts
         * inner offset units to points.
         */
        String getName();

        double getWidthPts() throws AFPException;

        double getHeightPts() throws AFPException;

        double getInnerScaleX() throws AFPException;

        double getInnerScaleY() throws AFPException;
    }

    /**
     * Defines the methods that the placed object must support in order to perform an out of bounds check.
     */
    public interface InnerHolder {
        String getName();

        int getOffsetX();

        int getOffsetY();

        /**
         * Must not return null. A null from getRotationY means no Y rotation is given.
         */
        AFPRotation getRotationX();

        AFPRotation getRotationY();

        AFPPresentationSpace getPresentationSpace();
    }
}
