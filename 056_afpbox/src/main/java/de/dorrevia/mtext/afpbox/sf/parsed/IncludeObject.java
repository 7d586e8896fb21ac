/*
 * Reads and writes the Include Object structured field, type 0xD3AFC3. The parsing constructor
 * reads a 27-byte fixed part from the field's data stream. It decodes the object type, the area
 * offsets, the rotations and the content offsets, and checks the coordinate system byte. It then
 * lets SFTripletUtil parse the triplets, taking the object name from the first token name and
 * keeping one triplet of each recognised kind. internalToRawStructuredField writes the same
 * 27-byte layout and then appends the kept triplets in a fixed order. ObjectType maps the type
 * byte at offset 9 to an enum constant through EnumCodes.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPWeirdIntegers;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ColorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IncludeObject extends AbstractParsedStructuredField {
  final public static int SF_TYPE_ID = 0xd3afc3;  // 0xd3, 0xaf, 0xc3

  /**
   * Taken from the first token name returned by the triplet parser, not from the fixed part. On
   * writing, it fills bytes 0 to 7, padded.
   */
  public String mObjectName;
  public ObjectType mObjectType;
  /**
   * The four offsets are signed three-byte values passed through AFPWeirdIntegers on both read and
   * write. The two rotations are two-byte words converted by AFPRotation.
   */
  public Integer mObjectAreaOffsetX;
  public Integer mObjectAreaOffsetY;
  public AFPRotation mObjectAreaRotationX;
  public AFPRotation mObjectAreaRotationY;
  public Integer mContentOffsetX;
  public Integer mContentOffsetY;

  /**
   * Each triplet field holds the last triplet of its kind seen while parsing, or null when none
   * occurred. Only non-null ones are written back.
   */
  public ObjectClassificationTriplet mObjectClassificationTriplet= null;
  public MeasurementUnitsTriplet mMeasurementUnitsTriplet= null;
  public MappingOptionTriplet mMappingOptionTriplet= null;
  public ObjectAreaSizeTriplet mObjectAreaSizeTriplet= null;
  public ColorSpecificationTriplet mColorSpecificationTriplet= null;
  public ObjectOffsetTriplet mObjectOffsetTriplet= null;

  /**
   * Each constant registers its code with EnumCodes when the enum class initialises. Calling
   * fromCode, a static member, triggers that initialisation first, so the registry is filled
   * before any lookup.
   */
  public enum ObjectType {
    PAGE_SEGMENT(0x5f),
    OTHER_OBJECT_DATA(0x92),
    GRAPHICS(0xbb),
    BAR_CODE(0xeb),
    IMAGE(0xfb),
    ;
    final public int mCode;
    private ObjectType(int code) {
      mCode= code;
      EnumCodes.register(mCode, this);
    }
    /**
     * Resolves a raw type byte through the registry filled by the constructor above, with
     * AFPEnumException declared for the failure case.
     */
    static public ObjectType fromCode(int code) throws AFPEnumException {
      return EnumCodes.getEnumInstance(code, ObjectType.class);
    }
  }

  /**
   * Creates an empty field for building output. internalToRawStructuredField reads
   * mObjectType.mCode, so the type must be set before writing.
   */
  public IncludeObject() {
    super(SF_TYPE_ID);
  }

  /**
   *
   * @param internalStructuredField structured field with filled [internalXxx] fields.
   * @throws IOException
   */
  public IncludeObject(StructuredFieldAccessor internalStructuredField) throws IOException {
    super(SF_TYPE_ID, internalStructuredField);
    //
    StructuredFieldAccessor sfAccessor= RepeatableSFAccessor.fromAccessor(internalStructuredField);
    final InputStream structuredFieldIS= sfAccessor.getSegmentedDataAsStream();
    final byte[] oData= new byte[27];
    //
    int numBytesReadTotal= StreamUtil.readUntilDone(structuredFieldIS, oData);
    if (numBytesReadTotal < oData.length) {
      throw new AFPDataException("Error reading Include Object: Too short.");
    }
    //
    // Structured Field CPGID: Ignored
    //
    mObjectType= ObjectType.fromCode(ByteArrayUtil.getByte(oData, 9));
    mObjectAreaOffsetX= AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(oData, 10));
    mObjectAreaOffsetY= AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(oData, 13));
    mObjectAreaRotationX= AFPRotation.fromRaw(ByteArrayUtil.getWord(oData, 16));
    mObjectAreaRotationY= AFPRotation.fromRaw(ByteArrayUtil.getWord(oData, 18));
    mContentOffsetX= AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(oData, 20));
    mContentOffsetY= AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(oData, 23));
    //
    // oData[26] == Reference Coordinate System
    //
    final int refCoordinateSystem= ByteArrayUtil.getByte(oData, 26);
    // Only value 1 is accepted. The writer always emits 1 at byte 26, so a field written by this
    // class passes the check.
    if (refCoordinateSystem != 1) {
      throw new AFPDataException(String.format("Unknown coordinate system X'%02x'.", refCoordinateSystem));
    }
    //
    // Triplets.
    //
    ParsedTripletInfo parsedTripletInfo= SFTripletUtil.readAndParse(sfAccessor);
    
    // The name comes from the first token name found by the triplet parser, not from bytes 0 to 7
    // of the fixed part.
    mObjectName= parsedTripletInfo.mTokenNames.get(0);
    // A later triplet of the same kind overwrites an earlier one. FQN triplets and unrecognised
    // triplets are dropped, so they are not reproduced when the field is written again.
    for (final AbstractParsedTriplet aTriplet : parsedTripletInfo.mTriplets) {
      if (aTriplet instanceof ObjectClassificationTriplet) {
        mObjectClassificationTriplet= (ObjectClassificationTriplet)aTriplet;
      }
      else if (aTriplet instanceof MeasurementUnitsTriplet) {
        mMeasurementUnitsTriplet= (MeasurementUnitsTriplet)aTriplet;
      }
      else if (aTriplet instanceof FQNTriplet) {
        // FQN triplets are not kept.
      }
      else if (aTriplet instanceof MappingOptionTriplet) {
        mMappingOptionTriplet= (MappingOptionTriplet)aTriplet;
      }
      else if (aTriplet instanceof ObjectAreaSizeTriplet) {
        mObjectAreaSizeTriplet= (ObjectAreaSizeTriplet)aTriplet;
      }
      else if (aTriplet instanceof ColorSpecificationTriplet) {
        mColorSpecificationTriplet= (ColorSpecificationTriplet)aTriplet;
      }
      else if (aTriplet instanceof ObjectOffsetTriplet) {
        mObjectOffsetTriplet= (ObjectOffsetTriplet)aTriplet;
      }
      else {
        // ignore
      }
    }
  }
  
  @Override
  protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
    // Builds the same 27-byte layout that the parsing constructor reads.
    byte[] oData= new byte[27];
    // The name is encoded with the charset from tripletContext into the 8-byte slot at offset 0.
    ByteArrayUtil.setPaddedString(oData, 0, 8, tripletContext.mCharset, mObjectName);
    // oData[8] = Structured Field CPGID, left at 0x00.
    ByteArrayUtil.setByte(oData, 9, mObjectType.mCode);
    ByteArrayUtil.set3Bytes(oData, 10, AFPWeirdIntegers.encode(mObjectAreaOffsetX));
    ByteArrayUtil.set3Bytes(oData, 13, AFPWeirdIntegers.encode(mObjectAreaOffsetY));
    ByteArrayUtil.setWord(oData, 16, AFPRotation.toRaw(mObjectAreaRotationX));
    ByteArrayUtil.setWord(oData, 18, AFPRotation.toRaw(mObjectAreaRotationY));
    ByteArrayUtil.set3Bytes(oData, 20, AFPWeirdIntegers.encode(mContentOffsetX));
    ByteArrayUtil.set3Bytes(oData, 23, AFPWeirdIntegers.encode(mContentOffsetY));
    // Reference Coordinate System
    ByteArrayUtil.setByte(oData, 26, 1);
    //
    // Build triplet part.
    //
    try {
      // The fixed part goes into the stream first, so the triplets follow it directly in one data
      // block.
      ByteArrayOutputStream tripletOS= new ByteArrayOutputStream();
      tripletOS.write(oData);
      // Triplets are written in a fixed order whatever order they were read in: classification,
      // measurement units, mapping option, area size, colour, object offset. The writer is closed
      // before toByteArray is called.
      try (RawTripletWriter tripletWriter= new RawTripletWriter(tripletOS)) {
        if (mObjectClassificationTriplet != null) {
          tripletWriter.write(mObjectClassificationTriplet.toRawTriplet(tripletContext));
        }
        if (mMeasurementUnitsTriplet != null) {
          tripletWriter.write(mMeasurementUnitsTriplet.toRawTriplet(tripletContext));
        }
        if (mMappingOptionTriplet != null) {
          tripletWriter.write(mMappingOptionTriplet.toRawTriplet(tripletContext));
        }
        if (mObjectAreaSizeTriplet != null) {
          tripletWriter.write(mObjectAreaSizeTriplet.toRawTriplet(tripletContext));
        }
        if (mColorSpecificationTriplet != null) {
          tripletWriter.write(mColorSpecificationTriplet.toRawTriplet(tripletContext));
        }
        if (mObjectOffsetTriplet != null) {
          tripletWriter.write(mObjectOffsetTriplet.toRawTriplet(tripletContext));
        }
      }
      return new StructuredField(mTypeID, 0, null, tripletOS.toByteArray());
    }
    catch (IOException ex) {
      // Any IOException raised while building the triplet bytes is rethrown as an unchecked
      // IllegalStateException.
      throw new IllegalStateException("Corrupted code.");
    }
  }
}
