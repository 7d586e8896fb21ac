package de.dorrevia.mtext.afpbox.ioca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * The recording algorithm describes how bits are arranged in the data stream.
 */
public enum IOCARecordingAlgorithm {
   /**
    * The codes are not contiguous: 0x02 has no constant.
    */
   RETIRED(0x00),
   RIDIC(0x01),
   BOTTOM_TO_TOP(0x03),
   UNPADDED_RIDIC(0x04),
   EXTERNAL_ALGORITHM_SPECIFICATION(0xfe);

   public final int mCode;

   /**
    * Creates and registers a new enum value.
    *
    * @param code   The code of the new enum value.
    */
   IOCARecordingAlgorithm(int code) {
      mCode = code;
      // Each constant registers its code while the enum is initialized, and fromCode looks up
      // these registrations.
      EnumCodes.register(mCode, this);
   }

   /**
    * Returns the enum value with the given code.
    *
    * @param code      The code of the enum value to be returned.
    * @throws AFPEnumException If the given code does not correspond to a valid enum value.
    */
   public static IOCARecordingAlgorithm fromCode(int code) throws AFPEnumException {
      return EnumCodes.getEnumInstance(code, IOCARecordingAlgorithm.class);
   }
}
