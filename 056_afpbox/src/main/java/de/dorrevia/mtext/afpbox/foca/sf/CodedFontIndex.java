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
import java.util.List;
import java.util.Objects;

/**
 * Coded Font Index (X'D38C8A') structured field.
 * 
 * <pre>
 * Coded Font Index.
 * 
 * Each repeating group associates a Font Character Set name and a Code Page
 *     name with a section number. The repeating group length is taken from
 *     the preceding Coded Font Control.
 * </pre>
 */
public final class CodedFontIndex extends AbstractParsedStructuredField
{
    /**
     * Coded Font Index Repeating Group.
     */
    public static final class CFIRepeatingGroup
    {
        /** Font Character Set name, 8 bytes. */
        public String               mCharacterSetName   = null;

        /** Code Page name, 8 bytes. */
        public String               mCodePageName       = null;

        /**
         * Vertical size.
         * <pre>
         * Null if the field is zero in the data.
         * </pre>
         */
        public Integer              mVerticalSize       = null;

        /**
         * Horizontal scale.
         * <pre>
         * Null if the field is zero in the data.
         * </pre>
         */
        public Integer              mHorizontalScale    = null;

        /**
         * <pre>
         * Section Number.
         * </pre>
         */
        public int                  mSectionNumber      = 0;

        /**
         * Creates the repeating group.
         * 
         * @param characterSetName Font Character Set name.
         * @param codePageName Code Page name.
         * @param verticalSize Vertical size.
         * @param horizontalScale Horizontal scale.
         * @param sectionNumber Section Number.
         */
        public CFIRepeatingGroup(String characterSetName, String codePageName, Integer verticalSize, Integer horizontalScale, int sectionNumber)
        {
            mCharacterSetName = characterSetName;
            mCodePageName = codePageName;
            mVerticalSize = verticalSize;
            mHorizontalScale = horizontalScale;
            mSectionNumber = sectionNumber;
        }

        @Override
        public int hashCode()
        {
            // Sizes compare as Integer objects, so null and an explicitly stored zero are not
            // equal.
            return Objects.hash(mCharacterSetName, mCodePageName, mVerticalSize, mHorizontalScale, mSectionNumber);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            CFIRepeatingGroup other = (CFIRepeatingGroup) obj;
            return Objects.equals(mCharacterSetName, other.mCharacterSetName)
                && Objects.equals(mCodePageName, other.mCodePageName)
                && Objects.equals(mVerticalSize, other.mVerticalSize)
                && Objects.equals(mHorizontalScale, other.mHorizontalScale)
                && mSectionNumber == other.mSectionNumber;
        }

        @Override
        public String toString()
        {
            return String.format("CFIRepeatingGroup [characterSetName=%s, codePageName=%s, verticalSize=%s, horizontalScale=%s, sectionNumber=X'%02x']",
                FormatUtil.formatString(mCharacterSetName),
                FormatUtil.formatString(mCodePageName),
                mVerticalSize,
                mHorizontalScale,
                Integer.valueOf(mSectionNumber)
            );
        }
    }

    /** Control. */
    public CodedFontControl     mCodedFontControl   = null;

    /** Repeating groups. */
    public List<CFIRepeatingGroup>
                                mRepeatingGroups   = null;

    /**
     * Creates the structured field.
     */
    public CodedFontIndex(CodedFontControl codedFontControl, List<CFIRepeatingGroup> repeatingGroups)
    {
        // 13864074 is X'D38C8A', the identifier of this structured field.
        super(13864074);

        mCodedFontControl = codedFontControl;
        mRepeatingGroups = repeatingGroups;
    }

