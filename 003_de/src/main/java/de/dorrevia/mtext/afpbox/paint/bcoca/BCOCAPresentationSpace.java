/*
 * Builds the coordinate mapping and clip window used to paint a bar code. The caller sets the four
 * public fields first, and they must be set before any method is called; only mMapBarCodeObject
 * may be null. applyTransform first applies the object area's own transform and then appends a
 * scale and offset from bar code units into object area units. getUnitsPerInch and getClipRect
 * read the Bar Code Data Descriptor alone, so clip sizes are in bar code units.
 */
package de.dorrevia.mtext.afpbox.paint.bcoca;

import de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeDataDescriptor;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.layout.AFPBoxTransformHandler;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.layout.AbstractAFPPresentationSpace;
import de.dorrevia.mtext.afpbox.paint.AFPPresentationSpaceUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.MapBarCodeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Presentation space for BCOCA Bar Code Data.
 * <p>The presentation space yet only supports Position mapping and uses the object area {@link AFPPresentationSpace}
 * to generate transformation and clip rectangle based on Bar Code Data Descriptor.
 * Note that clip rectangle is always infinite except extent is explicitly specified.</p>
 */
final class BCOCAPresentationSpace extends AbstractAFPPresentationSpace {

    /**
     * Used as the clip width or height when the descriptor gives no extent on that axis.
     */
    private static final double INFINITY = 1e6;

    public BarCodeDataDescriptor mBarCodeDataDescriptor;

    public ObjectAreaDescriptor mObjectAreaDescriptor;

    public ObjectAreaPosition mObjectAreaPosition;

    /**
     * May be null; getMapValue then treats the mapping as position mapping.
     */
    public MapBarCodeObject mMapBarCodeObject;

    @Override
    public void applyTransform(AFPBoxTransformHandler transformHandler, double dpi) throws IOException {
        AFPPresentationSpace objectAreaPresentationSpace =
                AFPPresentationSpaceUtil.getObjectAreaPresentationSpace(mObjectAreaDescriptor, mObjectAreaPosition);

        // The object area transform must go first, because the concatenated transform maps bar
        // code coordinates into object area coordinates.
        objectAreaPresentationSpace.applyTransform(transformHandler, dpi);
        transformHandler.concatenateTransform(getTransformToObjectArea());
    }

    @Override
    public Point2D getUnitsPerInch() throws AFPException {
        double userUnitsPerInchX =
                AFPUnitUtil.unitsPerInch(mBarCodeDataDescriptor.mUnitBase, mBarCodeDataDescriptor.mUnitsPerUnitBaseX);

        double userUnitsPerInchY =
                AFPUnitUtil.unitsPerInch(mBarCodeDataDescriptor.mUnitBase, mBarCodeDataDescriptor.mUnitsPerUnitBaseY);

        return new Point2D.Double(userUnitsPerInchX, userUnitsPerInchY);
    }

    @Override
    public Rectangle2D getClipRect() throws AFPException {
        // A null extent falls back to INFINITY, so the clip is bounded only on axes that have an
        // explicit extent.
        double windowWidth = (mBarCodeDataDescriptor.mExtentX != null) ? mBarCodeDataDescriptor.mExtentX : INFINITY;
        double windowHeight = (mBarCodeDataDescriptor.mExtentY != null) ? mBarCodeDataDescriptor.mExtentY : INFINITY;

        return new Rectangle2D.Double(0, 0, windowWidth, windowHeight);
    }

    private AffineTransform getTransformToObjectArea() throws AFPException {
        MappingOptionTriplet.MapValue mapValue = getMapValue();
        // Any mapping other than POSITION ends in IllegalStateException, so only position mapping
        // reaches the transform below.
        if (mapValue != MappingOptionTriplet.MapValue.POSITION) {
            throw new IllegalStateException(
                    String.format("Corrupted code: This shouldn't be possible: invalid map value: %s", mapValue));
        }

        double scaleX = getIdentityScaleX();
        double scaleY = getIdentityScaleY();
        double positionX = mObjectAreaPosition.mObjectOffsetX;
        double positionY = mObjectAreaPosition.mObjectOffsetY;

        // Maps a bar code point to x' = scaleX * x + positionX (and likewise for y). The offsets
        // are applied after scaling, so they are in object area units; for example, with scaleX
        // 0.5 and an offset of 100, bar code x = 40 lands at 120.
        return new AffineTransform(scaleX, 0, 0, scaleY, positionX, positionY);
    }

    private double getIdentityScaleX() throws AFPException {
        MeasurementUnitsTriplet measurementUnitsTriplet = mObjectAreaDescriptor.mMeasurementUnitsTriplet;

        // The ratio of one bar code unit to one object area unit, both in inches. A bar code unit
        // twice as large as the object area unit gives 2.0.
        double scaleX = AFPUnitUtil.unitSizeInches(mBarCodeDataDescriptor.mUnitBase, mBarCodeDataDescriptor.mUnitsPerUnitBaseX) /
                AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseX, measurementUnitsTriplet.mUnitsPerUnitBaseX);
        return scaleX;
    }

    private double getIdentityScaleY() throws AFPException {
        MeasurementUnitsTriplet measurementUnitsTriplet = mObjectAreaDescriptor.mMeasurementUnitsTriplet;

        double scaleY = AFPUnitUtil.unitSizeInches(mBarCodeDataDescriptor.mUnitBase, mBarCodeDataDescriptor.mUnitsPerUnitBaseY) /
                AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseY, measurementUnitsTriplet.mUnitsPerUnitBaseY);
        return scaleY;
    }

    private MappingOptionTriplet.MapValue getMapValue() {
        // Without a Map Bar Code Object, position mapping is the default.
        if (mMapBarCodeObject == null) return MappingOptionTriplet.MapValue.POSITION;
        return mMapBarCodeObject.mMappingOptionTriplet.mMapValue;
    }
}
