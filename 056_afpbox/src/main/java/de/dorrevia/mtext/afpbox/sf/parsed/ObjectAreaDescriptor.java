/*
 * Converts an Object Area Descriptor structured field between its raw triplet data and four public
 * triplet fields. The parsing constructor has SFTripletUtil parse every triplet, keeps the
 * descriptor position, measurement units, object area size and color specification triplets by
 * type, and then runs validate. internalToRawStructuredField runs the same validate before it
 * writes the triplets back in a fixed order. Because the fields are public and the no-arg
 * constructor leaves them null, a caller that builds an instance by hand must set the three
 * required triplets before serializing.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ColorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.DescriptorPositionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Object Area Descriptor (OBD) Structured Field. Describes an object area and, optionally, a color specification of
 * the object.
 */
public final class ObjectAreaDescriptor extends AbstractParsedStructuredField {

  /**
   * Required, together with the units and size triplets, by validate; null until parsed or
   * assigned.
   */
  public DescriptorPositionTriplet mDescriptorPositionTriplet = null;

  public MeasurementUnitsTriplet mMeasurementUnitsTriplet = null;

  public ObjectAreaSizeTriplet mObjectAreaSizeTriplet = null;

  /**
   * Optional; a null value is simply left out when serializing and in toString.
   */
  public ColorSpecificationTriplet mColorSpecificationTriplet = null;

  public ObjectAreaDescriptor() {
    super(13870699);
  }

  public ObjectAreaDescriptor(final StructuredFieldAccessor pAccessor) throws IOException {
    super(13870699, pAccessor);

    final ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(pAccessor);

    // If a triplet type occurs more than once, the later one overwrites the earlier one. Triplets
    // of any other type are dropped, so they are not written back out.
    for (final AbstractParsedTriplet triplet : tripletInfo.mTriplets) {
      if (triplet instanceof DescriptorPositionTriplet) {
        mDescriptorPositionTriplet = (DescriptorPositionTriplet) triplet;
      } else if (triplet instanceof MeasurementUnitsTriplet) {
        mMeasurementUnitsTriplet = (MeasurementUnitsTriplet) triplet;
      } else if (triplet instanceof ObjectAreaSizeTriplet) {
        mObjectAreaSizeTriplet = (ObjectAreaSizeTriplet) triplet;
      } else if (triplet instanceof ColorSpecificationTriplet) {
        mColorSpecificationTriplet = (ColorSpecificationTriplet) triplet;
      }
    }

    // Runs after the loop so that a field lacking any required triplet fails while it is being
    // parsed rather than when it is later written.
    validate();
  }

  @Override
  protected StructuredField internalToRawStructuredField(TripletContext pTripletContext) throws AFPException {

    // Repeated here because the public fields may never have been set or may have been nulled
    // since parsing; without it the calls below would throw NullPointerException instead of
    // AFPDataException.
    validate();
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // Output order is always position, units, size, then color, whatever order the triplets had in
    // the input.
    try (final RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
      tripletWriter.write(mDescriptorPositionTriplet.toRawTriplet(pTripletContext));
      tripletWriter.write(mMeasurementUnitsTriplet.toRawTriplet(pTripletContext));
      tripletWriter.write(mObjectAreaSizeTriplet.toRawTriplet(pTripletContext));
      if (mColorSpecificationTriplet != null) {
        tripletWriter.write(mColorSpecificationTriplet.toRawTriplet(pTripletContext));
      }
    } catch (IOException e) {
      // shouldn't happen
      throw new IllegalStateException("Corrupted code.");
    }

    // The data is made up only of the serialized triplets; this field has no fixed-length part
    // ahead of them.
    return new StructuredField(13870699, 0x00, null, baos.toByteArray());
  }

  /**
   * Checks only that the three required triplets are present, not their contents.
   */
  private void validate() throws AFPDataException {

    if (mDescriptorPositionTriplet == null) {
      throw new AFPDataException("Missing Descriptor Position Triplet in OBD structured field.");
    }
    if (mMeasurementUnitsTriplet == null) {
      throw new AFPDataException("Missing MeasurementUnits Triplet in OBD structured field.");
    }
    if (mObjectAreaSizeTriplet == null) {
      throw new AFPDataException("Missing Object Area Size Triplet in OBD structured field.");
    }
  }

  @Override
  public String toString() {
    return new StringBuilder().append("ObjectAreaDescriptor [").append(mDescriptorPositionTriplet).append(", ")
        .append(mMeasurementUnitsTriplet).append(", ").append(mObjectAreaSizeTriplet)
        .append((mColorSpecificationTriplet == null ? "" : ", " + mColorSpecificationTriplet)).append("]").toString();
  }
}
