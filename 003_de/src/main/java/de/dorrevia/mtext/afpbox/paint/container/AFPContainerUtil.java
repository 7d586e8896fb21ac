package de.dorrevia.mtext.afpbox.paint.container;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.ContainerDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.triplets.parsed.ImageResolutionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;

/**
 * Utility methods related to object containers (MO[D,C]).
 */
public class AFPContainerUtil {
    private AFPContainerUtil() {
    }

    /**
     * Gets page index from (optional) container data descriptor and (optional)
     * triplet in include object.
     *
     * @param containerDataDescriptor Container data descriptor (may be null).
     * @param includeObject Include object (may be null).
     * @return Page index (from 0).
     * @throws AFPException In case of illegal values.
     */
    public static int getPageIndex(final ContainerDataDescriptor containerDataDescriptor,
            final IncludeObject includeObject)
            throws AFPException {

        // Object offset triplet from Include Object or from Container Data Descriptor
        ObjectOffsetTriplet objectOffsetTriplet = (
                (includeObject != null && includeObject.mObjectOffsetTriplet != null)
                ? includeObject.mObjectOffsetTriplet
                : (containerDataDescriptor != null
                ? containerDataDescriptor.mObjectOffsetTriplet
                : null));

        // no triplet given -> first page in container
        if (objectOffsetTriplet == null) {
            // An Include Object triplet takes precedence over the one in the Container Data
            // Descriptor.
            return 0;

            // retrieve page index
        } else {
            // Only counted pages or paginated objects can give a page index; other types throw,
            // naming the referencing resource when the include object carries a name.
            if (objectOffsetTriplet.mObjectType
                    != ObjectOffsetTriplet.ObjectTypeCounted.PAGE_OR_PAGINATED_OBJECT) {
                throw new AFPDataException(String.format(
                    "Invalid Object type counted %s%s.",
                    objectOffsetTriplet.mObjectType,
                    (includeObject != null && includeObject.mObjectName != null
                            ? (" when referencing resource "
                                + FormatUtil.formatString(includeObject.mObjectName))
                            : "")));
            }
            // The count of preceding objects is the zero-based index: 2 preceding pages select
            // index 2, the third page.
            return (int) objectOffsetTriplet.mNumPrecedingObjects;
        }
    }

    /**
     * The image resolution per axis becomes the units per unit base of the measurement units, with
     * the same X and Y unit bases.
     */
    public static MeasurementUnitsTriplet makeMeasurementUnitsTriplet(
            final ImageResolutionTriplet imageResolutionTriplet) {
        return new MeasurementUnitsTriplet(
            imageResolutionTriplet.mUnitBaseX,
            imageResolutionTriplet.mUnitBaseY,
            imageResolutionTriplet.mResolutionX,
            imageResolutionTriplet.mResolutionY);
    }
}
