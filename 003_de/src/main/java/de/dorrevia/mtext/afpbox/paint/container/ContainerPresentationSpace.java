package de.dorrevia.mtext.afpbox.paint.container;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.layout.AFPBoxTransformHandler;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.layout.AbstractAFPPresentationSpace;
import de.dorrevia.mtext.afpbox.paint.AFPPresentationSpaceUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.ContainerDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.MapContainerData;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.triplets.parsed.ImageResolutionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Presentation space for an object container. Content coordinates span 0..mWindowWidth by
 * 0..mWindowHeight and are mapped into the object area according to the mapping option.
 */
public final class ContainerPresentationSpace extends AbstractAFPPresentationSpace {
    /** Hardcoded dimensions. */
    public double mWindowWidth = 300d;

    /** Hardcoded dimensions. */
    public double mWindowHeight = 300d;

    public ContainerDataDescriptor mContainerDataDescriptor;
    public ObjectAreaDescriptor mObjectAreaDescriptor;
    public ObjectAreaPosition mObjectAreaPosition;
    public MapContainerData mMapContainerData;

    @Override
    public Point2D getUnitsPerInch() throws AFPException {
        // This always throws, even though the signature declares AFPException. Callers must not
        // ask this space for units per inch.
        throw new IllegalStateException("getUnitsPerInch is not supported for ContainerPresentationSpace().");
    }

    @Override
    public void applyTransform(AFPBoxTransformHandler transformHandler, double dpi)
        throws IOException {
        AFPPresentationSpace objectAreaPresentationSpace
            = AFPPresentationSpaceUtil.getObjectAreaPresentationSpace(mObjectAreaDescriptor, mObjectAreaPosition);

        // The object area transform is applied first. The object mapping is then concatenated onto
        // it, so the mapping works in object area units and offsets are relative to the object
        // area.
        objectAreaPresentationSpace.applyTransform(transformHandler, dpi);

        transformHandler.concatenateTransform(getObjectMapping());
    }

    @Override
    public Rectangle2D getClipRect() throws AFPException {
        // The clip starts as the whole content window, so SCALE_TO_FIT and SCALE_TO_FILL clip only
        // to the window.
        Rectangle2D clipRect
            = new Rectangle2D.Double(0, 0, mWindowWidth, mWindowHeight);

        MappingOptionTriplet.MapValue mapValue = getMapValue();

        // Clip shape of container with the object area definition rectangle if
        // POSITION_AND_TRIM, CENTER_AND_TRIM or MIGRATION_MAPPING_POINT_TO_PEL.
        // If mapValue is SCALE_TO_FILL or SCALE_TO_FIT no clipping is required
        // since SCALE_TO_FIT scales the x extent and y extent to the maximum
        // possible.
        if ((mapValue == MappingOptionTriplet.MapValue.POSITION_AND_TRIM)
            || (mapValue == MappingOptionTriplet.MapValue.CENTER_AND_TRIM)
            || (mapValue == MappingOptionTriplet.MapValue.MIGRATION_MAPPING_POINT_TO_PEL)) {
            Rectangle2D objectAreaClipRect = getObjectAreaClipRectInIPS();

            // The result is written back into clipRect. If the object lies entirely outside the
            // object area, the result has negative width or height and clips everything.
            Rectangle2D.intersect(clipRect, objectAreaClipRect, clipRect);
        }

        return clipRect;
    }

    /**
     * Determine clip rect to restrict mapped object to object area rect.
     *
     * @return
     *     Clip rect of object area in IPS.
     * @throws AFPAssortedException
     *     If object mapping cannot be inverted.
     * @throws AFPException
     *     In case of parsing errors.
     */
    private Rectangle2D getObjectAreaClipRectInIPS() throws AFPException, AFPAssortedException {
        try {
            // The inverse takes the object area rectangle back into content coordinates. It fails
            // when a scale factor is zero, for example when the identity scale comes out as zero.
            AffineTransform transformFromObjectArea = getObjectMapping().createInverse();

            ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;
            Rectangle2D objectAreaClipRect = new Rectangle2D.Double(0, 0,
                objectAreaSizeTriplet.mExtentX,
                objectAreaSizeTriplet.mExtentY);

            // The mapping only scales and translates, so the bounds equal the transformed
            // rectangle exactly.
            return transformFromObjectArea.createTransformedShape(objectAreaClipRect).getBounds2D();
        } catch (NoninvertibleTransformException exception) {
            throw new AFPAssortedException("Non-invertible transform in IOCA object.", exception);
        }
    }

