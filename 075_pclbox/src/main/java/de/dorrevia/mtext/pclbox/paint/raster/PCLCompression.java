package de.dorrevia.mtext.pclbox.paint.raster;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;

import java.util.Arrays;

/**
 * Different compression modes supported by PCL.
 */
public enum PCLCompression {
    /**
     * No compression at all.
     */
    NO_COMPRESSION(0) {
        @Override
        public int decode(byte[] pEncoded, byte[] pDecoded, int pRow, int pWidthInBytes) {
            // Encoded bytes beyond the row width are dropped, and a shorter input leaves the rest
            // of the row as the buffer already held it. Each single-row mode returns 1, the number
            // of rows written.
            int lNumBytes = Math.min(pEncoded.length, pWidthInBytes);
            // Rows are stored back to back. For example, row 2 with width 10 starts at offset 20.
            System.arraycopy(pEncoded, 0, pDecoded, pRow * pWidthInBytes, lNumBytes);
            return 1;
        }
    },
    /**
     * Encoding using alternating repetition counter and pixel value.
     */
    RLE_COMPRESSION(1) {
        @Override
        public int decode(byte[] pEncoded, byte[] pDecoded, int pRow, int pWidthInBytes) throws PCLDataException {
            int lLength = pEncoded.length;
            int lClampedRow = pRow * pWidthInBytes;
            int lIndex = 0, i = 0;
            while (i < lLength) {
                // The count byte is unsigned and one-based: 0x00 writes once and 0xff writes 256
                // times.
                int lCount = asCount(pEncoded[i++]);
                if (i >= lLength)
                    throw new PCLDataException("Unexpected end of stream: repetition count byte without value byte");

                byte lValue = pEncoded[i++];
                for (int c = 0; c < lCount; c++) {
                    // Output is cut at the row width, and any remaining pairs are ignored.
                    if (lIndex >= pWidthInBytes)
                        return 1;
                    pDecoded[lClampedRow + lIndex] = lValue;
                    lIndex++;
                }
            }
            return 1;
        }

        private int asCount(byte pValue) {
            return (pValue & 0xff) + 1;
        }
    },
    /**
     * Apply the TIFF packbits algorithm.
     */
    TIFF_COMPRESSION(2) {
        @Override
        public int decode(byte[] pEncoded, byte[] pDecoded, int pRow, int pWidthInBytes) throws PCLDataException {
            int lLength = pEncoded.length;
            int lClampedRow = pRow * pWidthInBytes, lCount = 1;
            int lIndex = 0, i = 0;
            while (i < lLength) {
                byte lValue = pEncoded[i++];
                // -128 is a no-op code and consumes no further byte.
                if (lValue == -128) {
                    // Skip this byte, continue with the next one
                }
                else if ((lValue & 0x80) == 0) {
                    // 0 <= lValue <= 127: read (lValue + 1) literals from stream only while writing into the buffer
                    lCount = lValue + 1;
                    // Clamp the literal run to the bytes left in the row and in the input. Once it
                    // is cut short, the rest of the input is ignored.
                    int lClampedCount = Math.min(Math.min(lCount, pWidthInBytes - lIndex), lLength - i);
                    System.arraycopy(pEncoded, i, pDecoded, lClampedRow + lIndex, lClampedCount);
                    if (lClampedCount < lCount)
                        return 1;
                    lIndex += lCount;
                    i += lCount;
                }
                else {
                    // -127 <= lValue <= -1: repeat next value -lValue + 1 times
                    if (i >= lLength)
                        // No next byte in the input
                        throw new PCLDataException("Unexpected end of stream");
                    byte lRepeat = pEncoded[i++];
                    // Repeat count from the negative header. For example, -1 gives 2 copies and
                    // -127 gives 128.
                    lCount = -lValue + 1;
                    int lClampedCount = Math.min(lCount, pWidthInBytes - lIndex);
                    for (int k = 0; k < lClampedCount; k++) {
                        pDecoded[lClampedRow + lIndex] = lRepeat;
                        lIndex++;
                    }
                    if (lClampedCount < lCount)
                        return 1;
                }
            }
            return 1;
        }
    },
    /**
     * Apply a delta row compression.
     */
    DELTA_ROW_COMPRESSION(3) {
        @Override
        public int decode(byte[] pEncoded, byte[] pDecoded, int pRow, int pWidthInBytes) throws PCLDataException {
            int lLength = pEncoded.length;
            int lClampedRow = pRow * pWidthInBytes;
            // Delta row compression uses changes to the previous row: initial values are those of the previous line
            if (pRow > 0) {
                int lLinePosition = lClampedRow - pWidthInBytes;
                System.arraycopy(pDecoded, lLinePosition, pDecoded, lClampedRow, pWidthInBytes);
            }

            int lIndex = 0, i = 0;
            while (i < lLength) {
                byte lHeader = pEncoded[i++];
                // The upper 3 bits hold the replacement count minus one (1 to 8 bytes), and the
                // lower 5 bits hold the offset. For example, 0x45 gives 3 bytes at offset 5.
                int lNumberOfBytesFollowing = ((lHeader & 0xff) >>> 5) + 1;
                int lNumberOfOffsetBytesForBlankSpaceUncompressedData = lHeader & 0x1f;

                // Offset 31 is extended by the following bytes while they are 0xff. For example,
                // 31, 0xff, 0x02 gives 31 + 255 + 2 = 288. The byte stays signed, so -1 is the
                // test for 0xff.
                if (lNumberOfOffsetBytesForBlankSpaceUncompressedData == 31) {
                    // Increase lNumberOfOffsetBytesForBlankSpaceUncompressedData until a byte other than 0xff is read
                    int lMoreBytesFollowing;
                    do {
                        if (i >= lLength)
                            throw new PCLDataException("Unexpected end of stream");
                        lMoreBytesFollowing = pEncoded[i++];
                        lNumberOfOffsetBytesForBlankSpaceUncompressedData += lMoreBytesFollowing & 0xff;
                    }
                    while (lMoreBytesFollowing == -1);
                }

                // Copy (clamped) bytes into the destination buffer, this means that the index can overshoot as well
                if (lIndex + lNumberOfOffsetBytesForBlankSpaceUncompressedData >= pWidthInBytes)
                    return 1;

                int lClampedCopyBytes = lNumberOfBytesFollowing;
                lClampedCopyBytes = Math.min(lClampedCopyBytes, pWidthInBytes - (lIndex + lNumberOfOffsetBytesForBlankSpaceUncompressedData));
                // Also clamp to what remains of the input, so a truncated command copies what
                // exists and then ends the row.
                lClampedCopyBytes = Math.min(lClampedCopyBytes, lLength - i);
                int lPositionInBuffer = lClampedRow + lIndex + lNumberOfOffsetBytesForBlankSpaceUncompressedData;
                System.arraycopy(pEncoded, i, pDecoded, lPositionInBuffer, lClampedCopyBytes);
                if (lClampedCopyBytes < lNumberOfBytesFollowing)
                    return 1;

                i += lNumberOfBytesFollowing;
                // Offsets count from the end of the previous replacement, and skipped bytes keep
                // the previous row's values.
                lIndex += lNumberOfOffsetBytesForBlankSpaceUncompressedData + lNumberOfBytesFollowing;
            }
            return 1;
        }
    },
    /**
     * Apply a combination of multiple compression strategies, the output lines resulting from the
     * various applied compression strategies.
     */
    ADAPTIVE_COMPRESSION(5) {
        @Override
        public int decode(byte[] pEncoded, byte[] pDecoded, int pRow, int pWidthInBytes) throws PCLDataException {
            int lInitialRow = pRow;
            // Decoding stops at the last row the buffer can hold, even if commands remain.
            int lNumRows = pDecoded.length / pWidthInBytes;
            int lLength = pEncoded.length;
            int i = 0;
            while (i < lLength && pRow < lNumRows) {
                // Each command is a method byte followed by a big-endian 16-bit count. For
                // example, 0x01 0x02 means 258.
                int lMethod = pEncoded[i++] & 0xff;
                // Both count bytes must be present.
                if (i >= lLength - 1)
                    throw new PCLDataException("Unexpected end of stream");
                int lRowCount = (pEncoded[i++] & 0xff) << 8 | (pEncoded[i++] & 0xff);

                switch (lMethod) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        // Data compressed using 1 of the compression methods NO_COMPRESSION, RLE_COMPRESSION,
                        // TIFF_COMPRESSION or DELTA_ROW_COMPRESSION
                        int lDataLength = Math.min(lRowCount, lLength - i);
                        // For methods 0 to 3 the count is the byte length of one encoded row,
                        // clamped to the remaining input. Each such command yields exactly one
                        // row.
                        byte[] lData = Arrays.copyOfRange(pEncoded, i, i + lDataLength);

                        PCLCompression.compressionById(lMethod).decode(lData, pDecoded, pRow, pWidthInBytes);
                        i += lDataLength;
                        pRow++;
                    }
                    break;
                    // Blank rows are not written: they keep the buffer's contents, and the skip is
                    // clamped to the rows left.
                    case 4:
                        // Skip lRowCount rows left blank
                        pRow += Math.min(lRowCount, lNumRows - pRow);
                        break;
                    case 5:
                        // Apply line repetition lRowCount times
                        for (int j = 0; j < lRowCount && pRow < lNumRows; j++) {
                            // An empty delta row copies the previous row, which makes this a
                            // repeat. At row 0 nothing is written.
                            DELTA_ROW_COMPRESSION.decode(new byte[0], pDecoded, pRow, pWidthInBytes);
                            pRow++;
                        }
                        break;
                    default:
                        throw new PCLDataException("Unsupported method: " + lMethod);
                }
            }
            // Rows advanced, so the caller can continue after them.
            return pRow - lInitialRow;
        }
    };

    private final int mId;

    PCLCompression(int pId) {
        mId = pId;
    }

    /**
     * Returns the ID of this compression mode.
     *
     * @return ID of a compression mode
     */
    public int getId() {
        return mId;
    }

    /**
     * Decodes (raster) data using this compression method.
     *
     * @param pEncoded encoded data which must contain exactly one display data line
     * @param pDecoded decoded data buffer where the data should be written into, must contain bytes for one display data line
     * @throws PCLDataException thrown in case of corrupt data
     */
    abstract int decode(byte[] pEncoded, byte[] pDecoded, int pRow, int pWidthInBytes) throws PCLDataException;

    /**
     * Gets the compression mode for the given compression ID.
     *
     * @param pId ID of a compression mode
     * @return corresponding compression mode
     */
    public static PCLCompression compressionById(int pId) {
        // ID 4 exists only as an adaptive sub-command, so here it throws like any unknown ID.
        switch (pId) {
            case 0:
                return NO_COMPRESSION;
            case 1:
                return RLE_COMPRESSION;
            case 2:
                return TIFF_COMPRESSION;
            case 3:
                return DELTA_ROW_COMPRESSION;
            case 5:
                return ADAPTIVE_COMPRESSION;
            default:
                throw new IllegalStateException();
        }
    }
}
