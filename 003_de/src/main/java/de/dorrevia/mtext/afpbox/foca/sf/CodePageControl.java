package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a Code Page Control (CPC-SF) structured field.
 */
public final class CodePageControl extends AbstractParsedStructuredField
{
   /**
    * Constants for the CPIRPTGL (Code Page Index Repeating Group Length) specifying the type of information included in
    * each repeating group of the corresponding Code Page Index (CPI-SF).
    */
   public static enum CPIRepeatingGroupLength
   {
      /**
       * Specifies that a code page index contains 10 octets of information for each associated character.
       */
      SINGLE_BYTE_CODE_POINT(0x0a, 1, false),
      /**
       * Specifies that a code page index contains 11 octets of information for each associated character.
       */
      DOUBLE_BYTE_CODE_POINT(0x0b, 2, false),
      /**
       * Same as {@link #SINGLE_BYTE_CODE_POINT}, with the additional information of the Unicode scalar values for each
       * character.
       */
      SINGLE_BYTE_CODE_POINT_UNICODE(0xfe, 1, true),
      /**
       * Same as {@link #DOUBLE_BYTE_CODE_POINT}, with the additional information of the Unicode scalar values for each
       * character.
       */
      DOUBLE_BYTE_CODE_POINT_UNICODE(0xff, 2, true);

      /**
       * The AFP code of the enum constant.
       */
      public final int mCode;

      /**
       * The code point size of the enum constant (in octets).
       */
      public final int mCodePointSize;

      /**
       * Specifies if the enum constant implies the addition of Unicode scalar values for each character.
       */
      public final boolean mHasUnicodeScalarValues;

      /**
       * Private constructor.
       * <p>
       * @param pCode The AFP code of the enum constant.
       */
      private CPIRepeatingGroupLength(int pCode, int pCodePointSize, boolean pHasUnicodeScalarValues)
      {
         mCode = pCode;
         mCodePointSize = pCodePointSize;
         mHasUnicodeScalarValues = pHasUnicodeScalarValues;
         // Each constant registers itself under its code so that fromCode can map a raw CPIRPTGL
         // byte back to a constant. The codes must therefore stay distinct across constants.
         EnumCodes.register(mCode, this);
      }

      /**
       * Gets the enum constant for a specific AFP code.
       * <p>
       * @param pCode The AFP code.
       * @return The enum constant matching the code.
       * @throws AFPEnumException If the code is unknown.
       */
      public static CPIRepeatingGroupLength fromCode(int pCode) throws AFPEnumException
      {
         // An unregistered code, such as any byte other than 0x0a, 0x0b, 0xfe or 0xff, ends in
         // AFPEnumException rather than null.
         final CPIRepeatingGroupLength result = EnumCodes.getEnumInstance(pCode, CPIRepeatingGroupLength.class);
         return result;
      }
   }

   /**
    * Defines the values for the different byte-flags reserved for bit flags.
    */
   public static class CodePageUseFlags
   {
      /**
       * Indicates that the graphic character code points specified by the associated font are in sort order.
       */
      public static final int SORT_ORDER_CODE_POINTS = 0x80;

      /**
       * Indicates that the presentation space is enabled for variable space character increment. The variable space
       * character increment is specified using the MCF-SF and SHS-SF structured fields.
       */
      public static final int VARIABLE_SPACE_ENABLE = 0x08;

      /**
       * Private constructor.
       */
      private CodePageUseFlags()
      {
      }
   }

   /**
    * A logger for logging messages.
    */
   private static final Log mLog = LogFactory.getLog(CodePageControl.class);

   /**
    * Default graphic character GID: A GID that identifies the single-byte or double-byte character used as the default
    * character for this code page.
    */
   public String mDefaultGraphicCharacterGID;

   /**
    * Default character use flags (DEFCUPFG).
    */
   public int mDefaultCharacterUseFlags;

   /**
    * The type of code point information associated with each graphic character in the code page.
    */
   public CPIRepeatingGroupLength mCPIRepeatingGroupLength;

   /**
    * Specifies the code point of the space character in this code page identified by the GID in the first repeating
    * group of the Code Page Index.
    */
   public int mSpaceCharacterCodePoint;

   /**
    * Specifies properties of the font specified by the associated code page, such as whether the code point values are
    * sort order.
    */
   public int mCodePageUseFlags;

   /**
    * Optional default Unicode scalar value associated with this code page. The default Unicode scalar value specifies
    * the character in the presentation space on which a no-operation (NOP) function is performed when neither code
    * page information (in the first repeating group of the associated Code Page Index) nor font vector information can
    * be found.
    */
   public Integer mDefaultUnicodeScalarValue;

   /**
    * Creates a new <code>CodePageControl</code> with some initial values.
    */
   public CodePageControl()
   {
      // The parsing constructor and internalToRawStructuredField pass the same identifier, so all
      // three must change together.
      super(13870983);
      mDefaultCharacterUseFlags = 0xe0;
      // With a single-byte type and a null Unicode value, the default field serializes to the
      // 13-byte form.
      mCPIRepeatingGroupLength = CPIRepeatingGroupLength.SINGLE_BYTE_CODE_POINT;
      mSpaceCharacterCodePoint = 0x40;
      mCodePageUseFlags = CodePageUseFlags.VARIABLE_SPACE_ENABLE;
      mDefaultUnicodeScalarValue = null;
   }

