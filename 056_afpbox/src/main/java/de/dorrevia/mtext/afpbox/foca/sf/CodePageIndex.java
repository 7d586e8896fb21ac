/*
 * Parses and serializes the Code Page Index as a list of repeating groups. Each group maps an
 * 8-byte character GID to use flags, a code point and optional Unicode scalar values. The group
 * layout is not stored here; it is read from the attached Code Page Control on every read and
 * write. The control's code point size picks a 1- or 2-byte code point, and its Unicode flag
 * decides whether a count byte and 4-byte values follow. The parsing constructor calls
 * readRepeatingGroup until the data ends, and internalToRawStructuredField writes the groups back
 * through writeRepeatingGroup, so the control must be set and keep the same layout between the
 * two.
 */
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
 * Code Page Index (X'D38C87') structured field.
 * 
 * <pre>
 * Code Page Index.
 * 
 * Consists of repeating groups whose layout is given by the preceding
 *     Code Page Control.
 * </pre>
 */
public final class CodePageIndex extends AbstractParsedStructuredField
{
    /**
     * Code Page Index Repeating Group.
     * 
     * <pre>
     * Code Page Index Repeating Group.
     * 
     * Maps a graphic character GID to its code point and, optionally,
     *     to Unicode scalar values.
     * </pre>
     */
    public static final class CPIRepeatingGroup
    {
        /** Graphic character GID, 8 bytes. */
        public String       mCharacterGID           = null;

        /** Character Use Flags. */
        public int          mCharacterUseFlags      = 0;

        /** Character Code Point. */
        public int          mCharacterCodePoint     = 0;

        /**
         * <pre>
         * Unicode Scalar Values.
         * 
         * Each Unicode Scalar Value is a 32-bit value.
         * Present only if the Code Page Control declares Unicode Scalar Values;
         *     preceded in the data by a one-byte count.
         * </pre>
         */
        public int[]        mUnicodeScalarValues    = null;

        /**
         * Creates the repeating group.
         */
        public CPIRepeatingGroup(String characterGID, int characterUseFlags, int characterCodePoint, int[] unicodeScalarValues)
        {
            // The array is stored by reference, unlike in the copy constructor, so later changes
            // to the caller's array show in this group.
            mCharacterGID = characterGID;
            mCharacterUseFlags = characterUseFlags;
            mCharacterCodePoint = characterCodePoint;
            mUnicodeScalarValues = unicodeScalarValues;
        }

        /**
         * Creates a copy.
         */
        public CPIRepeatingGroup(CPIRepeatingGroup repeatingGroup)
        {
            mCharacterGID = repeatingGroup.mCharacterGID;
            mCharacterUseFlags = repeatingGroup.mCharacterUseFlags;
            mCharacterCodePoint = repeatingGroup.mCharacterCodePoint;
            // Only the scalar value array is cloned, since it is the one mutable field; the GID
            // string is immutable and the other fields are primitives.
            mUnicodeScalarValues = repeatingGroup.mUnicodeScalarValues != null ? repeatingGroup.mUnicodeScalarValues.clone() : null;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Hashes the same four fields that equals compares, so equal groups hash alike;
            // Arrays.hashCode gives 0 for a null array.
            result = prime * result + mCharacterCodePoint;
            result = prime * result + Objects.hashCode(mCharacterGID);
            result = prime * result + mCharacterUseFlags;
            result = prime * result + Arrays.hashCode(mUnicodeScalarValues);
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            CPIRepeatingGroup other = (CPIRepeatingGroup) obj;
            // Arrays.equals treats two null arrays as equal but a null and an empty array as
            // different, so a group parsed with a count of 0 does not equal one built with null
            // scalar values.
            return Objects.equals(mCharacterGID, other.mCharacterGID)
                && mCharacterUseFlags == other.mCharacterUseFlags
                && mCharacterCodePoint == other.mCharacterCodePoint
                && Arrays.equals(mUnicodeScalarValues, other.mUnicodeScalarValues);
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            // %02x sets only a minimum width, so a two-byte code point 0x1F4 prints as X'1f4' and
            // a one-byte 0x41 prints as X'41'.
            builder.append(String.format("CPIRepeatingGroup [characterGID=%s, characterUseFlags=X'%02x', characterCodePoint=X'%02x'",
                FormatUtil.formatString(mCharacterGID),
                Integer.valueOf(mCharacterUseFlags),
                Integer.valueOf(mCharacterCodePoint)
            ));

            // A null array leaves the scalar value list out entirely, while an empty array prints
            // as an empty pair of brackets.
            if (mUnicodeScalarValues != null)
            {
                builder.append(", unicodeScalarValues=[");
                for (int i = 0; i < mUnicodeScalarValues.length; i++)
                {
                    if (i > 0)
                        builder.append(", ");
                    builder.append(String.format("X'%04x'", Integer.valueOf(mUnicodeScalarValues[i])));
                }
                builder.append("]");
            }

            builder.append("]");
            return builder.toString();
        }
    }

    /** Control. */
    public CodePageControl    mCodePageControl    = null;

    /** Repeating groups. */
    public List<CPIRepeatingGroup>           mRepeatingGroups    = null;

    /**
     * Creates the structured field.
     */
    public CodePageIndex(CodePageControl codePageControl, List<CPIRepeatingGroup> repeatingGroups)
    {
        // Builds the field from values in memory; codePageControl must be non-null before
        // serialization, because writeRepeatingGroup reads its group layout.
        super(13864071);

        mCodePageControl = codePageControl;
        mRepeatingGroups = repeatingGroups;
    }

