/*
 * Checks whether a placed object lies inside its container and whether its rotation is acceptable,
 * logging findings on one context node. Inner holders describe the placed object (name, offsets, X
 * and Y rotation, presentation space); outer holders describe the container (size in points and
 * the scale that turns inner offsets into points). validateOutOfBounds first validates rotations,
 * then builds a translate-plus-rotate transform, maps the inner presentation space through it at
 * 72 DPI and compares the resulting box with the outer box from (0,0) to (width,height). The
 * rotationAllowed flag is mutable state and must be set before validation.
 */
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
 * Provides validations for transformations bounds checking and allowed transformation types.
 */
public class AFPTransformHelper {

    /** Assuming 1pt = 1px. */
    private static final int DPI = 72;
    /**
     * Tolerance in points: a left edge at -0.0005 is not reported, one at -0.002 is.
     */
    private static final double DELTA = 0.001;

    /**
     * Only quarter turns are accepted; any other rotation value fails the precondition check.
     */
    private static final List<AFPRotation> ALLOWED_ROTATIONS = Arrays.asList(
        AFPRotation.ROTATION_0, AFPRotation.ROTATION_90, AFPRotation.ROTATION_180, AFPRotation.ROTATION_270);

    private final AFPValidationContext mContext;
    private final AFPNode mContextNode;
    /**
     * Defaults to true; when false, any non-zero X rotation is logged as an error.
     */
    private boolean rotationAllowed = true;

    public AFPTransformHelper(AFPValidationContext context, AFPNode contextNode) {
        mContext = context;
        mContextNode = contextNode;
    }

    public void setRotationAllowed(boolean rotationAllowed) {
        this.rotationAllowed = rotationAllowed;
    }

    /**
     * Checks preconditions for the given inner holder.
     * @return Result of the check.
     */
    private boolean checkPreconditions(InnerHolder inner, OuterHolder outer) {
        // Every holder here defaults a missing X rotation to ROTATION_0, so this is only a guard
        // when assertions are enabled.
        assert inner.getRotationX() != null;
        boolean valid = true;

        // This check and the next are independent, so one rotation can produce two errors; valid
        // only accumulates failures so all problems are logged in one pass.
        if (!rotationAllowed && inner.getRotationX().toRaw() != 0) {
            mContext.logError(mContextNode, "Rotation is not allowed here", inner.getRotationX(), ALLOWED_ROTATIONS);
            valid = false;
        }
        if (!ALLOWED_ROTATIONS.contains(inner.getRotationX())) {
            mContext.logError(mContextNode,
                "Unsupported X-axis rotation - %s (allowed: %s)", inner.getRotationX(), ALLOWED_ROTATIONS);
            valid = false;
        }

        // The Y rotation is optional; the overlay, IPS and bounds holders always return null, so
        // the Y checks apply only to object and IOB holders that carry one.
        if (inner.getRotationY() != null) {
            if (!ALLOWED_ROTATIONS.contains(inner.getRotationY())) {
                mContext.logError(mContextNode,
                    "Unsupported Y-axis rotation - %s (allowed: %s)", inner.getRotationY(), ALLOWED_ROTATIONS);
                valid = false;
            }

            // The difference computed by AFPRotation.subtract from Y and X must equal ROTATION_90;
            // for example X = 0 and Y = 0 fails.
            AFPRotation rotationAngle = AFPRotation.subtract(inner.getRotationY(), inner.getRotationX());
            if (!rotationAngle.equals(AFPRotation.ROTATION_90)) {
                mContext.logError(mContextNode,
                    "The Y-axis rotation value must be 90 degrees greater than the X-axis rotation value " +
                    "or a X'01' exception condition exists");
                valid = false;
            }
        }

        // false makes validateOutOfBounds skip the bounds check entirely.
        return valid;
    }

