/*
 * Reads and writes the Include Page Segment structured field, type 0xD3AF5F, which carries a page
 * segment name and an X and Y offset. The fixed part is 14 bytes: an 8-byte name slot followed by
 * two signed three-byte offsets. Reading takes the offsets from that fixed part and the name from
 * the first token name parsed by SFTripletUtil. Writing fills the name slot with the padded name
 * and encodes both offsets.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPWeirdIntegers;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;
import java.io.InputStream;

public final class IncludePageSegment extends AbstractParsedStructuredField {
  final public static int SF_TYPE_ID= 0xd3af5f;  // 0xd3, 0xaf, 0x5f

  public String mPageSegmentName;
  /**
   * Both offsets pass through AFPWeirdIntegers on read and on write. They sit at bytes 8 to 10 and
   * 11 to 13.
   */
  public Integer mOffsetX;
  public Integer mOffsetY;

  /**
   *
   * @param pageSegmentName max. size 8 chars.
   * @param ioaOffsetX
   * @param ioaOffsetY
   */
  public IncludePageSegment(String pageSegmentName, Integer ioaOffsetX, Integer ioaOffsetY) {
    super(SF_TYPE_ID);
    mPageSegmentName= pageSegmentName;
    mOffsetX= ioaOffsetX;
    mOffsetY= ioaOffsetY;
  }

  /**
   *
   * @param internalStructuredField structured field with filled [internalXxx] fields.
   * @throws IOException
   */
  public IncludePageSegment(StructuredFieldAccessor internalStructuredField) throws IOException {
    super(SF_TYPE_ID, internalStructuredField);
    //
    StructuredFieldAccessor sfAccessor= RepeatableSFAccessor.fromAccessor(internalStructuredField);
    final InputStream structuredFieldIS= sfAccessor.getSegmentedDataAsStream();
    // Only the first 14 bytes are read into this buffer.
    final byte[] pData= new byte[14];
    //
    int numBytesReadTotal= StreamUtil.readUntilDone(structuredFieldIS, pData);
    // A shorter fixed part is rejected because the Y offset would be incomplete.
    if (numBytesReadTotal < 14) {
      throw new AFPDataException("Error reading Include Page Segment: Too short.");
    }
    //
    // Structured Field CPGID: Ignored
    //
    mOffsetX= AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(pData, 8));
    mOffsetY= AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(pData, 11));
    //
    // Triplets.
    //
    ParsedTripletInfo parsedTripletInfo= SFTripletUtil.readAndParse(sfAccessor);
    
    // Bytes 0 to 7 of the fixed part are not decoded; the name comes from the triplets.
    mPageSegmentName= parsedTripletInfo.mTokenNames.get(0);
  }
  
  @Override
  protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
    // Produces the same 14-byte layout that the parsing constructor reads, with no triplets
    // appended.
    byte[] pData= new byte[14];
    ByteArrayUtil.setPaddedString(pData, 0, 8, tripletContext.mCharset, mPageSegmentName);
    // pData[8] = Structured Field CPGID, left at 0x00.
    ByteArrayUtil.set3Bytes(pData, 8, AFPWeirdIntegers.encode(mOffsetX));
    ByteArrayUtil.set3Bytes(pData, 11, AFPWeirdIntegers.encode(mOffsetY));
    return new StructuredField(SF_TYPE_ID, 0, null, pData);
  }
}
