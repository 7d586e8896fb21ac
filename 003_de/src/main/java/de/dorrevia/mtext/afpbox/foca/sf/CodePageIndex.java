package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * This class represents a Code Page Index (CPI-SF) structured field.
 */
public final class CodePageIndex extends AbstractParsedStructuredField
{
   /**
    * This class provides information for a single graphic character in a code page.
    */
   public static final class CPIRepeatingGroup
   {
      /**
       * The GID that identifies a graphic character for which the associated code point value and, optionally, Unicode
       * scalar values are specified. The GID may be the name of a graphic symbol and can be used to indicate the same
       * character in various code pages.
       */
      public String mCharacterGID = null;

      /**
       * The graphic character use flags (CPFGUSE). These flags are used to specify properties of graphic characters.
       */
      public int mCharacterUseFlags = 0;

      /**
       * The code point value, specified as a hexadecimal number, of a graphic character in the code page. The value
       * identifies the location of the unique occurrence of a character within the code page. The length of the code
       * point value is specified in the CPIRPTGL field in the Code Page Control.
       */
      public int mCharacterCodePoint = 0;

      /**
       * An array of one or more Unicode scalar values for the character. Multiple Unicode scalar values represent
       * ligatures or User Defined Characters.
       */
      public int[] mUnicodeScalarValues = null;

      /**
       * Creates a new code page index repeating group.
       * <p>
       * @param pCharacterGID The character GID.
       * @param pCharacterUseFlags The character use flags.
       * @param pCharacterCodePoint The character code point as a two byte word.
       * @param pUnicodeScalarValues An array of zero or more unicode scalar values.
       */
      public CPIRepeatingGroup(String pCharacterGID, int pCharacterUseFlags, int pCharacterCodePoint,
            int[] pUnicodeScalarValues)
      {
         // The array is stored as given, not copied. Later changes by the caller therefore show
         // through this group, and through hashCode and equals.
         mCharacterGID = pCharacterGID;
         mCharacterUseFlags = pCharacterUseFlags;
         mCharacterCodePoint = pCharacterCodePoint;
         mUnicodeScalarValues = pUnicodeScalarValues;
      }

