/*
 * Maps the single 24-byte repeating group of an Object Area Position structured field to and from
 * public fields. The parsing constructor reads exactly 24 bytes and rejects a group length other
 * than 23, a non-zero reserved byte, any object rotation other than 0/90, and any unknown
 * reference coordinate system code. internalToRawStructuredField writes the same byte layout back
 * from the fields after checking them for null. The no-arg constructor keeps the field defaults:
 * identifier 1, zero offsets, rotations 0/90 and the standard page or overlay origin.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Object Area Position (OBP) Structured Field. Specifies the position and rotation of an object area and the offset
 * and rotation of the object within that area, relative to a reference coordinate system.
 */
public final class ObjectAreaPosition extends AbstractParsedStructuredField {

  /**
   * Each constant registers its code with EnumCodes in its constructor, which is what lets
   * fromCode find it; fromCode declares AFPEnumException for codes that have not been registered.
   */
  public enum ReferenceCoordinateSystem {
    PAGE_OR_OVERLAY_ORIGIN_IN_IPS(0x00),

    PAGE_OR_OVERLAY_STANDARD_ORIGIN(0x01),

    /**
     * Still accepted when parsing, so input carrying code 0x05 parses and is written back
     * unchanged.
     */
    RETIRED_VALUE(0x05);

    public final int mCode;

    ReferenceCoordinateSystem(final int pCode) {
      mCode = pCode;
      EnumCodes.register(mCode, this);
    }

    public static ReferenceCoordinateSystem fromCode(final int pCode) throws AFPEnumException {
      return EnumCodes.getEnumInstance(pCode, ReferenceCoordinateSystem.class);
    }
  }

  /**
   * Written as the first byte of the group; only the low byte is meaningful there.
   */
  public int mIdentifier = 0x01;

  public int mObjectAreaOffsetX = 0x000000;

  public int mObjectAreaOffsetY = 0x000000;

  public AFPRotation mObjectAreaRotationX = AFPRotation.ROTATION_0;

  public AFPRotation mObjectAreaRotationY = AFPRotation.ROTATION_90;

  public int mObjectOffsetX = 0x000000;

  public int mObjectOffsetY = 0x000000;

  public AFPRotation mObjectRotationX = AFPRotation.ROTATION_0;

  public AFPRotation mObjectRotationY = AFPRotation.ROTATION_90;

  public ReferenceCoordinateSystem mReferenceCoordinateSystem = ReferenceCoordinateSystem.PAGE_OR_OVERLAY_STANDARD_ORIGIN;

  public ObjectAreaPosition() {
    super(13872235);
  }

  public ObjectAreaPosition(final StructuredFieldAccessor pAccessor) throws IOException {
    super(13872235, pAccessor);

    // 24 bytes hold one identifier byte plus 23 bytes from the length byte to the end, which is
    // why byte 1 must equal 23.
    final byte[] data = new byte[24];

    // parse
    try (final InputStream dataIn = pAccessor.getSegmentedDataAsStream()) {
      // Only the first 24 bytes are read into the buffer, so any longer data is not examined.
      if (StreamUtil.readUntilDone(dataIn, data) < data.length) {
        throw new AFPDataException("Invalid Object Area Position structured field: Too short.");
      }
    }

    // Layout: 0 identifier, 1 length, 2-4 and 5-7 area offsets, 8-9 and 10-11 area rotations, 12
    // reserved, 13-15 and 16-18 object offsets, 19-20 and 21-22 object rotations, 23 coordinate
    // system.
    mIdentifier = ByteArrayUtil.getByte(data, 0);
    if (data[1] != 23) {
      throw new AFPDataException("Invalid Object Area Position repeating group length.");
    }
    // Offsets are signed 24-bit values, so bytes FF FF FF decode to -1.
    mObjectAreaOffsetX = ByteArrayUtil.get3BytesSigned(data, 2);
    mObjectAreaOffsetY = ByteArrayUtil.get3BytesSigned(data, 5);
    mObjectAreaRotationX = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 8));
    mObjectAreaRotationY = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 10));
    if (data[12] != 0) {
      throw new AFPDataException("Invalid Object Area Position: Reserved byte must be zero.");
    }
    mObjectOffsetX = ByteArrayUtil.get3BytesSigned(data, 13);
    mObjectOffsetY = ByteArrayUtil.get3BytesSigned(data, 16);
    mObjectRotationX = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 19));
    mObjectRotationY = AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 21));
    // Only the object rotation is restricted; the object area rotation read above may be any value
    // that AFPRotation.fromRaw accepts.
    if (!Objects.equals(mObjectRotationX, AFPRotation.ROTATION_0) || !Objects.equals(mObjectRotationY,
        AFPRotation.ROTATION_90)) {
      throw new AFPDataException("Invalid Object Area Position: Invalid object rotation.");
    }
    mReferenceCoordinateSystem = ReferenceCoordinateSystem.fromCode(ByteArrayUtil.getByte(data, 23));
  }

  @Override
  protected StructuredField internalToRawStructuredField(final TripletContext pTripletContext) throws AFPException {

    // Only null checks are done here; the object rotation and length rules enforced while parsing
    // are not checked again, so the field values are written as they stand.
    if (mObjectAreaRotationX == null || mObjectAreaRotationY == null || mObjectRotationX == null
        || mObjectRotationY == null) {
      throw new AFPDataException("Invalid Object Area Position: Missing rotation.");
    }
    if (mReferenceCoordinateSystem == null) {
      throw new AFPDataException("Invalid Object Area Position: Missing reference coordinate system.");
    }

    // A fresh array is zero-filled, which provides the reserved byte at offset 12 without an
    // explicit write.
    final byte[] data = new byte[24];
    ByteArrayUtil.setByte(data, 0, mIdentifier);
    // Fixed group length, matching the check made while parsing.
    ByteArrayUtil.setByte(data, 1, 23);
    ByteArrayUtil.set3Bytes(data, 2, mObjectAreaOffsetX);
    ByteArrayUtil.set3Bytes(data, 5, mObjectAreaOffsetY);
    ByteArrayUtil.setWord(data, 8, mObjectAreaRotationX.toRaw());
    ByteArrayUtil.setWord(data, 10, mObjectAreaRotationY.toRaw());
    ByteArrayUtil.set3Bytes(data, 13, mObjectOffsetX);
    ByteArrayUtil.set3Bytes(data, 16, mObjectOffsetY);
    ByteArrayUtil.setWord(data, 19, mObjectRotationX.toRaw());
    ByteArrayUtil.setWord(data, 21, mObjectRotationY.toRaw());
    ByteArrayUtil.setByte(data, 23, mReferenceCoordinateSystem.mCode);

    return new StructuredField(13872235, 0x00, null, data);
  }

  @Override
  public String toString() {
    return new StringBuilder().append("ObjectAreaPosition [").append("identifier = ").append(mIdentifier)
        .append(", objectAreaOffsetX = ").append(mObjectAreaOffsetX).append(", objectAreaOffsetY = ")
        .append(mObjectAreaOffsetY).append(", objectAreaRotationX = ").append(mObjectAreaRotationX)
        .append(", objectAreaRotationY = ").append(mObjectAreaRotationY).append(", objectOffsetX = ")
        .append(mObjectOffsetX).append(", objectOffsetY = ").append(mObjectOffsetY).append(", objectRotationX = ")
        .append(mObjectRotationX).append(", objectRotationY = ").append(mObjectRotationY)
        .append(", referenceCoordinateSystem = ").append(mReferenceCoordinateSystem).append("]").toString();
  }
}
