/*
 * Decodes a fixed-layout Map Coded Font field into MCFRepeatingGroup objects appended to the
 * inherited mRepeatingGroups list. The data starts with a one-byte group length of 28 or 30 and
 * three reserved bytes. Whole groups of that length follow until the stream ends. Name fields are
 * decoded with the charset taken from the accessor's triplet context.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Map Coded Font (Format 1).
 */
public final class MapCodedFontFormat1 extends AbstractMapCodedFont {

    /**
     * Creates an empty instance for writing.
     */
    public MapCodedFontFormat1() {
        super(13873546);
    }

    /**
     * Creates an instance by reading a raw structured field.
     *
     * @param sfAccessor accessor holding the data of a raw structured field
     * @throws IOException          for I/O problems
     * @throws AFPDataException     for unexpected or invalid data
     */
    public MapCodedFontFormat1(StructuredFieldAccessor sfAccessor) throws IOException {
        super(13873546, sfAccessor);

        Charset currentCharset = sfAccessor.getTripletContext().mCharset;

        InputStream dataStream = sfAccessor.getSegmentedDataAsStream();
        // read() returns -1 on an empty stream, so a negative value means the field has no data at
        // all.
        int repeatingGroupLength = dataStream.read();
        if (repeatingGroupLength < 0) {
            throw new AFPDataException("Error reading Map Coded Font Format 1: No data.");
        }
        // A 30-byte group carries a two-byte rotation word at offsets 28-29. A 28-byte group
        // leaves mCharacterRotation null.
        if (repeatingGroupLength != 28 && repeatingGroupLength != 30) {
            throw new AFPDataException("Error reading Map Coded Font Format 1: Invalid repeating group length.");
        }

        if (StreamUtil.trySkipNBytes(dataStream, 3L) < 3L) { // reserved bytes
            throw new AFPDataException("Error reading Map Coded Font Format 1: End of stream in reserved data.");
        }

        // One buffer is reused for every group. It is always fully overwritten, because any short
        // read throws before the buffer is used.
        byte[] data = new byte[repeatingGroupLength];
        int rgLength;
        // The loop ends only when readUntilDone returns a negative value. A trailing partial
        // group, including one of 0 bytes, is rejected below rather than silently dropped.
        while ((rgLength = StreamUtil.readUntilDone(dataStream, data)) >= 0) {
            if (rgLength < repeatingGroupLength) {
                throw new AFPDataException("Error reading Map Coded Font Format 1: Insufficient data.");
            }
            MCFRepeatingGroup repeatingGroup = new MCFRepeatingGroup();
            // Layout per group: offset 0 holds the local ID and offset 2 the section number.
            // Offsets 1 and 3 are not read. Names occupy 8 bytes each at offsets 4, 12 and 20.
            repeatingGroup.mResourceLocalID = ByteArrayUtil.getByte(data, 0);
            repeatingGroup.mCodedFontSectionNumber = AFPSpecialValues.replace(ByteArrayUtil.getByte(data, 2), 0, null);
            repeatingGroup.mCodedFontNameReference = getPaddedStringOrNull(data, 4, 8, currentCharset);
            repeatingGroup.mCodePageNameReference = getPaddedStringOrNull(data, 12, 8, currentCharset);
            repeatingGroup.mCharacterSetNameReference = getPaddedStringOrNull(data, 20, 8, currentCharset);
            repeatingGroup.mCharacterRotation =
                    (repeatingGroupLength >= 30) ? AFPRotation.fromRaw(ByteArrayUtil.getWord(data, 28)) : null;

            // A group that fails validation aborts the whole constructor, so no partially filled
            // instance is returned.
            repeatingGroup.validate();

            mRepeatingGroups.add(repeatingGroup);
        }
    }

    /**
     * Returns null when the first two bytes of the field are 0xFFFF, for example FF FF 40 40 ...
     * gives null. Only that first word is tested; the other six bytes are not checked.
     */
    private String getPaddedStringOrNull(byte[] data, int position, int length, Charset currentCharset) {
        if (ByteArrayUtil.getWord(data, position) != 0xFFFF) {
            return ByteArrayUtil.getPaddedString(data, position, length, currentCharset);
        } else {
            return null;
        }
    }
}