      /**
       * Copy constructor.
       * <p>
       * @param pRepeatingGroup Another repeating group.
       */
      public CPIRepeatingGroup(CPIRepeatingGroup pRepeatingGroup)
      {
         // The GID is a String and the flags and code point are ints. Only the array needs cloning
         // so that the copy does not share state with the source.
         mCharacterGID = pRepeatingGroup.mCharacterGID;
         mCharacterUseFlags = pRepeatingGroup.mCharacterUseFlags;
         mCharacterCodePoint = pRepeatingGroup.mCharacterCodePoint;
         mUnicodeScalarValues = pRepeatingGroup.mUnicodeScalarValues != null ?
               pRepeatingGroup.mUnicodeScalarValues.clone() : null;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         result = prime * result + mCharacterCodePoint;
         result = prime * result + Objects.hashCode(mCharacterGID);
         result = prime * result + mCharacterUseFlags;
         // hashCode and equals use the same four fields, with array content compared through
         // Arrays. A null array equals only another null array.
         result = prime * result + Arrays.hashCode(mUnicodeScalarValues);
         return result;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean equals(Object pObj)
      {
         if (this == pObj)
         {
            return true;
         }
         if (pObj == null || getClass() != pObj.getClass())
         {
            return false;
         }

         final CPIRepeatingGroup other = (CPIRepeatingGroup)pObj;

         if (!Objects.equals(mCharacterGID, other.mCharacterGID) || mCharacterUseFlags != other.mCharacterUseFlags
               || mCharacterCodePoint != other.mCharacterCodePoint
               || !Arrays.equals(mUnicodeScalarValues, other.mUnicodeScalarValues))
         {
            return false;
         }

         return true;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public String toString()
      {
         final StringBuilder sb = new StringBuilder();

         sb.append(String.format("CPIRepeatingGroup [characterGID=%s, " + "characterUseFlags=X'%02x', "
               + "characterCodePoint=X'%02x'", FormatUtil.formatString(mCharacterGID), mCharacterUseFlags,
               mCharacterCodePoint));

         if (mUnicodeScalarValues != null)
         {
            sb.append(", unicodeScalarValues=[");
            for (int i = 0; i < mUnicodeScalarValues.length; i++)
            {
               if (i > 0)
               {
                  sb.append(", ");
               }

               sb.append(String.format("X'%04x'", mUnicodeScalarValues[i]));
            }
            sb.append("]");
         }

         sb.append("]");
         return sb.toString();
      }
   }

   /**
    * The Code Page Control that specifies the format of the code page index.
    */
   public CodePageControl mCodePageControl;

   /**
    * The repeating groups of code page information.
    */
   public List<CPIRepeatingGroup> mRepeatingGroups;

   /**
    * Creates a new <code>CodePageIndex</code>.
    * <p>
    * @param pCodePageControl The associated Code Page Control.
    * @param pRepeatingGroups The repeating groups.
    */
   public CodePageIndex(CodePageControl pCodePageControl, List<CPIRepeatingGroup> pRepeatingGroups)
   {
      // The parsing constructor and internalToRawStructuredField pass the same identifier.
      super(13864071);
      mCodePageControl = pCodePageControl;
      mRepeatingGroups = pRepeatingGroups;
   }

   /**
    * Creates a new <code>CodePageIndex</code> by parsing a raw structured field.
    * <p>
    * @param pFieldAccessor The structured field accessor.
    * @param pCodePageControl The associated Code Page Control.
    * @throws IOException If an I/O error occurs.
    * @throws AFPDataException If the data structure is invalid.
    */
   public CodePageIndex(StructuredFieldAccessor pFieldAccessor, CodePageControl pCodePageControl) throws IOException
   {
      super(13864071, pFieldAccessor);
      // The control has to be set before the loop, because every group read after its GID depends
      // on the control's code point size and Unicode flag.
      mCodePageControl = pCodePageControl;
      final TripletContext triplets = pFieldAccessor.getTripletContext();
      final DataInputStream din = new DataInputStream(pFieldAccessor.getSegmentedDataAsStream());

      try
      {
         mRepeatingGroups = new ArrayList<>();
         CPIRepeatingGroup repeatingGroup;
         // The loop ends only when a read finds no bytes at a group boundary. Empty data yields an
         // empty list, not null.
         while ((repeatingGroup = readRepeatingGroup(din, triplets)) != null)
         {
            mRepeatingGroups.add(repeatingGroup);
         }
      }
      catch (EOFException e)
      {
         // Any truncated group ends up here. That includes a partial GID and an end of stream
         // inside the flags, code point, count or scalar values, which DataInputStream reports as
         // EOFException.
         throw new AFPDataException("Error reading Code Page Index: Invalid length.");
      }
   }

   /**
    * Reads a single repeating group of the structured field from the input stream.
    * <p>
    * @param pDin The data input stream to read from.
    * @param pTriplets The triplet context for character encoding.
    * @return The read repeating group or <code>null</code> if no more data is available in the stream.
    * @throws IOException If an IO error occurs.
    * @throws EOFException If unexpected end of input stream was reached.
    */
   private CPIRepeatingGroup readRepeatingGroup(DataInputStream pDin, TripletContext pTriplets) throws IOException
   {
      // Read character GID
      final byte[] rptGrpBuffer = new byte[8];
      int len = StreamUtil.readUntilDone(pDin, rptGrpBuffer);
      // Zero bytes means the stream ended exactly between groups. That is the only normal end of
      // the data.
      if (len <= 0)
      {
         return null; // There are no more repeating groups
      }
      else if (len < 8)
      {
         throw new EOFException();
      }
      // The group size follows from the control. It is 8 + 1 + 1 = 10 octets for single-byte and
      // 11 for double-byte. A Unicode type adds 1 count byte plus 4 per value, for example 10 + 1
      // + 4 = 15 for one value.
      String characterGID = ByteArrayUtil.getPaddedString(rptGrpBuffer, 0, 8, pTriplets.mCharset);

      // Read character use flags
      int characterUseFlags = pDin.readUnsignedByte();

      // Read character code point
      final CodePageControl.CPIRepeatingGroupLength rptGrpLength = mCodePageControl.mCPIRepeatingGroupLength;
      int characterCodePoint;
      if (rptGrpLength.mCodePointSize == 1)
      {
         characterCodePoint = pDin.readUnsignedByte();
      }
      else if (rptGrpLength.mCodePointSize == 2)
      {
         characterCodePoint = pDin.readUnsignedShort();
      }
      else
      {
         throw new IllegalStateException("Corrupted code.");
      }

      // Read unicode scalar values if present
      int[] unicodeScalarValues = null;
      if (rptGrpLength.mHasUnicodeScalarValues)
      {
         // The count is one unsigned byte, so 0 to 255 values follow. A count of 0 gives an empty
         // array, not null.
         final int n = pDin.readUnsignedByte();
         unicodeScalarValues = new int[n];
         for (int i = 0; i < n; i++)
         {
            final int unicodeScalarValue = pDin.readInt();
            unicodeScalarValues[i] = unicodeScalarValue;
         }
      }

      return new CPIRepeatingGroup(characterGID, characterUseFlags, characterCodePoint, unicodeScalarValues);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected StructuredField internalToRawStructuredField(TripletContext pTriplets) throws AFPException
   {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();

      try (final DataOutputStream out = new DataOutputStream(baos))
      {
         // Groups are written in list order with no separators or count. The reader relies only on
         // the fixed group layout to split them.
         for (CPIRepeatingGroup repeatingGroup : mRepeatingGroups)
         {
            writeRepeatingGroup(out, pTriplets, repeatingGroup);
         }
      }
      catch (IOException ex)
      {
         // Writing into a ByteArrayOutputStream does not raise IOException, so this is not treated
         // as a data error.
         throw new IllegalStateException("Corrupted code.");
      }

      return new StructuredField(13864071, 0, null, baos.toByteArray());
   }

   /**
    * Writes a repeating group to the output stream.
    * <p>
    * @param pOut The output stream to write to.
    * @param pTriplets The TripletContext with the character encoding.
    * @param pRepeatingGroup The repeating group to write.
    * @throws IOException If an IO error occurs.
    */
   private void writeRepeatingGroup(DataOutputStream pOut, TripletContext pTriplets, CPIRepeatingGroup pRepeatingGroup)
         throws IOException
   {
      final byte[] rptGrpBuffer = new byte[8];
      ByteArrayUtil.setPaddedString(rptGrpBuffer, 0, 8, pTriplets.mCharset, pRepeatingGroup.mCharacterGID);
      pOut.write(rptGrpBuffer);
      pOut.writeByte(pRepeatingGroup.mCharacterUseFlags);
      // The layout is taken from the control, not from the group. An array on a group is ignored
      // for non-Unicode types.
      final CodePageControl.CPIRepeatingGroupLength rptGrpLength = mCodePageControl.mCPIRepeatingGroupLength;

      if (rptGrpLength.mCodePointSize == 1)
      {
         // The code point must fit the control's size, because writeByte keeps only the low 8 bits
         // and writeShort only the low 16.
         pOut.writeByte(pRepeatingGroup.mCharacterCodePoint);
      }
      else if (rptGrpLength.mCodePointSize == 2)
      {
         pOut.writeShort(pRepeatingGroup.mCharacterCodePoint);
      }
      else
      {
         throw new IllegalStateException("Corrupted code.");
      }

      if (rptGrpLength.mHasUnicodeScalarValues)
      {
         // For Unicode types, every group needs a non-null array of at most 255 values. The count
         // byte keeps only the low 8 bits.
         pOut.writeByte(pRepeatingGroup.mUnicodeScalarValues.length);
         for (int unicodeScalarValue : pRepeatingGroup.mUnicodeScalarValues)
         {
            pOut.writeInt(unicodeScalarValue);
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString()
   {
      return "Code Page Index " + FormatUtil.formatListPretty(mRepeatingGroups);
   }
}