    /**
     * Parses the structured field.
     */
    public CodePageIndex(StructuredFieldAccessor accessor, CodePageControl codePageControl) throws IOException
    {
        super(13864071, accessor);

        // Set before the loop because readRepeatingGroup takes the code point size and Unicode
        // flag from this control for every group.
        mCodePageControl = codePageControl;

        // Only the charset of this context is used, to decode the GIDs; no triplets are parsed for
        // this field.
        TripletContext tripletContext = accessor.getTripletContext();

        DataInputStream in = new DataInputStream(accessor.getSegmentedDataAsStream());
        try
        {
            mRepeatingGroups = new ArrayList<CodePageIndex.CPIRepeatingGroup>();

            CPIRepeatingGroup repeatingGroup;
            // A null result means the stream ended exactly on a group boundary, so empty data
            // yields an empty list rather than an error.
            while ((repeatingGroup = readRepeatingGroup(in, tripletContext)) != null)
                mRepeatingGroups.add(repeatingGroup);
        }
        catch (EOFException e)
        {
            // Catches an EOFException from a partial GID and also from a truncated flag, code
            // point, count or scalar value read, and turns it into a data error.
            throw new AFPDataException("Error reading Code Page Index: Invalid length.");
        }
    }

    /**
     * Reads a repeating group from a stream.
     * 
     * @param in The input stream.
     * @return The repeating group or null.
     * @throws EOFException Stream has wrong length.
     * @throws IOException
     */
    private CPIRepeatingGroup readRepeatingGroup(DataInputStream in, TripletContext tripletContext)
        throws IOException
    {
        byte[] data = new byte[8];
        int count = StreamUtil.readUntilDone(in, data);
        // A count of zero or less means nothing was left to read, which is a clean end; 1 to 7
        // bytes means the group was cut inside its GID.
        if (count <= 0)
            return null;
        if (count < data.length)
            throw new EOFException();

        String characterGID = ByteArrayUtil.getPaddedString(data, 0, 8, tripletContext.mCharset);
        // For example, with code point size 2 and Unicode values present with a count of 1, one
        // group takes 8 + 1 + 2 + 1 + 4 = 16 bytes.
        int characterUseFlags = in.readUnsignedByte();

        CodePageControl.CPIRepeatingGroupLength lengthDefinition = mCodePageControl.mCPIRepeatingGroupLength;

        int characterCodePoint;
        if (lengthDefinition.mCodePointSize == 1)
            characterCodePoint = in.readUnsignedByte();
        else if (lengthDefinition.mCodePointSize == 2)
            characterCodePoint = in.readUnsignedShort();
        else
            throw new IllegalStateException("Corrupted code.");

        int unicodeScalarValues[] = null;
        if (lengthDefinition.mHasUnicodeScalarValues)
        {
            // The count is one unsigned byte, so a group holds 0 to 255 scalar values; a count of
            // 0 gives an empty array, not null.
            int count2 = in.readUnsignedByte();
            unicodeScalarValues = new int[count2];
            for (int i = 0; i < count2; i++)
            {
                // readInt reads 4 bytes big-endian, so a value with the top bit set becomes a
                // negative int.
                int scalarValue = in.readInt();
                unicodeScalarValues[i] = scalarValue;
            }
        }

        return new CPIRepeatingGroup(characterGID, characterUseFlags, characterCodePoint, unicodeScalarValues);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException
    {
        // Only segmented data is produced; the raw field is built with no triplets.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try (DataOutputStream out = new DataOutputStream(baos))
        {
            for (CPIRepeatingGroup repeatingGroup : mRepeatingGroups)
                writeRepeatingGroup(out, context, repeatingGroup);
        }
        catch (IOException e)
        {
            // Should never occur.
            throw new IllegalStateException("Corrupted code.");
        }

        return new StructuredField(13864071, 0, null, baos.toByteArray());
    }

    private void writeRepeatingGroup(DataOutputStream out, TripletContext tripletContext, CPIRepeatingGroup repeatingGroup)
        throws IOException
    {
        // The GID is padded into a fixed 8-byte buffer so that each group keeps the 8-byte width
        // that readRepeatingGroup expects.
        byte[] characterGID = new byte[8];
        ByteArrayUtil.setPaddedString(characterGID, 0, 8, tripletContext.mCharset, repeatingGroup.mCharacterGID);
        out.write(characterGID);
        out.writeByte(repeatingGroup.mCharacterUseFlags);
        // The layout is taken from the control at write time, so the bytes follow the control's
        // current settings, not the layout the groups were parsed with.
        CodePageControl.CPIRepeatingGroupLength lengthDefinition = mCodePageControl.mCPIRepeatingGroupLength;
        if (lengthDefinition.mCodePointSize == 1)
            out.writeByte(repeatingGroup.mCharacterCodePoint);
        else if (lengthDefinition.mCodePointSize == 2)
            out.writeShort(repeatingGroup.mCharacterCodePoint);
        else
            throw new IllegalStateException("Corrupted code.");
        if (lengthDefinition.mHasUnicodeScalarValues)
        {
            // The count goes out as one byte ahead of the values, which is the layout
            // readRepeatingGroup reads back.
            out.writeByte(repeatingGroup.mUnicodeScalarValues.length);
            for (int scalarValue : repeatingGroup.mUnicodeScalarValues)
                out.writeInt(scalarValue);
        }
    }

    @Override
    public String toString()
    {
        return "Code Page Index " + FormatUtil.formatListPretty(mRepeatingGroups);
    }
}
