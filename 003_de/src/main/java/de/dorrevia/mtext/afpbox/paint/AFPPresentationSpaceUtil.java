package de.dorrevia.mtext.afpbox.paint;

import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;

public final class AFPPresentationSpaceUtil {

	private AFPPresentationSpaceUtil() {
		// nothing here
	}

	/**
	 * Builds the presentation space of an object area: the Object Area Position gives the origin
	 * (in the parent's units) and the rotation of the area, the Object Area Descriptor its units
	 * and extent. The object offset within the area is not part of it; the object's own mapping
	 * applies that.
	 */
	public static AFPPresentationSpace getObjectAreaPresentationSpace(ObjectAreaDescriptor objectAreaDescriptor, ObjectAreaPosition objectAreaPosition) {
		AFPPresentationSpace presentationSpace = new AFPPresentationSpace();

		presentationSpace.mOffsetX = objectAreaPosition.mObjectAreaOffsetX;
		presentationSpace.mOffsetY = objectAreaPosition.mObjectAreaOffsetY;
		presentationSpace.mRotationX = objectAreaPosition.mObjectAreaRotationX;
		presentationSpace.mRotationY = objectAreaPosition.mObjectAreaRotationY;

		MeasurementUnitsTriplet measurementUnitsTriplet = objectAreaDescriptor.mMeasurementUnitsTriplet;
		presentationSpace.mUnitBaseX = measurementUnitsTriplet.mUnitBaseX;
		presentationSpace.mUnitBaseY = measurementUnitsTriplet.mUnitBaseY;
		presentationSpace.mUnitsPerUnitBaseX = measurementUnitsTriplet.mUnitsPerUnitBaseX;
		presentationSpace.mUnitsPerUnitBaseY = measurementUnitsTriplet.mUnitsPerUnitBaseY;

		ObjectAreaSizeTriplet objectAreaSizeTriplet = objectAreaDescriptor.mObjectAreaSizeTriplet;
		presentationSpace.mExtentX = objectAreaSizeTriplet.mExtentX;
		presentationSpace.mExtentY = objectAreaSizeTriplet.mExtentY;

		return presentationSpace;
	}
}
