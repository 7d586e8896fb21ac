/*
 * Reads and writes the Include Page Overlay structured field, type 0xD3AFD8, which holds an
 * overlay name, X and Y offsets and an optional orientation. The fixed part is 14 bytes, or 16
 * when the orientation word is present. The writer picks its length by whether mOverlayOrientation
 * is null. On reading, the offsets come from the fixed part and the name from the first token name
 * returned by SFTripletUtil.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPWeirdIntegers;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Include Page Overlay.
 */
public final class IncludePageOverlay extends AbstractParsedStructuredField {
  final public static int SF_TYPE_ID= 0xd3afd8;  // 0xd3, 0xaf, 0xd8

  public String mOverlayName;
  public int mOffsetX;
  public int mOffsetY;
  /**
   * Null means the orientation word is absent, both after reading a 14-byte fixed part and when
   * writing.
   */
  public AFPRotation mOverlayOrientation= null;

  /**
   *
   * @param overlayName max. size 8 chars.
   * @param offsetX
   * @param offsetY
   * @param overlayOrientation optional; written only if not null.
   */
  public IncludePageOverlay(String overlayName, int offsetX, int offsetY, AFPRotation overlayOrientation) {
  	super(SF_TYPE_ID);
    mOverlayName= overlayName;
    mOffsetX= offsetX;
    mOffsetY= offsetY;
    mOverlayOrientation= overlayOrientation;
  }

  /**
   *
   * @param internalStructuredField structured field to parse.
   * @throws IOException
   */
  public IncludePageOverlay(StructuredFieldAccessor internalStructuredField) throws IOException {
    super(SF_TYPE_ID, internalStructuredField);
    //
    StructuredFieldAccessor sfAccessor= RepeatableSFAccessor.fromAccessor(internalStructuredField);
	final InputStream structuredFieldIS= sfAccessor.getSegmentedDataAsStream();
    // Sized for the longest fixed part; readUntilDone returns how many bytes actually arrived.
    final byte[] oData= new byte[16];
    int numBytesReadTotal= StreamUtil.readUntilDone(structuredFieldIS, oData);
    // The accepted lengths are 14 and 16. Reading 13 bytes cuts off the Y offset, and reading 15
    // holds only half the orientation word.
    if (   (numBytesReadTotal < 14)
        || (numBytesReadTotal == 15)) {
      throw new AFPDataException("Error reading Include Page Overlay: Too short.");
    }
    //
    // Structured Field CPGID: Ignored
    //
    mOffsetX= ByteArrayUtil.get3BytesSigned(oData, 8);
    mOffsetY= ByteArrayUtil.get3BytesSigned(oData, 11);
    // The orientation is decoded only when its word at bytes 14 and 15 was actually read.
    if (numBytesReadTotal >= 16) {
      mOverlayOrientation= AFPRotation.fromRaw(ByteArrayUtil.getWord(oData, 14));
    }
    //
    // Triplets.
    //
    ParsedTripletInfo parsedTripletInfo= SFTripletUtil.readAndParse(sfAccessor);
    // The overlay name comes from the triplet parse, not from bytes 0 to 7.
    mOverlayName= parsedTripletInfo.mTokenNames.get(0);
  }
  
  @Override
  protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
    // With an orientation, the array is 16 bytes and bytes 14 and 15 receive the rotation word.
    // Without one, the array is 14 bytes and ends after the Y offset.
    byte[] oData= new byte[(mOverlayOrientation != null) ? 16 : 14];
    ByteArrayUtil.setPaddedString(oData, 0, 8, tripletContext.mCharset, mOverlayName);
    ByteArrayUtil.set3Bytes(oData, 8, AFPWeirdIntegers.encode(mOffsetX));
    ByteArrayUtil.set3Bytes(oData, 11, AFPWeirdIntegers.encode(mOffsetY));
    if (mOverlayOrientation != null) {
      ByteArrayUtil.setWord(oData, 14, mOverlayOrientation.toRaw());
    }
    return new StructuredField(SF_TYPE_ID, 0, null, oData);
  }
}
