/*
 * Static tests on an object classification triplet that decide which container classes get the
 * UTF-16BE charset check. One matches a secondary resource with a fixed registered object ID; the
 * other matches the data object font class.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;

import java.util.Arrays;

class ResourceUtils {
   private ResourceUtils() {
      // static only
   }

   /**
    * Returns <code>true</code> if resource is C-MOCA.
    */
   static boolean isCmocaResource(ObjectClassificationTriplet objectClassificationTriplet) {
      // Both the class and the registered ID must match; a triplet without an ID never counts.
      if(objectClassificationTriplet.mObjectClass == ObjectClassificationTriplet.ObjectClass.SECONDARY_RESOURCE && objectClassificationTriplet.mRegisteredObjectID != null
            && Arrays.equals(objectClassificationTriplet.mRegisteredObjectID, CMOCA_OID)) {
         return true;
      }
      return false;
   }

   private static final byte[] CMOCA_OID = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 39"); // OID 1.3.18.0.4.1.1.57 (C-MOCA object)

   /**
    * Returns <code>true</code> if resource is a data object font.
    */
   static boolean isDataObjectFont(ObjectClassificationTriplet objectClassificationTriplet) {
      if(objectClassificationTriplet.mObjectClass == ObjectClassificationTriplet.ObjectClass.DATA_OBJECT_FONT) {
         return true;
      }
      return false;
   }
}
