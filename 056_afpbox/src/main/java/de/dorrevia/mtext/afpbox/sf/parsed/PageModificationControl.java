/*
 * Converts a Page Modification Control structured field: a two-byte header with the control ID and
 * a reserved zero byte, followed by an optional measurement units triplet and any number of
 * resource object include triplets. The parsing constructor reads the header through a
 * DataInputStream and then parses the triplets from the same repeatable accessor.
 * internalToRawStructuredField writes the ID, a zero byte, the units triplet if set, and then each
 * include triplet in list order.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectIncludeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Page Modification Control (PMC) Structured Field. Holds a page modification control id, an optional measurement
 * units triplet and any number of resource object include triplets.
 */
public final class PageModificationControl extends AbstractParsedStructuredField {

  public int mPageModificationControlID;

  public MeasurementUnitsTriplet mMeasurementUnitsTriplet;

  /**
   * Starts empty for the parsing constructor; the other constructor replaces it with a copy, so
   * later changes to the caller's list do not affect this instance, and a null list argument
   * throws NullPointerException.
   */
  public List<ResourceObjectIncludeTriplet> mResourceObjectIncludeTriplets = new ArrayList<>();

  public PageModificationControl(final int pPageModificationControlID,
                                 final MeasurementUnitsTriplet pMeasurementUnitsTriplet,
                                 final List<ResourceObjectIncludeTriplet> pResourceObjectIncludeTripletList) {
    super(13871023);
    mPageModificationControlID = pPageModificationControlID;
    mMeasurementUnitsTriplet = pMeasurementUnitsTriplet;
    mResourceObjectIncludeTriplets = new ArrayList<>(pResourceObjectIncludeTripletList);
  }

  public PageModificationControl(final StructuredFieldAccessor pAccessor) throws IOException {
    super(13871023, pAccessor);

    final RepeatableSFAccessor repeatableAccessor = RepeatableSFAccessor.fromAccessor(pAccessor);

    // parse
    try (final DataInputStream in = new DataInputStream(repeatableAccessor.getSegmentedDataAsStream())) {
      // Unsigned byte, range 0 to 255.
      mPageModificationControlID = in.readUnsignedByte();
      if (in.readUnsignedByte() != 0) {
        throw new AFPDataException("Invalid Medium Modification Control: Reserved byte must be zero.");
      }
    } catch (final EOFException e) {
      throw new AFPDataException("Invalid Medium Modification Control: Too short.");
    }

    final ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(repeatableAccessor);
    // A repeated measurement units triplet overwrites the earlier one; include triplets are
    // appended in input order; other triplet types are dropped.
    for (final AbstractParsedTriplet triplet : parsedTripletInfo.mTriplets) {
      if (triplet instanceof MeasurementUnitsTriplet) {
        mMeasurementUnitsTriplet = (MeasurementUnitsTriplet) triplet;
      } else if (triplet instanceof ResourceObjectIncludeTriplet) {
        mResourceObjectIncludeTriplets.add((ResourceObjectIncludeTriplet) triplet);
      }
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("PageModificationControl [\n    pageModificationControlID=");
    sb.append(mPageModificationControlID);
    if (mMeasurementUnitsTriplet != null) {
      sb.append(",\n    ");
      sb.append(mMeasurementUnitsTriplet);
    }
    for (final ResourceObjectIncludeTriplet t : mResourceObjectIncludeTriplets) {
      sb.append(",\n    ");
      sb.append(t);
    }
    sb.append("\n]");
    return sb.toString();
  }

  @Override
  protected StructuredField internalToRawStructuredField(final TripletContext pTripletContext) throws AFPException {

    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so an ID of 256 would be written
    // as 0.
    baos.write(mPageModificationControlID);
    baos.write(0);

    // The units triplet always comes before the includes, whatever its position in the parsed
    // input.
    try (final RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
      if (mMeasurementUnitsTriplet != null) {
        tripletWriter.write(mMeasurementUnitsTriplet.toRawTriplet(pTripletContext));
      }
      for (ResourceObjectIncludeTriplet t : mResourceObjectIncludeTriplets) {
        tripletWriter.write(t.toRawTriplet(pTripletContext));
      }
    } catch (IOException e) {
      // shouldn't happen
      throw new IllegalStateException("Corrupted code.");
    }

    return new StructuredField(13871023, 0x00, null, baos.toByteArray());
  }

}
