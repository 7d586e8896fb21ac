/*
 * Splits the segmented part of a font header into a map from segment ID to segment bytes, after a
 * checksum check over the header. Parsing starts at a caller-given index and walks ID- and
 * size-prefixed segments until the null segment, which must sit exactly at the end.
 */
package de.dorrevia.mtext.pclbox.paint.fonts;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.pclbox.internal.common.PCLChecksums;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

class SegmentedFontDataUtil {

    /**
     * Known segment IDs, usable as keys into the map that parseSegmentedFontData returns.
     */
    public static final int SEGMENT_ID_COPYRIGHT = 0x4350;
    public static final int SEGMENT_ID_XWINDOWS_FONT_NAME = 0x585A;
    public static final int SEGMENT_ID_GLOBAL_TRUETYPE_DATA = 0x4754;
    public static final int SEGMENT_ID_PANOSE_DESCRIPTION = 0x5041;
    public static final int SEGMENT_ID_CHARACTER_COMPLEMENT = 0x4343;
    public static final int SEGMENT_ID_INTELLIFONT_FACE_DATA = 0x4946;

    private static final int SEGMENT_ID_NULL = 0xffff;

    private SegmentedFontDataUtil() {
    }

    /**
     * Each segment is a word ID, a word size and that many data bytes: at index 10 with size 3 the
     * data is bytes 14 to 16 and the next segment starts at 17; a repeated ID overwrites the
     * earlier data but keeps its first map position.
     */
    public static Map<Integer, byte[]> parseSegmentedFontData(byte[] headerData, int startIndex) throws IOException {
        PCLChecksums.validateChecksum(headerData, 0x40, headerData.length);
        Map<Integer, byte[]> segmentedFontData = new LinkedHashMap<>();
        int index = startIndex;
        // TODO Maybe we need to limit the index accesses with the data length field...
        while (true) {
            if (index + 4 <= headerData.length) {
                int segmentID = ByteArrayUtil.getWord(headerData, index);
                int segmentSize = ByteArrayUtil.getWord(headerData, index + 2);
                // The null segment ends parsing only when exactly two bytes follow its four-byte
                // ID and size, that is when index + 6 equals the header length; more or fewer
                // bytes throw.
                if (segmentID == SEGMENT_ID_NULL) {
                    if (index + 6 < headerData.length) {
                        throw new PCLDataException("Null segment must be the last one.");
                    }
                    if (index + 6 > headerData.length) {
                        throw new PCLDataException("Incorrect null segment.");
                    }
                    return segmentedFontData;
                }
                // A size that runs past the header end throws rather than yielding a short
                // segment.
                if (index + 4 + segmentSize <= headerData.length) {
                    byte[] segmentData = Arrays.copyOfRange(headerData, index + 4, index + 4 + segmentSize);
                    segmentedFontData.put(segmentID, segmentData);
                    index += 4 + segmentSize;
                } else {
                    throw new PCLDataException("Expected data segment but end of header data reached.");
                }
            } else {
                throw new PCLDataException("Expected data segment but end of header data reached.");
            }
        }
    }

}