    /**
     * Checks whether the inner object exceeds the bounds of the outer object and logs the
     * result with the given severity.
     *
     * @param inner innerHolder
     * @param outer outerHolder
     * @param severity severity
     * @throws AFPException Error during calculation.
     */
    public void validateOutOfBounds(InnerHolder inner, OuterHolder outer, AFPValidationMessage.Severity severity)
        throws AFPException {

        // With an invalid rotation only the rotation errors are logged; no bounds message follows.
        if (!checkPreconditions(inner, outer)) return;

        AFPPresentationSpace space = inner.getPresentationSpace();

        // getBounds2D gives the axis-aligned box of the transformed clip shape, so a rotated
        // object is tested by its enclosing rectangle.
        Shape shape = space.getTransformedClipRect(getAffineTransform(inner, outer), DPI);
        Rectangle2D innerBounds = shape.getBounds2D();

        // The outer box always starts at (0,0); only its width and height are used.
        double outerW = outer.getWidthPts();
        double outerH = outer.getHeightPts();

        String msg = "";
        // Each side is tested separately and appended, so an object overhanging both left and
        // right gets two lines; for example minX = -5 reports the left side exceeded by 5.000000
        // pt.
        if(innerBounds.getMinX() + DELTA < 0.) {
            msg = String.format(Locale.US,
                "The %s exceeds the left side of the %s by %f pt\n", inner.getName(), outer.getName(), -innerBounds.getX());
        }
        if(innerBounds.getMinY() + DELTA < 0) {
            msg += String.format(Locale.US,
                "The %s exceeds the top side of the %s by %f pt\n", inner.getName(), outer.getName(), -innerBounds.getY());
        }
        // For example an outer width of 595 and a maxX of 600 reports the right side exceeded by
        // 5.000000 pt.
        if(innerBounds.getMaxX() - DELTA > outerW) {
            msg += String.format(Locale.US,
                "The %s exceeds the right side of the %s by %f pt\n", inner.getName(), outer.getName(), innerBounds.getMaxX() - outerW);
        }
        if(innerBounds.getMaxY() - DELTA > outerH) {
            msg += String.format(Locale.US,
                "The %s exceeds the bottom side of the %s by %f pt\n", inner.getName(), outer.getName(), innerBounds.getMaxY() - outerH);
        }

        // Nothing is logged when every side fits; otherwise the side lines are followed by a
        // summary of both boxes. Locale.US keeps the decimal point independent of the default
        // locale.
        if(!msg.isEmpty()){
            msg = String.format(Locale.US, "%s%s=[x=0, y=0, w=%f, h=%f], %s=[x=%f, y=%f, w=%f, h=%f]",
                msg, outer.getName(), outerW, outerH, inner.getName(), innerBounds.getX(), innerBounds.getY(), innerBounds.getWidth(), innerBounds.getHeight());
            mContext.log(mContextNode, severity, msg);
        }
    }

    /**
     * Offsets are multiplied by the outer scale, so with a scale of 0.05 an offset of 1440 becomes
     * 72 pt. The rotation is concatenated after the translation, so points are rotated first and
     * then moved, which rotates the object around its placement point.
     */
    private AffineTransform getAffineTransform(InnerHolder inner, OuterHolder outer) throws AFPException {
        AffineTransform transform = AffineTransform.getTranslateInstance(
            outer.getInnerScaleX() * inner.getOffsetX(), outer.getInnerScaleY() * inner.getOffsetY());

        AFPRotation rotation = inner.getRotationX();
        if (rotation.toRaw() != 0) transform.concatenate(AffineTransform.getRotateInstance(rotation.toRadians()));
        return transform;
    }

    /**
     * Describes an object placed by an object area position and sized by an object area
     * descriptor; the name is one of the constants below or any caller-supplied text.
     */
    public static class ObjectHolder implements InnerHolder {

        public static final String IMAGE = "image";
        public static final String GRAPHICS = "graphics object";
        public static final String BARCODE = "barcode object";
        public static final String OBJECT = "container object";

        private final String mName;
        private final ObjectAreaPosition mObjectAreaPosition;
        private final ObjectAreaDescriptor mObjectAreaDescriptor;

        public ObjectHolder(String name, ObjectAreaPosition objectAreaPosition, ObjectAreaDescriptor objectAreaDescriptor) {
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
            return mObjectAreaPosition.mObjectAreaRotationX != null
                ? mObjectAreaPosition.mObjectAreaRotationX
                : AFPRotation.ROTATION_0;
        }

        @Override
        public AFPRotation getRotationY() {
            return mObjectAreaPosition.mObjectAreaRotationY;
        }

        @Override
        public AFPPresentationSpace getPresentationSpace() {
            // Units and extents are copied from the descriptor's measurement units and object area
            // size triplets, so both triplets must be present.
            final AFPPresentationSpace presentationSpace = new AFPPresentationSpace();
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
     * Describes an included overlay: offsets and orientation come from the include, the extent
     * from the overlay's own page descriptor.
     */
    public static class OverlayHolder implements InnerHolder {

        private final IncludePageOverlay mIpo;
        private final PageDescriptor mOverlayPgd;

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
            return mIpo.mOverlayOrientation != null ? mIpo.mOverlayOrientation : AFPRotation.ROTATION_0;
        }

        @Override
        public AFPRotation getRotationY() {
            return null;
        }

        @Override
        public AFPPresentationSpace getPresentationSpace() {
            return mOverlayPgd.toAFPPresentationSpace();
        }
    }

    /**
     * Describes a page segment included directly; missing offsets become 0 and the rotation is
     * always ROTATION_0.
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
            return mIps.mOffsetX != null ? mIps.mOffsetX : 0;
        }

        @Override
        public int getOffsetY() {
            return mIps.mOffsetY != null ? mIps.mOffsetY : 0;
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
            // Empty presentation space; the page segment's extent is not known here.
            final AFPPresentationSpace afpPresentationSpace = new AFPPresentationSpace();
            return afpPresentationSpace;
        }
    }

    /**
     * Describes a page segment included through an include object; missing offsets become 0 and a
     * missing X rotation becomes ROTATION_0.
     */
    public static class PageSegmentHolderIOB implements InnerHolder {