    /**
     * Determine mapping of IOCA content objects to IPS.
     *
     * @return
     *     Affine transform for IOCA content.
     * @throws AFPException
     *     In case of parsing errors.
     */
    private AffineTransform getObjectMapping() throws AFPException {
        MappingOptionTriplet.MapValue mapValue = getMapValue();

        switch (mapValue) {
            case POSITION:
            case POSITION_AND_TRIM:
                /* MIGRATION mapping is handled like POSITION, i.e. unit quantity is left as is. */
            case MIGRATION_MAPPING_POINT_TO_PEL: {
                return getObjectMappingPosition();
            }
            case CENTER_AND_TRIM: {
                return getObjectMappingCenter();
            }
            case SCALE_TO_FIT: {
                return getObjectMappingScaleToFit();
            }
            case SCALE_TO_FILL: {
                return getObjectMappingScaleToFill();
            }
            // This is reached for any map value not listed above, such as one parsed but not
            // handled here.
            default: throw new AFPAssortedException(String.format("Unknown map value: %s", mapValue));
        }
    }

    /**
     * POSITION: Place the object at a fixed position with the resolution at which it has been encoded.
     *
     * @return Affine transform for IOCA content.
     * @throws AFPException
     *     In case of parsing errors.
     */
    private AffineTransform getObjectMappingPosition() throws AFPException {
        double scaleX = getIdentityScaleX();
        double scaleY = getIdentityScaleY();
        // The translation comes straight from the object offset, in object area units.
        double positionX = mObjectAreaPosition.mObjectOffsetX;
        double positionY = mObjectAreaPosition.mObjectOffsetY;

        return new AffineTransform(scaleX, 0, 0, scaleY, positionX, positionY);
    }

    /**
     * CENTER_AND_TRIM: Center the object at a fixed position with the resolution at which it has been encoded.
     *
     * @return
     *     Affine transform for IOCA content.
     * @throws AFPException
     *     In case of parsing errors.
     */
    private AffineTransform getObjectMappingCenter() throws AFPException {
        double scaleX = getIdentityScaleX();
        double scaleY = getIdentityScaleY();
        // This is the size of the content window in object area units. With scaleX 0.5 and a width
        // of 300, objectWidth is 150, and an extent of 400 gives positionX (400 - 150) / 2 = 125.
        // The position is negative when the object is larger than the area; getClipRect then trims
        // it.
        double objectWidth = scaleX * mWindowWidth;
        double objectHeight = scaleY * mWindowHeight;

        ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;

        double positionX = (objectAreaSizeTriplet.mExtentX - objectWidth) / 2;
        double positionY = (objectAreaSizeTriplet.mExtentY - objectHeight) / 2;

        return new AffineTransform(scaleX, 0, 0, scaleY, positionX, positionY);
    }