   /**
    * Creates a new <code>CodePageControl</code> by parsing a raw structured field.
    * <p>
    * @param pFieldAccessor The structured field accessor.
    * @throws IOException If an I/O error occurs.
    * @throws AFPDataException If the data structure is invalid.
    * @throws AFPEnumException If the binary data can't be mapped to an enum value.
    */
   public CodePageControl(StructuredFieldAccessor pFieldAccessor) throws IOException
   {
      super(13870983, pFieldAccessor);

      final InputStream is = pFieldAccessor.getSegmentedDataAsStream();

      // The buffer holds 17 bytes, the longest accepted layout. Bytes 0-7 are the GID, 8 the use
      // flags, 9 the CPIRPTGL code, 10-11 the space code point, 12 the code page flags and 13-16
      // the Unicode scalar value.
      final byte[] rawData = new byte[17];
      final int len = StreamUtil.readUntilDone(is, rawData);

      // Only 13 or 17 bytes are accepted. The extra read detects data beyond the 17 bytes the
      // buffer can hold. Because of short-circuiting, that read happens only once the length has
      // already passed.
      if ((len != 13 && len != 17) || is.read() != -1)
      {
         throw new AFPDataException("Error reading Code Page Control: Invalid length.");
      }

      final TripletContext triplets = pFieldAccessor.getTripletContext();

      mDefaultGraphicCharacterGID = ByteArrayUtil.getPaddedString(rawData, 0, 8, triplets.mCharset);
      mDefaultCharacterUseFlags = ByteArrayUtil.getByte(rawData, 8);
      mCPIRepeatingGroupLength = CPIRepeatingGroupLength.fromCode(ByteArrayUtil.getByte(rawData, 9));

      // For single-byte code points, bytes 10 and 11 must carry the same value, for example 0x40
      // 0x40. Any other pair is rejected.
      if (mCPIRepeatingGroupLength.mCodePointSize == 1)
      {
         mSpaceCharacterCodePoint = ByteArrayUtil.getByte(rawData, 10);

         if (ByteArrayUtil.getByte(rawData, 11) != mSpaceCharacterCodePoint)
         {
            throw new AFPDataException("Error reading Code Page Control: Invalid space character specification.");
         }
      }
      else if (mCPIRepeatingGroupLength.mCodePointSize == 2)
      {
         mSpaceCharacterCodePoint = ByteArrayUtil.getWord(rawData, 10);
      }
      else
      {
         // Every constant has a code point size of 1 or 2, so this branch is reached only if a
         // constant with another size is added.
         throw new IllegalStateException("Corrupted code.");
      }

      mCodePageUseFlags = ByteArrayUtil.getByte(rawData, 12);

      // Unicode group types require the 17-byte form. A non-Unicode type with 17 bytes is only
      // logged, and its value is still read below.
      if (mCPIRepeatingGroupLength.mHasUnicodeScalarValues && len < 17)
      {
         throw new AFPDataException("Error reading Code Page Control: Invalid length.");
      }
      else if (!mCPIRepeatingGroupLength.mHasUnicodeScalarValues && len > 13)
      {
         mLog.warn(String.format(
               "Code Page Control repeating group contains unicode scalar values but shouldn't "
                     + "for CPIRepeatingGroupLength %s.", mCPIRepeatingGroupLength));
      }

      // The length check above leaves only 13 or 17 here.
      if (len == 13)
      {
         mDefaultUnicodeScalarValue = null;
      }
      else if (len == 17)
      {
         mDefaultUnicodeScalarValue = Integer.valueOf(ByteArrayUtil.getInt(rawData, 13));
      }
      else
      {
         throw new IllegalStateException("Corrupted code.");
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected StructuredField internalToRawStructuredField(TripletContext pTriplets) throws AFPException
   {
      // The length follows whether a default Unicode value is set, not the group type. A Unicode
      // group type therefore needs mDefaultUnicodeScalarValue set for the parsing constructor to
      // accept the output.
      final byte[] rawData = new byte[mDefaultUnicodeScalarValue != null ? 17 : 13];

      ByteArrayUtil.setPaddedString(rawData, 0, 8, pTriplets.mCharset, mDefaultGraphicCharacterGID);
      ByteArrayUtil.setByte(rawData, 8, mDefaultCharacterUseFlags);
      ByteArrayUtil.setByte(rawData, 9, mCPIRepeatingGroupLength.mCode);

      if (mCPIRepeatingGroupLength.mCodePointSize == 1)
      {
         // The single-byte form writes the space code point twice, matching the equality check in
         // the parsing constructor.
         ByteArrayUtil.setByte(rawData, 10, mSpaceCharacterCodePoint);
         ByteArrayUtil.setByte(rawData, 11, mSpaceCharacterCodePoint);
      }
      else if (mCPIRepeatingGroupLength.mCodePointSize == 2)
      {
         ByteArrayUtil.setWord(rawData, 10, mSpaceCharacterCodePoint);
      }
      else
      {
         throw new IllegalStateException("Corrupted code.");
      }

      ByteArrayUtil.setByte(rawData, 12, mCodePageUseFlags);

      // rawData has 17 bytes only when the value is non-null, so intValue never sees null here.
      if (rawData.length >= 17)
      {
         ByteArrayUtil.setDWord(rawData, 13, mDefaultUnicodeScalarValue.intValue());
      }

      return new StructuredField(13870983, 0, null, rawData);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString()
   {
      // %02x shows at least two hex digits, so double-byte space code points appear with four, for
      // example X'0040'.
      return String.format("Code Page Control [defaultGraphicCharacterGID = %s, " + "defaultCharacterUseFlags = X'%02x', "
            + "cpiRepeatingGroupLength = %s, " + "spaceCharacterCodePoint = X'%02x', " + "codePageUseFlags = X'%02x', "
            + "defaultUnicodeScalarValue = %s]", FormatUtil.formatString(mDefaultGraphicCharacterGID),
            mDefaultCharacterUseFlags, mCPIRepeatingGroupLength, mSpaceCharacterCodePoint, mCodePageUseFlags,
            FormatUtil.formatHex4Digit(mDefaultUnicodeScalarValue));
   }
}