        private final IncludeObject mIob;

        public PageSegmentHolderIOB(IncludeObject iob) {
            mIob = iob;
            // Checked with an explicit throw, so it fails even when assertions are disabled; any
            // other object type is rejected at construction.
            if (iob.mObjectType != IncludeObject.ObjectType.PAGE_SEGMENT) throw new AssertionError();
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
            return mIob.mObjectAreaRotationX != null ? mIob.mObjectAreaRotationX : AFPRotation.ROTATION_0;
        }

        @Override
        public AFPRotation getRotationY() {
            return mIob.mObjectAreaRotationY;
        }

        @Override
        public AFPPresentationSpace getPresentationSpace() {
            // Empty presentation space; the page segment's extent is not known here.
            final AFPPresentationSpace afpPresentationSpace = new AFPPresentationSpace();
            return afpPresentationSpace;
        }
    }

    /**
     * Describes a placed object by a rectangle already in points.
     */
    public static class InnerHolderBounds implements InnerHolder {

        private final String mName;
        private final Rectangle2D mBounds;

        /**
         * @param name Holder name.
         * @param bounds Holder bounds. Assuming 1 point = 1 pixel.
         */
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
            // The int cast truncates toward zero, so an x of 10.7 becomes an offset of 10.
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
            AFPPresentationSpace presentationSpace = new AFPPresentationSpace();
            presentationSpace.mUnitBaseX = UnitBase.TEN_INCHES;
            presentationSpace.mUnitBaseY = UnitBase.TEN_INCHES;
            // 720 units per ten inches is 72 units per inch, which at 72 DPI makes one unit one
            // point; the extents are truncated to whole points like the offsets.
            presentationSpace.mUnitsPerUnitBaseX = 10 * DPI;
            presentationSpace.mUnitsPerUnitBaseY = 10 * DPI;
            presentationSpace.mExtentX = (int) mBounds.getWidth();
            presentationSpace.mExtentY = (int) mBounds.getHeight();
            return presentationSpace;
        }
    }

    /**
     * Contract for placed objects: getRotationX must not return null, getRotationY may; offsets
     * are in the units the outer holder's inner scale converts to points.
     */
    public interface InnerHolder {
        String getName();
        int getOffsetX();
        int getOffsetY();
        AFPRotation getRotationX();
        AFPRotation getRotationY();
        AFPPresentationSpace getPresentationSpace();
    }

    /**
     * Contract for containers: width and height are in points, and the inner scale factors convert
     * inner offsets to points.
     */
    public interface OuterHolder {
        String getName();
        double getWidthPts() throws AFPException;
        double getHeightPts() throws AFPException;
        double getInnerScaleX() throws AFPException;
        double getInnerScaleY() throws AFPException;
    }

    /**
     * Describes a container sized by a page descriptor; the name is used only in messages.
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

        @Override
        public double getWidthPts() throws AFPException {
            // Width is the size of one unit times the unit count, so 8500 units at 0.05 pt per
            // unit gives 425 pt.
            double pt = AFPUnitUtil.unitSizePixels(mPageDescriptor.mUnitBaseX, mPageDescriptor.mUnitsPerUnitBaseX, DPI);
            return pt * mPageDescriptor.mSizeX;
        }

        @Override
        public double getHeightPts() throws AFPException {
            double pt = AFPUnitUtil.unitSizePixels(mPageDescriptor.mUnitBaseY, mPageDescriptor.mUnitsPerUnitBaseY, DPI);
            return pt * mPageDescriptor.mSizeY;
        }

        @Override
        public double getInnerScaleX() throws AFPException {
            // Uses the same unit size as the width, so inner offsets and the outer size share one
            // scale.
            return AFPUnitUtil.unitSizePixels(mPageDescriptor.mUnitBaseX, mPageDescriptor.mUnitsPerUnitBaseX, DPI);
        }

        @Override
        public double getInnerScaleY() throws AFPException {
            return AFPUnitUtil.unitSizePixels(mPageDescriptor.mUnitBaseY, mPageDescriptor.mUnitsPerUnitBaseY, DPI);
        }
    }

    /**
     * Describes the medium from a summary page whose logical page size is taken as points
     * directly.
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
            return mSummaryPage.mLogicalPageSize.mWidth;
        }

        @Override
        public double getHeightPts() {
            return mSummaryPage.mLogicalPageSize.mHeight;
        }

        @Override
        public double getInnerScaleX() {
            // A scale of 1 means inner offsets must already be in points when placed on the
            // medium.
            return 1;
        }

        @Override
        public double getInnerScaleY() {
            return 1;
        }
    }
}