    /**
     * @return Object mapping without any scaling i.e. 1 unit in object coordinates = 1 pixel on screen with dpi
     *     as specified by image resolution triplet (X-axis).
     * @throws AFPException In case of parsing errors.
     */
    private double getIdentityScaleX() throws AFPException {
        MeasurementUnitsTriplet measurementUnitsTriplet = mObjectAreaDescriptor.mMeasurementUnitsTriplet;
        /* Determine scale factor of an identical mapping. */
        ImageResolutionTriplet imageResolutionTriplet = mContainerDataDescriptor.mImageResolutionTriplet;

        // If the image unit is 1/300 inch and the object area unit is 1/1440 inch, the scale is
        // 1440 / 300 = 4.8 object area units per pixel.
        double unitBaseInches
            = AFPUnitUtil.unitSizeInches(imageResolutionTriplet.mUnitBaseX, imageResolutionTriplet.mResolutionX);
        double objectMapperUnitBaseInches
            = AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseX, measurementUnitsTriplet.mUnitsPerUnitBaseX);
        /* Inches per identical pixel / inches per unit = units per pixel. */
        return unitBaseInches / objectMapperUnitBaseInches;
    }

    /**
     * @return Object mapping without any scaling i.e. 1 unit in object coordinates = 1 pixel on screen with dpi
     *     as specified by image resolution triplet (Y-axis).
     * @throws AFPException In case of parsing errors.
     */
    private double getIdentityScaleY() throws AFPException {
        MeasurementUnitsTriplet measurementUnitsTriplet = mObjectAreaDescriptor.mMeasurementUnitsTriplet;
        /* Determine scale factor of an identical mapping. */
        ImageResolutionTriplet imageResolutionTriplet = mContainerDataDescriptor.mImageResolutionTriplet;

        // This is the same ratio as getIdentityScaleX, using the Y unit bases and resolutions.
        double unitBaseInches
            = AFPUnitUtil.unitSizeInches(imageResolutionTriplet.mUnitBaseY, imageResolutionTriplet.mResolutionY);
        double objectMapperUnitBaseInches
            = AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseY, measurementUnitsTriplet.mUnitsPerUnitBaseY);
        /* Inches per identical pixel / inches per unit = units per pixel. */
        return unitBaseInches / objectMapperUnitBaseInches;
    }

    /**
     * SCALE_TO_FILL (partially supported):
     * Scale the object at a fixed position so it covers the whole object area. It may be necessary to crop the object.
     * 'crop' is not supported.
     *
     * @return Affine transform for IOCA content.
     * @throws AFPException In case of parsing errors.
     */
    private AffineTransform getObjectMappingScaleToFill() throws AFPException {
        ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;
        // Each axis is scaled on its own, so the window always fills the object area exactly and
        // the aspect ratio is not kept. There is no translation.
        double scaleX = objectAreaSizeTriplet.mExtentX / mWindowWidth;
        double scaleY = objectAreaSizeTriplet.mExtentY / mWindowHeight;

        return new AffineTransform(scaleX, 0, 0, scaleY, 0, 0);
    }

    /**
     * SCALE_TO_FIT:
     * Scale the object at a fixed position so it fits into the object area.
     *
     * @return Affine transform for IOCA content.
     * @throws AFPException In case of parsing errors.
     */
    private AffineTransform getObjectMappingScaleToFit() throws AFPException {
        ObjectAreaSizeTriplet objectAreaSizeTriplet = mObjectAreaDescriptor.mObjectAreaSizeTriplet;
        MeasurementUnitsTriplet measurementUnitsTriplet = mObjectAreaDescriptor.mMeasurementUnitsTriplet;

        /* Length of unit in y direction / length of unit in x direction. */
        double yOverXUnits
            = AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseY, measurementUnitsTriplet.mUnitsPerUnitBaseY)
            / AFPUnitUtil.unitSizeInches(measurementUnitsTriplet.mUnitBaseX, measurementUnitsTriplet.mUnitsPerUnitBaseX);

        /* Calculate transform that defines the required scaling to fit. First scale to fill, then adjust to get
         * the maximum possible size of the content, as defined by the SCALE_TO_FIT mapping.
         */
        double scaleX = objectAreaSizeTriplet.mExtentX / mWindowWidth;
        double scaleY = objectAreaSizeTriplet.mExtentY / mWindowHeight;

        // The smaller physical scale wins, so the whole window fits on both axes. Example with
        // equal units: extents 600x300 and a 300x300 window give scaleX 2 and scaleY 1, so scale
        // is 1. The object is 300x300, originX is 150 and originY is 0.
        double scale = Math.min(scaleX, scaleY * yOverXUnits);
        scaleX = scale;
        // scaleY is converted back into Y units so that both axes get the same physical scale.
        scaleY = scale / yOverXUnits;

        double objectWidth = scaleX * mWindowWidth;
        double objectHeight = scaleY * mWindowHeight;

        /* Center the resulting object. */
        double originX = (objectAreaSizeTriplet.mExtentX - objectWidth) / 2;
        double originY = (objectAreaSizeTriplet.mExtentY - objectHeight) / 2;

        return new AffineTransform(scaleX, 0, 0, scaleY, originX, originY);
    }

    private MappingOptionTriplet.MapValue getMapValue() {
        // Without Map Container Data the mapping defaults to SCALE_TO_FIT, which needs no clipping
        // beyond the window.
        if (mMapContainerData == null) {
            return MappingOptionTriplet.MapValue.SCALE_TO_FIT;
        } else {
            return mMapContainerData.mMappingOptionTriplet.mMapValue;
        }
    }
}
