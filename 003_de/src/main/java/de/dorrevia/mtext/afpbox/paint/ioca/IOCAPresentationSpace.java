/*
 * Places an IOCA image inside its object area and clips it, using the image data descriptor,
 * object area descriptor and position, and an optional Map Image Object held in public fields that
 * are read on each call. applyTransform first applies the object area's own transform and then
 * concatenates the object mapping from image pels to object area units. getClipRect returns the
 * image window in pel space, cut down to the object area for the trimming map values. Without a
 * Map Image Object the mapping is scale-to-fit, and getUnitsPerInch is unsupported.
 */
package de.dorrevia.mtext.afpbox.paint.ioca;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor;
import de.dorrevia.mtext.afpbox.layout.AFPBoxTransformHandler;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.layout.AbstractAFPPresentationSpace;
import de.dorrevia.mtext.afpbox.paint.AFPPresentationSpaceUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.MapImageObject;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet.MapValue;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Presentation space of Image Data.
 */
public final class IOCAPresentationSpace extends AbstractAFPPresentationSpace {

    /**
     * These fields must be set before any transform or clip method runs; only mMapImageObject may
     * be left null.
     */
    public ImageDataDescriptor mImageDataDescriptor;
    public ObjectAreaDescriptor mObjectAreaDescriptor;
    public ObjectAreaPosition mObjectAreaPosition;
    public MapImageObject mMapImageObject;

    @Override
    public Point2D getUnitsPerInch() throws AFPException {
        // Unchecked, so callers that only declare AFPException are not warned by the compiler.
        throw new IllegalStateException("getUnitsPerInch is not supported for IOCAPresentationSpace().");
    }


    @Override
    public void applyTransform(AFPBoxTransformHandler transformHandler, double dpi) throws IOException {
        // The object area defines the transformation from IPS to OCS.
        AFPPresentationSpace child = AFPPresentationSpaceUtil.getObjectAreaPresentationSpace(mObjectAreaDescriptor, mObjectAreaPosition);
        // The object area transform goes first, and the image-to-area mapping is concatenated onto
        // it afterwards.
        child.applyTransform(transformHandler, dpi);

        // In addition, apply the Object Mapping, which is defined by Map Image Object / Descriptor
        // and describes the transform from the IOCA area to the object area.
        transformHandler.concatenateTransform(getObjectMapping());
    }

    @Override
    public Rectangle2D getClipRect() throws AFPException {
        // The full image window in pels, with its origin at 0,0; for non-trimming map values it is
        // returned unchanged.
        int windowWidth = mImageDataDescriptor.mSizeX;
        int windowHeight = mImageDataDescriptor.mSizeY;
        Rectangle2D clipRect = new Rectangle(0, 0, windowWidth, windowHeight);

        MapValue mapValue = getMapValue();
        // POSITION, SCALE_TO_FIT and SCALE_TO_FILL leave the window untrimmed; only these three
        // values clip it to the object area.
        if (mapValue == MapValue.POSITION_AND_TRIM
                || mapValue == MapValue.CENTER_AND_TRIM
                || mapValue == MapValue.MIGRATION_MAPPING_POINT_TO_PEL) {

            // In these cases, we trim the picture to the object area size.
            // Instead of transforming the clip rect by the object mapping transform,
            // we shall transform the object area clip rect by the inversed object mapping transform.

            Rectangle2D objectAreaClipRect = getObjectAreaClipRectInIPS();
            // The result is written back into clipRect, an integer Rectangle, so it is stored in
            // integer coordinates.
            Rectangle2D.intersect(clipRect, objectAreaClipRect, clipRect);
        }

        return clipRect;
    }

    private Rectangle2D getObjectAreaClipRectInIPS() throws AFPException, AFPAssortedException {
        try {
            // Inverts the mapping so the object area box lands in pel space. With scale 0.5 and
            // offset 10, area x from 0 to 100 maps to (0 - 10) / 0.5 = -20 through (100 - 10) /
            // 0.5 = 180.
            AffineTransform transformFromObjectArea = getObjectMapping().createInverse();
            ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;
            Rectangle2D objectAreaClipRect = new Rectangle2D.Double(0, 0, objectAreaSizeTriplet.mExtentX, objectAreaSizeTriplet.mExtentY);
            // The mappings only scale and translate, so the bounds of the transformed shape are
            // exactly the transformed box.
            return transformFromObjectArea.createTransformedShape(objectAreaClipRect).getBounds2D();
        } catch (NoninvertibleTransformException e) {
            // This happens when a scale factor is zero, for example from a zero object area extent
            // under scale-to-fill.
            throw new AFPAssortedException("Non-invertible transform in IOCA object.", e);
        }
    }

