/*
 * Maps a GOCA graphics window onto its Object Area and reports the window's clip rectangle and
 * units per inch. Every field except mMapGraphicsObject must be set before any method runs.
 * applyTransform first places the Object Area, then appends the window-to-area transform. That
 * transform moves the window's lower-left corner to the origin, then scales, flips the y axis and
 * positions according to the mapping option. getClipRect starts from the window rectangle and, for
 * the two trim options, narrows it to the Object Area mapped back into window units by the inverse
 * of that same transform.
 */
package de.dorrevia.mtext.afpbox.paint.goca;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor;
import de.dorrevia.mtext.afpbox.layout.AFPBoxTransformHandler;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.layout.AbstractAFPPresentationSpace;
import de.dorrevia.mtext.afpbox.paint.AFPPresentationSpaceUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.MapGraphicsObject;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * {@link de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace} of a GOCA Graphics Object.
 * The Graphics Object Environment Group defines the Presentation Space for the contents of the
 * GOCA Graphics Object.
 */
final class GOCAPresentationSpace extends AbstractAFPPresentationSpace {

    public GraphicsDataDescriptor.GDDWindowSpecification mWindowSpecification;
    public ObjectAreaDescriptor mObjectAreaDescriptor;
    public ObjectAreaPosition mObjectAreaPosition;
    /**
     * May be null; getMapValue then falls back to SCALE_TO_FIT.
     */
    public MapGraphicsObject mMapGraphicsObject;

    @Override
    public void applyTransform(AFPBoxTransformHandler transformHandler, double dpi) throws IOException {
        // The Object Area's own placement goes onto the handler first and the window transform is
        // concatenated after it, so graphics coordinates end up relative to the Object Area.
        AFPPresentationSpace objectAreaPresentationSpace = AFPPresentationSpaceUtil.getObjectAreaPresentationSpace(mObjectAreaDescriptor, mObjectAreaPosition);
        objectAreaPresentationSpace.applyTransform(transformHandler, dpi);
        transformHandler.concatenateTransform(getTransformToObjectArea());
    }

    @Override
    public Point2D getUnitsPerInch() throws AFPException {
        // Computed per axis because the window specification carries separate X and Y units per
        // unit base.
        double userUnitsPerInchX = AFPUnitUtil.unitsPerInch(mWindowSpecification.mUnitBase, mWindowSpecification.mUnitsPerUnitBaseX);
        double userUnitsPerInchY = AFPUnitUtil.unitsPerInch(mWindowSpecification.mUnitBase, mWindowSpecification.mUnitsPerUnitBaseY);
        return new Point2D.Double(userUnitsPerInchX, userUnitsPerInchY);
    }

    @Override
    public Rectangle2D getClipRect() throws AFPException {
        int windowLeft = mWindowSpecification.mWindowLeft;
        int windowBottom = mWindowSpecification.mWindowBottom;
        int windowWidth = mWindowSpecification.mWindowRight - windowLeft;
        int windowHeight = mWindowSpecification.mWindowTop - windowBottom;
        // Window rectangle in window units with y at the bottom edge, since the window's y grows
        // upward; e.g. left 100, right 500, bottom 0, top 300 gives (100, 0, 400, 300).
        Rectangle2D clipRect = new Rectangle(windowLeft, windowBottom, windowWidth, windowHeight);
        // Only the trim options cut the window at the Object Area edges; POSITION, SCALE_TO_FIT
        // and SCALE_TO_FILL keep the full window rectangle.
        if(getMapValue() == MappingOptionTriplet.MapValue.POSITION_AND_TRIM || getMapValue() == MappingOptionTriplet.MapValue.CENTER_AND_TRIM) {
            Rectangle2D objectAreaClipRect = getObjectAreaClipRectInGPS();
            // The intersection is written back into clipRect, which is then returned.
            Rectangle2D.intersect(clipRect, objectAreaClipRect, clipRect);
        }
        return clipRect;
    }

