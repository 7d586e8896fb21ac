/*
 * Reads and writes the Invoke Medium Map structured field, type 0xD3ABCC, which holds only a
 * medium map name. Reading takes the name from the first token name parsed by SFTripletUtil, with
 * no fixed part read first. Writing emits just the name, padded into 8 bytes in the context's
 * charset.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;

public final class InvokeMediumMap extends AbstractParsedStructuredField {
  // 0xd3, 0xab, 0xcc
  final public static int SF_TYPE_ID= 0xd3abcc;

  public String mMediumMapName;

  /**
   *
   * @param mediumMapName max. size 8 chars.
   */
  public InvokeMediumMap(String mediumMapName) {
    super(SF_TYPE_ID);
    mMediumMapName= mediumMapName;
  }

  /**
   *
   * @param internalStructuredField structured field to parse.
   * @throws IOException
   */
  public InvokeMediumMap(StructuredFieldAccessor internalStructuredField) throws IOException {
    super(SF_TYPE_ID, internalStructuredField);
    // The accessor is passed straight to the triplet parser. It is not wrapped in
    // RepeatableSFAccessor, because no fixed part is read from a stream beforehand.
    ParsedTripletInfo parsedTripletInfo= SFTripletUtil.readAndParse(internalStructuredField);
    //
    mMediumMapName= parsedTripletInfo.mTokenNames.get(0);
  }

  @Override
  protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
    byte[] pData= new byte[8];
    ByteArrayUtil.setPaddedString(pData, 0, 8, tripletContext.mCharset, mMediumMapName);
    return new StructuredField(SF_TYPE_ID, 0, null, pData);
  }
}
