/*
 * Reads and writes the Map Bar Code Object structured field, type 0xD3ABEB, whose content is one
 * repeating group holding a Mapping Option triplet. The parsing constructor requires exactly one
 * group, a Mapping Option triplet inside it, and the POSITION map value. If any of these is
 * missing, it fails with AFPDataException. Writing serialises the stored triplet and puts a
 * two-byte group length prefix in front of it.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class MapBarCodeObject extends AbstractParsedStructuredField {
  final public static int SF_TYPE_ID= 0xd3abeb;  // 0xd3, 0xab, 0xeb

  /**
   * Written back as the only triplet of the only repeating group. internalToRawStructuredField
   * dereferences it, so it must not be null when writing.
   */
  public MappingOptionTriplet mMappingOptionTriplet;

  /**
   *
   * @param mappingOptionTriplet mapping option to write.
   */
  public MapBarCodeObject(MappingOptionTriplet mappingOptionTriplet) {
    super(SF_TYPE_ID);
    mMappingOptionTriplet= mappingOptionTriplet;
  }
  
  public MapBarCodeObject(StructuredFieldAccessor fieldAccessor) throws IOException {
    super(SF_TYPE_ID, fieldAccessor);
    //
    ParsedTripletInfo parsedTripletInfo= SFTripletUtil.readAndParse(fieldAccessor);
    // Zero groups and more than one group both fail here, before any triplet is examined.
    if (parsedTripletInfo.mRepeatingGroups.size() != 1) {
      throw new AFPDataException("Error reading Map Bar Code Object: Expected exactly one repeating group.");
    }
    MappingOptionTriplet mappingOptionTriplet= null;
    // If the group holds several Mapping Option triplets, the last one is kept; other triplets are
    // ignored.
    for (final AbstractParsedTriplet aTriplet : parsedTripletInfo.mRepeatingGroups.get(0).mTriplets) {
      if (aTriplet instanceof MappingOptionTriplet) {
        mappingOptionTriplet= (MappingOptionTriplet)aTriplet;
      }
    }
    if (mappingOptionTriplet == null) {
      throw new AFPDataException("Error reading Map Bar Code Object: Missing Mapping Option Triplet.");
    }
    // Any map value other than POSITION is refused, so a parsed object always carries POSITION.
    if (mappingOptionTriplet.mMapValue != MappingOptionTriplet.MapValue.POSITION) {
      throw new AFPDataException("Error reading Map Bar Code Object: Invalid Map Value.");
    }
    mMappingOptionTriplet= mappingOptionTriplet;
  }
  
  @Override
  protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
    // A fixed two-byte repeating-group length prefix; its value is not computed from the
    // serialised triplet.
    final byte[] groupLengthPrefix= new byte[] { 0x00, 0x05 };
    //
    // Build triplet part.
    //
    ByteArrayOutputStream tripletOS= new ByteArrayOutputStream();
    // The writer is closed before the bytes are taken out of tripletOS below.
    try (RawTripletWriter tripletWriter= new RawTripletWriter(tripletOS)) {
      tripletWriter.write(mMappingOptionTriplet.toRawTriplet(tripletContext));
    }
    catch (IOException ex) {
      throw new IllegalStateException("Corrupted code.");
    }
    // Group length prefix.
    byte[] data= ByteArrayUtil.concat(groupLengthPrefix, tripletOS.toByteArray());
    // The data is just the two prefix bytes followed by the triplet bytes, with no fixed part.
    return new StructuredField(SF_TYPE_ID, 0, null, data);
  }
}