    private Rectangle2D getObjectAreaClipRectInGPS() throws AFPException, AFPAssortedException {
        try {
            // The inverse takes the Object Area rectangle, measured from the area origin in area
            // units, back into window units; its bounding box becomes the trim rectangle.
            AffineTransform transformFromObjectArea = getTransformToObjectArea().createInverse();
            ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;
            Rectangle2D objectAreaClipRect = new Rectangle2D.Double(0, 0, objectAreaSizeTriplet.mExtentX, objectAreaSizeTriplet.mExtentY);
            return transformFromObjectArea.createTransformedShape(objectAreaClipRect).getBounds2D();
        } catch (NoninvertibleTransformException e) {
            // Raised when a scale is zero, e.g. SCALE_TO_FILL with an Object Area extent of 0 on
            // one axis.
            throw new AFPAssortedException("Non-invertible transform in GOCA object.", e);
        }
    }

    private AffineTransform getTransformToObjectArea() throws AFPException {
        AffineTransform removeGPSOffsetTranslation = getRemoveGPSOffsetTranslation();
        AffineTransform objectMapping = getObjectMapping();
        AffineTransform result = removeGPSOffsetTranslation;
        // preConcatenate makes the result apply the translation first and the object mapping
        // second, so every mapping method can assume the window's lower-left corner sits at (0,
        // 0).
        result.preConcatenate(objectMapping);
        return result;
    }

    // Moves the lower left corner of the graphics window to the origin
    private AffineTransform getRemoveGPSOffsetTranslation() throws AFPException {
        return AffineTransform.getTranslateInstance(-mWindowSpecification.mWindowLeft, -mWindowSpecification.mWindowBottom);
    }

    // A transform for mapping the GOCA Presentation Space into the Object Area
    private AffineTransform getObjectMapping() throws AFPException {
        MappingOptionTriplet.MapValue mapValue = getMapValue();
        switch(mapValue) {
            // Both position options share this transform; they differ only in the clipping done by
            // getClipRect.
            case POSITION:
            case POSITION_AND_TRIM:
                return getObjectMappingPosition();
            case SCALE_TO_FIT:
                return getObjectMappingScaleToFit();
            case CENTER_AND_TRIM:
                return getObjectMappingCenter();
            case SCALE_TO_FILL:
                return getObjectMappingScaleToFill();
            default:
                throw new AFPAssortedException(String.format("Unknown map value: %s", mapValue));
        }
    }

    /**
     * Keeps the window's physical unit size and puts the window's top edge at the Object Area
     * Position's offset. The y flip plus objectHeight sends window y = 0 to offsetY +
     * objectHeight. E.g. window height 300, scaleY 0.5 and offset (10, 20) give translation (10,
     * 170).
     */
    private AffineTransform getObjectMappingPosition() throws AFPException {
        double windowHeight = mWindowSpecification.mWindowTop - mWindowSpecification.mWindowBottom;
        double scaleX = getIdentityScaleX();
        double scaleY = getIdentityScaleY();
        double objectHeight = scaleY * windowHeight;
        double positionX = mObjectAreaPosition.mObjectOffsetX;
        double positionY = mObjectAreaPosition.mObjectOffsetY + objectHeight;
        return new AffineTransform(scaleX, 0, 0, -scaleY, positionX, positionY);
    }

    /**
     * Keeps the unit size and centers the window in the Object Area. E.g. extentX 1000, window
     * width 400, scaleX 2 gives positionX 100. With extentY 600, window height 200 and scaleY 2,
     * positionY is 500, so the window spans y 100 to 500.
     */
    private AffineTransform getObjectMappingCenter() throws AFPException {
        double windowWidth = mWindowSpecification.mWindowRight - mWindowSpecification.mWindowLeft;
        double windowHeight = mWindowSpecification.mWindowTop - mWindowSpecification.mWindowBottom;
        double scaleX = getIdentityScaleX();
        double scaleY = getIdentityScaleY();
        double objectWidth = scaleX * windowWidth;
        double objectHeight = scaleY * windowHeight;
        ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;
        double positionX = (objectAreaSizeTriplet.mExtentX - objectWidth) / 2;
        double positionY = (objectAreaSizeTriplet.mExtentY + objectHeight) / 2;
        return new AffineTransform(scaleX, 0, 0, -scaleY, positionX, positionY);
    }

