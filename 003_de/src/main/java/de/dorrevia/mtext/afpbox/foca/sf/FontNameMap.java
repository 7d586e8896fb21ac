/*
 * Reads and writes a font name map structured field: a two-byte header (character ID format,
 * technology format), then 12-byte repeating groups of an 8-byte IBM_500 GID and a 4-byte offset
 * to a length-prefixed US-ASCII character name. The parsing constructor joins the raw fields,
 * checks them against counts held in the shared FontControl, then reads the header and, unless the
 * format is CMAP_BINARY_CODE_POINT, the groups and names. updateFontControl writes the counts back
 * into that same FontControl. Serialization sizes one buffer with computeDataSize and fills it
 * with the write methods, so those must stay in step.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.DefaultSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldUtil;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.util.List;

public final class FontNameMap extends AbstractParsedStructuredField // CHECKSTYLE:IGNORE
{
  /**
   * Each repeating group holds an 8-byte GID followed by a 4-byte offset. Parsing rejects any
   * FontControl that gives another group length, and writing uses only this value.
   */
  private static final int REPEATING_GROUP_LENGTH = 12;

  /**
   * The constructor reads its counts from this object, and updateFontControl overwrites its group
   * length, name count and data count.
   */
  public FontControl mFontControl;
  public FNNCharacterIDFormat mCharacterIDFormat = FNNCharacterIDFormat.EBCDIC_GCGID;
  public FNNTechnologyFormat mTechnologyFormat;
  /**
   * Parallel with mCharacterNames for ASCII_CHARACTER_NAME: index i of each array describes the
   * same character. validateListSizes requires both arrays to have the same length. When a CMAP
   * map is parsed, both stay null.
   */
  public String[] mCharacterGIDs;
  public String[] mCharacterNames;

  /**
   * Leaves mTechnologyFormat null, so the caller must set it and the arrays before calling
   * updateFontControl, toString or writing; otherwise validateListSizes throws.
   */
  public FontNameMap()
  {
    super(13872009);
  }

  public FontNameMap(List<StructuredField> structuredFields, FontControl fontControl)
      throws IOException
  {
    super(13872009,new DefaultSFAccessor(new TripletContext(), structuredFields));

    mFontControl = fontControl;
    // Must run before the length comparison below, which unboxes mFNNDataCount and would fail on
    // null.
    checkFontControlSupported();

    byte[] data = StructuredFieldUtil.joinData(structuredFields);

    // The data count is only a lower bound, so trailing bytes are accepted; for example, a count
    // of 50 with 48 joined bytes throws.
    if (data.length < mFontControl.mFNNDataCount.intValue())
    {
      throw new AFPDataException("Error reading Name Map: Invalid data size (FNC mismatch).");
    }

    readFirstSection(data);
    readSecondAndThirdSection(data);
  }

  private void checkFontControlSupported() throws AFPDataException
  {
    if (mFontControl.mFNNRepeatingGroupLength.intValue() != REPEATING_GROUP_LENGTH)
    {
      throw new AFPDataException("Error reading Name Map: Invalid repeating group length.");
    }

    // CID-keyed fonts carry no repeating groups, so only other pattern technologies need a name
    // count.
    if (mFontControl.mPatternTechnologyIdentifier != FontControl.FOCAPatternTechnologyIdentifier.CID_KEYED_FONT
        && mFontControl.mFNNIBMNameCount == null)
    {
      throw new AFPDataException("Error reading Name Map: Missing FNN IBM name count.");
    }

    if (mFontControl.mFNNDataCount == null)
    {
      throw new AFPDataException("Error reading Name Map: Missing FNN data count.");
    }
  }

  private void readFirstSection(byte[] data) throws IOException, AFPDataException
  {
    if (data.length < 2)
    {
      throw new AFPDataException("Error reading Name Map: Invalid data size (first section).");
    }

    mCharacterIDFormat = FNNCharacterIDFormat.fromCode(ByteArrayUtil.getByte(data, 0));
    mTechnologyFormat = FNNTechnologyFormat.fromCode(ByteArrayUtil.getByte(data, 1));

    // The two settings must agree both ways: a CID-keyed font requires CMAP_BINARY_CODE_POINT, and
    // any other pattern technology must not use it.
    if ((mFontControl.mPatternTechnologyIdentifier == FontControl.FOCAPatternTechnologyIdentifier.CID_KEYED_FONT) != (mTechnologyFormat == FNNTechnologyFormat.CMAP_BINARY_CODE_POINT))
    {
      throw new AFPDataException("Error reading Name Map: Incompatible technology format.");
    }
  }

  private void readSecondAndThirdSection(byte[] data) throws AFPException
  {
    // A CMAP map here is only the two header bytes, so both arrays remain null.
    if (mTechnologyFormat == FNNTechnologyFormat.CMAP_BINARY_CODE_POINT)
    {
      return;
    }

    // Makes sure the header and every group fit; for example, 3 names need at least 2 + 3*12 = 38
    // bytes. The names are checked one group at a time.
    if (data.length < 2 + mFontControl.mFNNIBMNameCount.intValue() * mFontControl.mFNNRepeatingGroupLength.intValue())
    {
      throw new AFPDataException("Error reading Name Map: Invalid data size (second section).");
    }

    mCharacterGIDs = new String[mFontControl.mFNNIBMNameCount.intValue()];
    // Because of the early return, only ASCII_CHARACTER_NAME reaches this switch; the CMAP case is
    // not reached here.
    switch (mTechnologyFormat)
    {
      case ASCII_CHARACTER_NAME:
      {
        mCharacterNames = new String[mFontControl.mFNNIBMNameCount.intValue()];
        break;
      }

      case CMAP_BINARY_CODE_POINT:
      {
        break;
      }

      default:
        throw new IllegalStateException("Corrupted code.");
    }

    for (int index = 0; index < mFontControl.mFNNIBMNameCount.intValue(); index++)
    {
      // Groups start right after the two header bytes; for example, index 2 starts at 2 + 2*12 =
      // 26.
      int repeatingGroupOffset = 2 + index * mFontControl.mFNNRepeatingGroupLength.intValue();
      readRepeatingGroup(index, data, repeatingGroupOffset);
    }
  }

  private void readRepeatingGroup(int index, byte[] data, int offset) throws AFPException
  {
    String characterGID = ByteArrayUtil
      .getPaddedString(data, offset, 8, AFPCharsets.IBM_500);
    mCharacterGIDs[index] = characterGID;

    // The offset counts from the start of the joined data, not from the group. A value that
    // becomes negative after the int cast is rejected by the next check.
    int tsidOffset = (int)ByteArrayUtil.getDWord(data, offset + 8);

    if (tsidOffset < 0 || data.length <= tsidOffset)
    {
      throw new AFPDataException("Error reading Name Map: Invalid data size (third section).");
    }

    // The length byte counts itself, so a byte of 6 means 5 name bytes; a byte of 0 or 1 is
    // rejected below.
    final int tsidLength = ByteArrayUtil.getByte(data, tsidOffset) - 1;

    if (tsidLength <= 0)
    {
      throw new AFPDataException("Error reading Name Map: Invalid TSID length.");
    }

    // For example, offset 40 with length byte 6 needs at least 46 bytes of data.
    if (data.length < tsidOffset + tsidLength + 1)
    {
      throw new AFPDataException("Error reading Name Map: Invalid data size (third section).");
    }

    switch (mTechnologyFormat)
    {
      case ASCII_CHARACTER_NAME:
      {
        String characterName = ByteArrayUtil
          .getPaddedString(data, tsidOffset + 1, tsidLength, AFPCharsets.US_ASCII);
        mCharacterNames[index] = characterName;
        break;
      }

      default:
        throw new IllegalStateException("Corrupted code.");
    }
  }

  /**
   * Updates the FontControl to reflect the values stored in the NameMap object.
   */
  public void updateFontControl()
  {
    // Fails before any FontControl field changes, so an inconsistent map leaves the FontControl as
    // it was.
    validateListSizes();

    mFontControl.mFNNRepeatingGroupLength = REPEATING_GROUP_LENGTH;
    // Stays null for a CMAP map without GIDs, matching the case where the parser needs no name
    // count.
    mFontControl.mFNNIBMNameCount = mCharacterGIDs != null ? Integer.valueOf(mCharacterGIDs.length) : null;
    mFontControl.mFNNDataCount = computeDataSize();
  }

  @Override
  protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException
  {
    validateListSizes();

    // The buffer is sized exactly from the arrays, so the groups and names written below fill it
    // from the header to the end.
    byte[] data = new byte[computeDataSize()];

    writeFirstSection(data);
    writeSecondAndThirdSection(data);

    StructuredField sfToWrite = new StructuredField(13872009, 0, null, data);

    return sfToWrite;
  }

  private void writeFirstSection(byte[] data)
  {
    ByteArrayUtil.setByte(data, 0, mCharacterIDFormat.mCode);
    ByteArrayUtil.setByte(data, 1, mTechnologyFormat.mCode);
  }

  private void writeSecondAndThirdSection(byte[] data) throws AFPException
  {
    if (mTechnologyFormat == FNNTechnologyFormat.CMAP_BINARY_CODE_POINT)
    {
      return;
    }

    if (mCharacterGIDs == null)
    {
      throw new AFPDataException("Missing character GIDs - null is not allowed here.");
    }

    // Names are packed after all groups; for example, with two GIDs the groups sit at 2 and 14,
    // and the first name starts at 2 + 12*2 = 26.
    int repeatingGroupOffset = 2;
    int tsidOffset = 2 + REPEATING_GROUP_LENGTH * mCharacterGIDs.length;

    for (int index = 0; index < mCharacterGIDs.length; index++)
    {
      String characterGID = mCharacterGIDs[index];
      ByteArrayUtil.setPaddedString(data, repeatingGroupOffset, 8, AFPCharsets.IBM_500, characterGID);
      // Stores the absolute offset of this group's name, which readRepeatingGroup reads back at
      // the same position.
      ByteArrayUtil.setDWord(data, repeatingGroupOffset + 8, tsidOffset);
      repeatingGroupOffset += REPEATING_GROUP_LENGTH;

      switch (mTechnologyFormat)
      {
        case ASCII_CHARACTER_NAME:
        {
          String characterName = mCharacterNames[index];
          byte[] encodedTSID = characterName.getBytes(AFPCharsets.US_ASCII);
          // Mirrors the reader: "abc" writes a length byte of 4 followed by three bytes, and the
          // next name starts 4 bytes later.
          ByteArrayUtil.setByte(data, tsidOffset, encodedTSID.length + 1);
          System.arraycopy(encodedTSID, 0, data, tsidOffset + 1, encodedTSID.length);
          tsidOffset += encodedTSID.length + 1;
          break;
        }

        default:
          throw new IllegalStateException("Corrupted code.");
      }
    }
  }

  private int computeDataSize()
  {
    // Two header bytes plus 12 per group, plus 1 + length per name; for example, names "a" and
    // "bcd" with two GIDs give 2 + 24 + 2 + 4 = 32.
    int dataSize = 2 + REPEATING_GROUP_LENGTH * (mCharacterGIDs != null ? mCharacterGIDs.length : 0);

    switch (mTechnologyFormat)
    {
      case ASCII_CHARACTER_NAME:
      {
        // mCharacterNames is non-null here only because every caller runs validateListSizes first.
        for (String characterName : mCharacterNames)
        {
          dataSize += characterName.length() + 1;
        }

        break;
      }

      case CMAP_BINARY_CODE_POINT:
      {
        break;
      }

      default:
        throw new IllegalStateException("Corrupted code.");
    }

    return dataSize;
  }

  @Override
  public String toString()
  {
    // Throws for an inconsistent map instead of printing partial data, and also throws when the
    // technology format was never set.
    validateListSizes();

    StringBuilder builder = new StringBuilder();
    builder.append("Font Name Map");
    builder.append(" [characterIDFormat = ");
    builder.append(mCharacterIDFormat);
    builder.append(", technologyFormat = ");
    builder.append(mTechnologyFormat);

    // A map without GIDs, such as a parsed CMAP map, prints only the two formats.
    if (mCharacterGIDs != null)
    {
      builder.append(", characters = [");

      for (int i = 0; i < mCharacterGIDs.length; i++)
      {
        if (i > 0)
        {
          builder.append(",");
        }

        builder.append("\n    [");
        builder.append("GID = ");
        builder.append(FormatUtil.formatString(mCharacterGIDs[i]));

        switch (mTechnologyFormat)
        {
          case ASCII_CHARACTER_NAME:
          {
            builder.append(", name = ");
            builder.append(FormatUtil.formatString(mCharacterNames[i]));
            break;
          }

          case CMAP_BINARY_CODE_POINT:
          {
            break;
          }

          default:
            throw new IllegalStateException("Corrupted code.");
        }

        builder.append("]");
      }

      // Puts the closing bracket on its own line only when at least one entry was printed.
      if (mCharacterGIDs.length > 0)
      {
        builder.append("\n");
      }

      builder.append("]");
    }

    builder.append("]");

    return builder.toString();
  }

  /**
   * Guards serialization, updateFontControl and printing: the ASCII format needs both arrays
   * non-null and equal in length, while CMAP needs neither.
   */
  private void validateListSizes()
  {
    if (mTechnologyFormat == null)
    {
      throw new IllegalStateException("Corrupted code: Technology format not set.");
    }

    switch (mTechnologyFormat)
    {
      case ASCII_CHARACTER_NAME:
      {
        if (mCharacterGIDs == null || mCharacterNames == null)
        {
          throw new IllegalStateException("Missing character GIDs - null is not allowed here.");
        }

        if (mCharacterGIDs.length != mCharacterNames.length)
        {
          throw new IllegalStateException("Corrupted code: Array sizes differ.");
        }

        break;
      }

      case CMAP_BINARY_CODE_POINT:
      {
        break;
      }

      default:
        throw new IllegalStateException("Corrupted code.");
    }
  }

  /**
   * Maps the one-byte header code to a character ID format; each constant registers its code with
   * EnumCodes when it is built, which lets fromCode look it up.
   */
  public enum FNNCharacterIDFormat
  {
    /** FNN character identifiers are specified as EBCDIC font global character IDs. */
    EBCDIC_GCGID(0x02);

    public final int mCode;

    private FNNCharacterIDFormat(int code)
    {
      mCode = code;
      EnumCodes.register(mCode, this);
    }

    public static FNNCharacterIDFormat fromCode(int code) throws AFPEnumException
    {
      return EnumCodes.getEnumInstance(code, FNNCharacterIDFormat.class);
    }
  }

  /**
   * Maps the second header byte to a technology format and registers each code with EnumCodes when
   * the constant is built, for lookup through fromCode.
   */
  public enum FNNTechnologyFormat
  {
    /** Character technology format parameters are ASCII character names. */
    ASCII_CHARACTER_NAME(0x03),

    /**
     * Character technology format parameters follow the CMAP binary code point format.
     */
    CMAP_BINARY_CODE_POINT(0x05);

    public final int mCode;

    private FNNTechnologyFormat(int code)
    {
      mCode = code;
      EnumCodes.register(mCode, this);
    }

    public static FNNTechnologyFormat fromCode(int code) throws AFPEnumException
    {
      return EnumCodes.getEnumInstance(code, FNNTechnologyFormat.class);
    }
  }
}
