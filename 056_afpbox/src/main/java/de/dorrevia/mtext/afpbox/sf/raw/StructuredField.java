package de.dorrevia.mtext.afpbox.sf.raw;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.exceptions.AFPStructuredFieldException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.io.SegmentedInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Arrays;

/**
 * A raw AFP structured field: type ID, flag byte, optional SFI extension and the data with any
 * padding still attached. The fields are public and mutable, and this constructor and the
 * four-argument one keep the arrays they are given.
 */
public final class StructuredField {
    public static final int FLAG_SFI_EXTENSION = 0x80;
    public static final int FLAG_SEGMENTATION = 0x20;
    public static final int FLAG_PADDING = 0x08;
    private static final int FLAGS_RESERVED = 0x57;

    // TypeID with the class code 0xD3 in the upper 16 bits and type code and category in the lower 16 bits
    public int mTypeID;
    // Flag byte with bits 0x80 (SFI extension), 0x20 (segmentation) and 0x08 (padding) set according to the contents.
    public int mFlagByte;
    // Data for the SFI extension or null if not present
    public byte[] mExtData;
    // Data which may be padded according to the padding flag; the padding length is stored at its end
    public byte[] mDataWithPadding;

    /**
     * Deep copy: both arrays are copied, so changes to the copy never reach the source.
     */
    public StructuredField(StructuredField src) {
        this(src.mTypeID, src.mFlagByte, src.mExtData == null ? null : Arrays.copyOf(src.mExtData, src.mExtData.length), Arrays.copyOf(src.mDataWithPadding, src.mDataWithPadding.length));
    }
    
    public StructuredField(int typeID) {
        this(typeID, 0, null, new byte[0]);
    }
    
    public StructuredField(int typeID, int flagByte, byte[] extData, byte[] dataWithPadding) {
        this.mTypeID = typeID;
        this.mFlagByte = flagByte;
        this.mExtData = extData;
        this.mDataWithPadding = dataWithPadding;
    }

    public byte[] getData() throws AFPException {
        SegmentedInputStream.Segment segment = getDataAsSegment();
        // The segment always starts at 0 here, so its length also serves as the end index.
        return Arrays.copyOfRange(segment.mData, segment.mStart, segment.mLength);
    }

    public SegmentedInputStream.Segment getDataAsSegment() throws AFPException {
        return new SegmentedInputStream.Segment(mDataWithPadding, 0, getDataLength());
    }

    public int getDataLength() throws AFPException {
        return mDataWithPadding.length - computePaddingLength();
    }

    /**
     * The last byte gives the padding length. When it is 0, the word in the two bytes before it
     * gives the length instead. For example, 20 bytes ending in 4 leave 16 data bytes. A padding
     * length larger than the array is rejected.
     */
    private int computePaddingLength() throws AFPException {
        if (!hasPadding()) return 0;
        int lastPaddingByte = ByteArrayUtil.getByte(mDataWithPadding, mDataWithPadding.length - 1);
        int paddingLength = lastPaddingByte == 0 ? ByteArrayUtil.getWord(mDataWithPadding, mDataWithPadding.length - 3) : lastPaddingByte;
        if (paddingLength > mDataWithPadding.length) {
            throw new AFPStructuredFieldException("Invalid structured field padding length.");
        }
        return paddingLength;
    }

    public boolean hasPadding() {
        return (mFlagByte & FLAG_PADDING) != 0;
    }

    public boolean isSegmented() {
        return (mFlagByte & FLAG_SEGMENTATION) != 0;
    }

    public boolean hasSFIExtension() {
        return (mFlagByte & FLAG_SFI_EXTENSION) != 0;
    }

    /**
     * Only the type IDs are compared, not the flags or the contents.
     */
    public boolean canBeAnotherSegmentOf(StructuredField mFirstStructuredField) {
        return mTypeID == mFirstStructuredField.mTypeID;
    }

    /**
     * Returns the value of the structured field's length field.
     *
     */
    public int getLength() {
        // The 8 fixed bytes count the length field itself but not the 0x5A introducer. An
        // extension adds its data plus one length byte. For example, 3 extension bytes and 10 data
        // bytes give 8 + 4 + 10 = 22.
        return 8 + (mExtData != null ? mExtData.length + 1 : 0) + mDataWithPadding.length;
    }

