/*
 * Maps a Page Descriptor structured field: a 15-byte fixed part with the unit bases, the units per
 * unit base and the logical page extents, plus an optional color specification triplet. The
 * parsing constructor wraps the accessor in a RepeatableSFAccessor because it reads the segmented
 * data twice, once to parse triplets and once to decode the fixed bytes. Serialization writes the
 * 15 bytes and then the color triplet if one is set. toAFPPresentationSpace copies the unit and
 * extent values into an AFPPresentationSpace for layout use.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ColorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Page Descriptor (PGD) Structured Field.
 * The Page Descriptor specifies the logical page size and the unit of measure (upi).
 */
public final class PageDescriptor extends AbstractParsedStructuredField {

  // the following values specify the unit of page presentation space measurement;
  // the unit of measure (upi) values are expressed as a fraction of the unit base.

  public UnitBase mUnitBaseX = UnitBase.TEN_INCHES;

  public UnitBase mUnitBaseY = UnitBase.TEN_INCHES;

  /**
   * With the default TEN_INCHES base, 3000 units per base means 300 units per inch in each
   * direction.
   */
  public int mUnitsPerUnitBaseX = 3000;

  public int mUnitsPerUnitBaseY = 3000;

  // the following two values specify the size, in units of measure (upi),
  // of a logical page in the direction of the x and y axes
  // (determined by mUnitsPerUnitBaseX and mUnitsPerUnitBaseY).

  public int mSizeX;
  /**
   * Stored as unsigned 3-byte values, so valid extents run from 0 to 16777215; at 300 units per
   * inch a page 8.5 inches wide gives a size of 2550. No default is set, so both stay 0 unless
   * parsed or assigned.
   */
  public int mSizeY;

  public ColorSpecificationTriplet mColorSpecificationTriplet = null;

  public PageDescriptor() {
    super(13870767);
  }

  public PageDescriptor(final StructuredFieldAccessor pAccessor) throws IOException {
    super(13870767, pAccessor);

    final RepeatableSFAccessor repeatableAccessor = RepeatableSFAccessor.fromAccessor(pAccessor);

    // Only a color specification triplet is kept, the last one if several occur; all other triplet
    // types are discarded and are not written back.
    final ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(repeatableAccessor);
    for (final AbstractParsedTriplet triplet : tripletInfo.mTriplets) {
      if (triplet instanceof ColorSpecificationTriplet) {
        mColorSpecificationTriplet = (ColorSpecificationTriplet) triplet;
      }
    }

    // parse
    final InputStream in = repeatableAccessor.getSegmentedDataAsStream();

    // Only bytes 0-11 are decoded; bytes 12-14 are read but ignored, and the serializer writes
    // them as zero.
    final byte[] header = new byte[15];
    if (StreamUtil.readUntilDone(in, header) < 15) {
      throw new AFPDataException("Error reading Page Descriptor: Too short.");
    }

    // The unit base codes pass through UnitBase.fromCode, so an unrecognized code stops parsing
    // here.
    mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(header, 0));
    mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(header, 1));

    mUnitsPerUnitBaseX = ByteArrayUtil.getWord(header, 2);
    mUnitsPerUnitBaseY = ByteArrayUtil.getWord(header, 4);

    // Unsigned, unlike the signed 3-byte offsets in the position fields.
    mSizeX = ByteArrayUtil.get3BytesUnsigned(header, 6);
    mSizeY = ByteArrayUtil.get3BytesUnsigned(header, 9);
  }

  @Override
  protected StructuredField internalToRawStructuredField(final TripletContext pTripletContext) {

    try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

      // Same 15-byte layout as parsing; the array is zero-filled, which supplies bytes 12-14.
      final byte[] data = new byte[15];
      ByteArrayUtil.setByte(data, 0, mUnitBaseX.mCode);
      ByteArrayUtil.setByte(data, 1, mUnitBaseY.mCode);

      ByteArrayUtil.setWord(data, 2, mUnitsPerUnitBaseX);
      ByteArrayUtil.setWord(data, 4, mUnitsPerUnitBaseY);
      ByteArrayUtil.set3Bytes(data, 6, mSizeX);
      ByteArrayUtil.set3Bytes(data, 9, mSizeY);

      baos.write(data);

      try (final RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
        if (mColorSpecificationTriplet != null) {
          tripletWriter.write(mColorSpecificationTriplet.toRawTriplet(pTripletContext));
        }
      }
      // The data holds the fixed part followed by the triplet bytes, if any.
      return new StructuredField(13870767, 0x00, null, baos.toByteArray());
    } catch (IOException e) {
      // The IOException declared on ByteArrayOutputStream and the triplet writer is turned into an
      // unchecked exception so the method need not declare it.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    return String.format("PageDescriptor [unitX = 1/%s * %s, unitY = 1/%s * %s, sizeX=%s, sizeY=%s%s]",
        mUnitsPerUnitBaseX, mUnitBaseX, mUnitsPerUnitBaseY, mUnitBaseY, mSizeX, mSizeY, (mColorSpecificationTriplet ==
            null ? "" : ", " + mColorSpecificationTriplet));
  }

  /**
   * Returns AFPPresentationSpace based on this page descriptor.
   *
   * @return AFPPresentationSpace based on this page descriptor.
   */
  @SuppressWarnings({"SuspiciousNameCombination", "WeakerAccess"})
  public AFPPresentationSpace toAFPPresentationSpace() {

    // Extents are taken straight from the page sizes, and the units per base are copied unchanged,
    // so the presentation space uses the same unit of measure as this descriptor.
    final AFPPresentationSpace presentationSpace = new AFPPresentationSpace();

    presentationSpace.mUnitBaseX = mUnitBaseX;
    presentationSpace.mUnitBaseY = mUnitBaseY;

    presentationSpace.mUnitsPerUnitBaseX = mUnitsPerUnitBaseX;
    presentationSpace.mUnitsPerUnitBaseY = mUnitsPerUnitBaseY;

    presentationSpace.mExtentX = mSizeX;
    presentationSpace.mExtentY = mSizeY;

    return presentationSpace;
  }

}
