/*
 * Parses the Include Page structured field, type 0xD3AFAF, into a page name, a document name and
 * an optional page index. It reads a 17-byte fixed part and requires the flag byte to be exactly
 * 0x80. It then hands the wrapped accessor to SFTripletUtil. The page name is the first token
 * name. The document name comes from a begin-document FQN triplet and is required. The index comes
 * from an Object Offset triplet that must count pages.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;
import java.io.InputStream;

public final class IncludePage extends AbstractParsedStructuredField {
  final public static int SF_TYPE_ID= 0xd3afaf;  // 0xd3, 0xaf, 0xaf

  public String mPageName;
  public String mBeginDocumentName;
  /**
   * Number of preceding pages, taken from the Object Offset triplet. It stays null when no such
   * triplet is present.
   */
  public Long mPageIndex= null;

  /**
   *
   * @param internalStructuredField structured field with filled [internalXxx] fields.
   * @throws IOException
   */
  public IncludePage(StructuredFieldAccessor internalStructuredField) throws IOException {
    super(SF_TYPE_ID, internalStructuredField);
    //
    StructuredFieldAccessor sfAccessor= RepeatableSFAccessor.fromAccessor(internalStructuredField);
    final InputStream structuredFieldIS= sfAccessor.getSegmentedDataAsStream();
    // Bytes 0 to 7 of the fixed part are not decoded; the page name is taken from the triplets
    // instead.
    final byte[] oData= new byte[17];
    //
    int numBytesReadTotal= StreamUtil.readUntilDone(structuredFieldIS, oData);
    if (numBytesReadTotal < oData.length) {
      throw new AFPDataException("Error reading Include Page: Too short.");
    }
    //
    // Structured Field CPGID: Ignored
    //
    // oData[8..15]: Reserved.
    //
    final int includePageFlags= ByteArrayUtil.getByte(oData, 16);
    // Any other flag value, including 0x00, rejects the field.
    if (includePageFlags != 0x80) {
      throw new AFPDataException("Error reading Include Page: Invalid include page flags.");
    }
    //
    // Triplets.
    //
    ParsedTripletInfo parsedTripletInfo= SFTripletUtil.readAndParse(sfAccessor);
    //
    // Parse Triplets.
    //
    mPageName= parsedTripletInfo.mTokenNames.get(0);
    // Collected in locals and assigned after the loop. If several begin-document FQN triplets or
    // Object Offset triplets appear, the last one wins.
    String beginDocumentName= null;
    Long pageIndex= null;
    for (final AbstractParsedTriplet aTriplet : parsedTripletInfo.mTriplets) {
      // FQN triplets of other types are skipped without error.
      if (aTriplet instanceof FQNTriplet) {
        final FQNTriplet fqnTriplet= (FQNTriplet)aTriplet;
        if (fqnTriplet.mFQNType == FQNTriplet.FQNType.BEGIN_DOCUMENT_REFERENCE) {
          beginDocumentName= fqnTriplet.mValue.getName();
        }
      }
      else if (aTriplet instanceof ObjectOffsetTriplet) {
        final ObjectOffsetTriplet objectOffsetTriplet= (ObjectOffsetTriplet)aTriplet;
        // An offset that counts anything other than pages or paginated objects is rejected, not
        // ignored.
        if (objectOffsetTriplet.mObjectType != ObjectOffsetTriplet.ObjectTypeCounted.PAGE_OR_PAGINATED_OBJECT) {
          throw new AFPDataException("Error reading Include Page: Invalid Object type counted.");
        }
        pageIndex= objectOffsetTriplet.mNumPrecedingObjects;
      }
    }
    mBeginDocumentName= beginDocumentName;
    mPageIndex= pageIndex;
    // A missing begin-document reference fails the parse; a missing page index does not.
    if (beginDocumentName == null) {
      throw new AFPDataException("Missing Document Name field.");
    }
  }
}