    /**
     * The hash covers all four fields, with arrays compared by content. Do not change a field
     * while the instance is in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mTypeID;
        result = prime * result + mFlagByte;
        result = prime * result + Arrays.hashCode(mExtData);
        result = prime * result + Arrays.hashCode(mDataWithPadding);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        StructuredField other = (StructuredField) obj;
        return mTypeID == other.mTypeID && mFlagByte == other.mFlagByte && Arrays.equals(mExtData, other.mExtData) && Arrays.equals(mDataWithPadding, other.mDataWithPadding);
    }
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append(SFTypeIDs.toString(mTypeID));
        result.append("[");
        result.append(hasSFIExtension() ? "E" : ".");
        result.append(isSegmented() ? "S" : ".");
        result.append(hasPadding() ? "P" : ".");
        result.append("]");

        if (mExtData != null) {
            String extDataDump = HexDataUtil.bytesToHex(mExtData, MAX_DUMP_LENGTH);
            // The +1 counts the extension's own length byte, so this matches the count used in
            // getLength().
            result.append(String.format("[SFI extension (%s bytes): %s]", mExtData.length + 1, extDataDump));
        }

        String dataDump = HexDataUtil.bytesToHex(mDataWithPadding, MAX_DUMP_LENGTH);
        if (hasPadding()) {
            result.append(String.format("[data with padding (%s bytes): %s]", mDataWithPadding.length, dataDump));
        } else {
            result.append(String.format("[data (%s bytes): %s]", mDataWithPadding.length, dataDump));
        }

        return result.toString();
    }

    public static final int LENGTH_SFI_WITHOUT_EXTENSION = 8;
    private static final int MAX_DUMP_LENGTH = 16;

    /**
     * Reads the next AFP structured field from the specified input stream.
     *
     * @param in
     *            is the input stream from which the next AFP structured field will be read. It
     *            must be positioned directly after the 0x5A introducer byte.
     *
     * @return the current AFP structured field or null in case of end-of-file (EOF).
     */
    static StructuredField readFromDataInputStream(DataInputStream in) throws IOException {
        int sfLength;
        try {
            // An EOF while reading the two length bytes, even after one byte, counts as end of
            // stream. The value is signed, so a length above 32767 comes out negative and fails
            // the check below.
            sfLength = in.readShort();
        } catch (EOFException e) {
            return null;
        }

        int typeID = SFTypeIDs.readFromStream(in);
        int flagByte = in.readUnsignedByte();

        // 0x57 covers every bit except extension, segmentation and padding.
        if ((flagByte & FLAGS_RESERVED) != 0) {
            throw new StreamCorruptedException("Invalid flags in AFP structured field. Reserved bits must be zero.");
        }

        in.readShort(); // Reserved

        int remainingLength = sfLength - LENGTH_SFI_WITHOUT_EXTENSION;

        // Note that length longer than 16 bit (32767 in Java) is not allowed so bit 15 will always be zero.
        final byte[] extData;
        if ((flagByte & FLAG_SFI_EXTENSION) != 0) {
            // The extension length counts its own byte. For example, 5 gives 4 data bytes and
            // takes 5 from the remaining length.
            int extLength = in.readUnsignedByte();
            extData = new byte[extLength - 1];
            in.readFully(extData);
            remainingLength -= extLength;
        } else {
            extData = null;
        }

        // End of fixed area of structured field
        if (remainingLength < 0) {
            throw new StreamCorruptedException("Invalid length of AFP structured field.");
        }

        // Padding is kept as part of the data and is only interpreted by getDataLength().
        final byte[] dataWithPadding = new byte[remainingLength];
        in.readFully(dataWithPadding);

        return new StructuredField(typeID, flagByte, extData, dataWithPadding);
    }

    void writeToDataOutputStream(DataOutputStream out) throws IOException {

        // The class code 0xD3 must sit in the upper bits. This also rejects pseudofields (type 1),
        // which must never reach this method.
        if (mTypeID >>> 16 != 0xD3) {
            throw new IllegalArgumentException(String.format("Corrupted code: Cannot write %s", toString()));
        }

        // The flag, not mExtData, decides whether the extension is written, so mExtData must be
        // non-null whenever the flag is set.
        int extLength = hasSFIExtension() ? mExtData.length + 1 : 0;
        int sfLength = 8 + extLength + mDataWithPadding.length;

        // Only the low 16 bits are written, so callers must keep the length within a short by
        // splitting.
        out.writeShort(sfLength);
        out.write(0xD3);
        out.write(SFTypeIDs.getTypeCode(mTypeID));
        out.write(SFTypeIDs.getTypeCategory(mTypeID));
        out.write(mFlagByte);
        out.writeShort(0); // Reserved

        if (hasSFIExtension()) {
            out.write(extLength);
            out.write(mExtData);
        }

        SetExtendedTextColorWorkaround.detectBrokenSEC(this);

        out.write(mDataWithPadding);
    }
}
