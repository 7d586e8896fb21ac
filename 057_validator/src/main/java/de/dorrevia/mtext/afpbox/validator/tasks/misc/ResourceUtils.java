/*
 * Static helpers that classify a resource from its object classification triplet; the private
 * constructor prevents instances.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet.ObjectClass;

import java.util.Arrays;

class ResourceUtils {

  /**
   * Registered object ID that isCmocaResource compares byte for byte with the triplet's ID.
   */
  private static final byte[] CMOCA_OID = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 39");

  private ResourceUtils() {
  }


  /**
   * True only when the class is SECONDARY_RESOURCE and the registered ID is present and equal in
   * content to CMOCA_OID.
   */
  static boolean isCmocaResource(ObjectClassificationTriplet objectClassificationTriplet) {
    return objectClassificationTriplet.mObjectClass == ObjectClass.SECONDARY_RESOURCE
        && objectClassificationTriplet.mRegisteredObjectID != null
        && Arrays.equals(objectClassificationTriplet.mRegisteredObjectID, CMOCA_OID);
  }

  /**
   * Tests only the object class and ignores the registered ID.
   */
  static boolean isDataObjectFont(ObjectClassificationTriplet objectClassificationTriplet) {
    return objectClassificationTriplet.mObjectClass == ObjectClass.DATA_OBJECT_FONT;
  }
}