    /**
     * Ratio of the window's unit size to the Object Area's unit size on X; window units of 1/1440
     * inch over area units of 1/240 inch give 1/6.
     */
    private double getIdentityScaleX() throws AFPException {
        MeasurementUnitsTriplet measurementUnitsTriplet = mObjectAreaDescriptor.mMeasurementUnitsTriplet;
        double scaleX = AFPUnitUtil.unitSizeInches(mWindowSpecification.mUnitBase, mWindowSpecification.mUnitsPerUnitBaseX)
            / AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseX, measurementUnitsTriplet.mUnitsPerUnitBaseX);
        return scaleX;
    }

    private double getIdentityScaleY() throws AFPException {
        MeasurementUnitsTriplet measurementUnitsTriplet = mObjectAreaDescriptor.mMeasurementUnitsTriplet;
        double scaleY = AFPUnitUtil.unitSizeInches(mWindowSpecification.mUnitBase, mWindowSpecification.mUnitsPerUnitBaseY)
            / AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseY, measurementUnitsTriplet.mUnitsPerUnitBaseY);
        return scaleY;
    }

    /**
     * Stretches each axis independently so the window covers the whole Object Area; the
     * translation puts window y = 0 at the area's bottom edge. E.g. extent 1000x500 with a 200x100
     * window gives scales 5 and 5.
     */
    private AffineTransform getObjectMappingScaleToFill() throws AFPException {
        double windowWidth = mWindowSpecification.mWindowRight - mWindowSpecification.mWindowLeft;
        double windowHeight = mWindowSpecification.mWindowTop - mWindowSpecification.mWindowBottom;
        ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;
        double scaleX = objectAreaSizeTriplet.mExtentX / windowWidth;
        double scaleY = objectAreaSizeTriplet.mExtentY / windowHeight;
        return new AffineTransform(scaleX, 0, 0, -scaleY, 0, objectAreaSizeTriplet.mExtentY);
    }

    private AffineTransform getObjectMappingScaleToFit() throws AFPException {
        double windowWidth = mWindowSpecification.mWindowRight - mWindowSpecification.mWindowLeft;
        double windowHeight = mWindowSpecification.mWindowTop - mWindowSpecification.mWindowBottom;
        ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;
        MeasurementUnitsTriplet measurementUnitsTriplet = mObjectAreaDescriptor.mMeasurementUnitsTriplet;
        // Ratio of the Object Area's Y unit size to its X unit size; it lets the two axes get the
        // same physical scale even when the area units differ per axis.
        double aspect = AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseY, measurementUnitsTriplet.mUnitsPerUnitBaseY) /
           AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseX, measurementUnitsTriplet.mUnitsPerUnitBaseX);
        double scaleX = objectAreaSizeTriplet.mExtentX / windowWidth;
        double scaleY = objectAreaSizeTriplet.mExtentY / windowHeight;
        // The smaller of the two physical scales wins, so the whole window fits. E.g. extent
        // 1000x600, window 200x200, aspect 1: scaleX 5, scaleY 3, scale 3, object 600x600,
        // translation (200, 600).
        double scale = Math.min(scaleX, scaleY * aspect);
        scaleX = scale;
        scaleY = scale / aspect;
        double objectWidth = scaleX * windowWidth;
        double objectHeight = scaleY * windowHeight;
        double positionX = (objectAreaSizeTriplet.mExtentX - objectWidth) / 2;
        double positionY = (objectAreaSizeTriplet.mExtentY + objectHeight) / 2;
        return new AffineTransform(scaleX, 0, 0, -scaleY, positionX, positionY);
    }

    private MappingOptionTriplet.MapValue getMapValue() {
        // Without a Map Graphics Object the mapping defaults to scale-to-fit.
        if(mMapGraphicsObject == null) {
            return MappingOptionTriplet.MapValue.SCALE_TO_FIT;
        }
        return mMapGraphicsObject.mMappingOptionTriplet.mMapValue;
    }

}