    private AffineTransform getObjectMapping() throws AFPException {

        MapValue mapValue = getMapValue();
        // MIGRATION_MAPPING_POINT_TO_PEL and POSITION_AND_TRIM share the plain position mapping;
        // trimming is applied separately in getClipRect.
        switch (mapValue) {
            case POSITION:
            case POSITION_AND_TRIM:
            case MIGRATION_MAPPING_POINT_TO_PEL:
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
     * Keeps the image's physical size and moves it by the object offset. For example, if
     * unitSizeInches gives 1/300 for image pels and 1/1440 for area units, the scale is 4.8.
     */
    private AffineTransform getObjectMappingPosition() throws AFPException {
        double scaleX = getIdentityScaleX();
        double scaleY = getIdentityScaleY();
        double positionX = mObjectAreaPosition.mObjectOffsetX;
        double positionY = mObjectAreaPosition.mObjectOffsetY;
        return new AffineTransform(scaleX, 0, 0, scaleY, positionX, positionY);
    }

    /**
     * Same scale as position, but the offset centers the image. A 100-pel window at scale 4.8 is
     * 480 units wide, so in a 1000-unit area it starts at 260. A larger image gets a negative
     * offset and is trimmed by getClipRect.
     */
    private AffineTransform getObjectMappingCenter() throws AFPException {
        double windowWidth = mImageDataDescriptor.mSizeX;
        double windowHeight = mImageDataDescriptor.mSizeY;
        double scaleX = getIdentityScaleX();
        double scaleY = getIdentityScaleY();
        double objectWidth = scaleX * windowWidth;
        double objectHeight = scaleY * windowHeight;

        ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;

        double positionX = (objectAreaSizeTriplet.mExtentX - objectWidth) / 2;
        double positionY = (objectAreaSizeTriplet.mExtentY - objectHeight) / 2;

        return new AffineTransform(scaleX, 0, 0, scaleY, positionX, positionY);
    }

    /**
     * Size of one image pel divided by the size of one object area unit along X, both from
     * AFPUnitUtil.unitSizeInches.
     */
    private double getIdentityScaleX() throws AFPException {
        MeasurementUnitsTriplet measurementUnitsTriplet = mObjectAreaDescriptor.mMeasurementUnitsTriplet;
        double scaleX = AFPUnitUtil.unitSizeInches(mImageDataDescriptor.mUnitBase, mImageDataDescriptor.mResolutionX)
                / AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseX, measurementUnitsTriplet.mUnitsPerUnitBaseX);
        return scaleX;
    }

    private double getIdentityScaleY() throws AFPException {
        MeasurementUnitsTriplet measurementUnitsTriplet = mObjectAreaDescriptor.mMeasurementUnitsTriplet;
        double scaleY = AFPUnitUtil.unitSizeInches(mImageDataDescriptor.mUnitBase, mImageDataDescriptor.mResolutionY)
                / AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseY, measurementUnitsTriplet.mUnitsPerUnitBaseY);
        return scaleY;
    }

    /**
     * A 200 by 100 pel window in a 1000 by 1000 area gives scaleX 5 and scaleY 10.
     */
    private AffineTransform getObjectMappingScaleToFill() throws AFPException {
        // Get window size, in pixels:
        double windowWidth = mImageDataDescriptor.mSizeX;
        double windowHeight = mImageDataDescriptor.mSizeY;

        // Get size of the object:
        ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;

        // Scale both directions independently to fill the object area; the aspect ratio is not kept.
        double scaleX = objectAreaSizeTriplet.mExtentX / windowWidth;
        double scaleY = objectAreaSizeTriplet.mExtentY / windowHeight;

        return new AffineTransform(scaleX, 0, 0, scaleY, 0, 0);
    }

    private AffineTransform getObjectMappingScaleToFit() throws AFPException {
        // Get window size, in pixels:
        double windowWidth = mImageDataDescriptor.mSizeX;
        double windowHeight = mImageDataDescriptor.mSizeY;

        // Get size of the object:
        ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;
        MeasurementUnitsTriplet measurementUnitsTriplet = mObjectAreaDescriptor.mMeasurementUnitsTriplet;

        // Ratio of the object area's Y unit size to its X unit size.
        double pelAspectRatio = AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseY, measurementUnitsTriplet.mUnitsPerUnitBaseY)
                / AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseX, measurementUnitsTriplet.mUnitsPerUnitBaseX);

        // We just choose the pel size to fit on the object. Thus, one of the sides might be smaller than the object allows.
        double scaleX = objectAreaSizeTriplet.mExtentX / windowWidth;
        double scaleY = objectAreaSizeTriplet.mExtentY / windowHeight;

        // Takes the limiting axis after converting scaleY into X units. For 200 by 100 pels in
        // 1000 by 1000 with a ratio of 1, scaleX is 5 and scaleY is 10, so the scale is 5.
        double scale = Math.min(scaleX, scaleY * pelAspectRatio);
        scaleX = scale;
        // Dividing by the ratio keeps the physical aspect when area units differ by axis; with a
        // ratio of 1 both scales equal the chosen one.
        scaleY = scale / pelAspectRatio;

        double objectWidth = scaleX * windowWidth;
        double objectHeight = scaleY * windowHeight;

        // Center the image on object area:
        double positionX = (objectAreaSizeTriplet.mExtentX - objectWidth) / 2;
        // In the example above the height is 500, so positionY is (1000 - 500) / 2 = 250 and
        // positionX is 0.
        double positionY = (objectAreaSizeTriplet.mExtentY - objectHeight) / 2;

        return new AffineTransform(scaleX, 0, 0, scaleY, positionX, positionY);
    }


    private MapValue getMapValue() {
        if (mMapImageObject == null) {
            // Default mapping when no Map Image Object is given
            return MapValue.SCALE_TO_FIT;
        } else {
            // When a Map Image Object is present, its mapping option triplet is dereferenced
            // without a check.
            return mMapImageObject.mMappingOptionTriplet.mMapValue;
        }
    }

}