    /**
     * Parses the structured field.
     */
    public CodedFontIndex(StructuredFieldAccessor accessor, CodedFontControl codedFontControl) throws IOException
    {
        super(13864074, accessor);

        mCodedFontControl = codedFontControl;

        TripletContext tripletContext = accessor.getTripletContext();

        DataInputStream in = new DataInputStream(accessor.getSegmentedDataAsStream());
        try
        {
            mRepeatingGroups = new ArrayList<CodedFontIndex.CFIRepeatingGroup>();

            CFIRepeatingGroup repeatingGroup;
            while ((repeatingGroup = readRepeatingGroup(in, tripletContext)) != null)
                mRepeatingGroups.add(repeatingGroup);

            // At least one repeating group is required, so empty segmented data is rejected here,
            // unlike in Code Page Index.
            if (mRepeatingGroups.isEmpty())
                throw new AFPDataException("Error reading Coded Font Index: No repeating group.");
        }
        catch (EOFException e)
        {
            throw new AFPDataException("Error reading Coded Font Index: Invalid length.");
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
    private CFIRepeatingGroup readRepeatingGroup(DataInputStream in, TripletContext tripletContext)
        throws IOException
    {
        int repeatingGroupLength = mCodedFontControl.mCFIRepeatingGroupLength;
        // A group shorter than 25 bytes cannot hold the section number at offset 24. The layout
        // is: 0-7 character set name, 8-15 code page name, 16-17 vertical size, 18-19 horizontal
        // scale, 24 section number. Bytes 20-23 and anything past 24 are skipped. The check runs
        // before any data is read, so a bad length fails even on empty data.
        if (repeatingGroupLength < 25)
            throw new AFPDataException("Error reading Coded Font Index: Invalid repeating group length.");

        byte[] data = new byte[repeatingGroupLength];
        int count = StreamUtil.readUntilDone(in, data);
        // Zero bytes read means the data ended on a group boundary. A partial group becomes an
        // EOFException, which the constructor reports as an invalid length.
        if (count <= 0)
            return null;
        if (count < data.length)
            throw new EOFException();

        // Character set name.
        String characterSetName = ByteArrayUtil.getPaddedString(data, 0, 8, tripletContext.mCharset);

        // Code page name.
        String codePageName = ByteArrayUtil.getPaddedString(data, 8, 8, tripletContext.mCharset);

        // Vertical size.
        Integer verticalSize = ByteArrayUtil.getWord(data, 16);
        // A zero word becomes null, and writeRepeatingGroup writes null back as zero, so the value
        // round-trips.
        if (verticalSize.intValue() == 0)
            verticalSize = null;

        // Horizontal scale.
        Integer horizontalScale = ByteArrayUtil.getWord(data, 18);
        if (horizontalScale.intValue() == 0)
            horizontalScale = null;

        // Section number.
        int sectionNumber = ByteArrayUtil.getByte(data, 24);

        return new CFIRepeatingGroup(characterSetName, codePageName, verticalSize, horizontalScale, sectionNumber);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try (DataOutputStream out = new DataOutputStream(baos))
        {
            for (CFIRepeatingGroup repeatingGroup : mRepeatingGroups)
                writeRepeatingGroup(out, context, repeatingGroup);
        }
        catch (AFPException e)
        {
            // The group-length error is passed on unchanged instead of being turned into the
            // IllegalStateException below.
            throw e;
        }
        catch (IOException e)
        {
            // Should never occur.
            throw new IllegalStateException("Corrupted code.", e);
        }

        return new StructuredField(13864074, 0, null, baos.toByteArray());
    }

    private void writeRepeatingGroup(DataOutputStream out, TripletContext tripletContext, CFIRepeatingGroup repeatingGroup)
        throws IOException
    {
        int repeatingGroupLength = mCodedFontControl.mCFIRepeatingGroupLength;
        // Writing supports only 25-byte groups. The check runs once per group, so an empty list is
        // written without it.
        if (repeatingGroupLength != 25)
            throw new AFPDataException("Error reading Coded Font Index: Invalid repeating group length.");

        // Bytes 20 to 23 are never set and go out as zero.
        byte[] data = new byte[repeatingGroupLength];

        // Character set name.
        ByteArrayUtil.setPaddedString(data, 0, 8, tripletContext.mCharset, repeatingGroup.mCharacterSetName);

        // Code page name.
        ByteArrayUtil.setPaddedString(data, 8, 8, tripletContext.mCharset, repeatingGroup.mCodePageName);

        // Vertical size.
        ByteArrayUtil.setWord(data, 16, repeatingGroup.mVerticalSize != null ? repeatingGroup.mVerticalSize.intValue() : 0);

        // Horizontal scale.
        ByteArrayUtil.setWord(data, 18, repeatingGroup.mHorizontalScale != null ? repeatingGroup.mHorizontalScale.intValue() : 0);

        // Section number.
        ByteArrayUtil.setByte(data, 24, repeatingGroup.mSectionNumber);

        out.write(data);
    }

    @Override
    public String toString()
    {
        return "Coded Font Index " + FormatUtil.formatListPretty(mRepeatingGroups);
    }
}
