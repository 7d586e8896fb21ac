package de.dorrevia.fontbox.otfhelper;

import org.apache.fontbox.cmap.CMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility class for dealing with several different tables of OpenType fonts like cmap and name table.
 */
public final class OTFTableUtil {

    /**
     * Name IDs written, in this order. datas in createDummyNameTable holds one entry per ID, so
     * both arrays must keep the same length.
     */
    private static final short[] NAME_IDS = new short[] {1, 4, 6};

    /**
     * <p>
     * Creates a default 'name' table.
     * </p><p>
     * Does only contain entries for ID 1 (font name), ID 4 (full font name) and
     * ID 6 (postscript name).
     * </p>
     * @param baseFontName name used for all entries
     * @return the created 'name' table
     * @throws IOException if the table data cannot be written
     */
    public static final OTFTable createDummyNameTable(String baseFontName) throws IOException {
        byte[] nameUTF16 = baseFontName.getBytes("UTF-16BE");
        // All three records share one byte array, so the same string bytes are stored three times,
        // once per record.
        byte[][] datas = new byte[][] { nameUTF16, nameUTF16, nameUTF16 };

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        dout.writeShort(0); // version
        dout.writeShort(NAME_IDS.length);

        // Each name record is six 16-bit fields, so 12 bytes; for three IDs that is 36 bytes.
        int lenNameRecords = 12 * NAME_IDS.length;
        // The header is three shorts (6 bytes), so the string storage starts at 6 + 36 = 42.
        int stringOffset = 6 + lenNameRecords;
        dout.writeShort(stringOffset);

        // calculate string offsets
        int[] stringOffsets = new int[NAME_IDS.length];
        int pos = 0;
        int dataOffset = 0;
        for (int i = 0; i < NAME_IDS.length; i++) {
            // Offsets are relative to the start of string storage. For a 10-byte name they are 0,
            // 10 and 20.
            stringOffsets[pos] = dataOffset;
            dataOffset += datas[i].length;

            pos++;
        }

        // write name records
        for (int i = 0; i < NAME_IDS.length; i++) {
            dout.writeShort(3); // platform ID: 3 => MS
            dout.writeShort(1); // encoding ID: 1 => Unicode BMP
            dout.writeShort(1033); // language
            dout.writeShort(NAME_IDS[i]); // name ID
            dout.writeShort(datas[i].length); // length
            dout.writeShort(stringOffsets[i]);
        }

        // string data
        for (int i = 0; i < NAME_IDS.length; i++) {
            dout.write(datas[i]);
        }

        return new OTFTable("name", bout.toByteArray());
    }

    /**
     * Creates a new 'cmap' table with a single format 4 subtable with platformID 3 (MS). The
     * encodingID is 1 if <code>isUnicode</code> is true, otherwise 0.
     * 
     * @param cmap cmap that should be converted
     * @param isUnicode whether the generated encoding is the unicode encoding
     * @return cmap table with the specified cmap data
     */
    public static final OTFTable createCMapTable(CMap cmap, boolean isUnicode) {
        // 0. Use SegmentDesc for simplicity
        List<SegmentDesc> segmentDescs = convertCmapToSegments(cmap);

        // 1. Create cmap table with a format 4 subtable
        byte[] data = convertSegmentsToByteArray(segmentDescs, isUnicode);

        return new OTFTable("cmap", data);
    }

    /**
     * Creates a new 'cmap' table with a single format 4 subtable with platformID 3 (MS). The
     * encodingID is 1 if <code>isUnicode</code> is true, otherwise 0.
     * 
     * @param segmentDescs segment descriptions that should be used as format4 subtable of the 'cmap' table.
     * @param isUnicode whether the generated encoding is the unicode encoding
     * @return cmap table with the specified cmap segments
     */
    public static final OTFTable createCMapTable(List<SegmentDesc> segmentDescs, boolean isUnicode) {
        // 1. Create cmap table with a format 4 subtable
        byte[] data = convertSegmentsToByteArray(segmentDescs, isUnicode);

        return new OTFTable("cmap", data);
    }
    
    private static final byte[] convertSegmentsToByteArray(List<SegmentDesc> segmentDescs, boolean isUnicode) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            DataOutputStream dout = new DataOutputStream(out);

            // write table description
            // we use format "4"
            dout.writeShort(0); // version
            dout.writeShort(1); // num subtables

            // value to write into encodingID: 1 => unicode, 0 => symbol
            int microsoftEncodingID = isUnicode ? 1 : 0;

            dout.writeShort(3); // platform ID: 3 = MS
            dout.writeShort(microsoftEncodingID); // encoding ID
            // A 4-byte cmap header plus one 8-byte encoding record puts the subtable at offset 12.
            dout.writeInt(12); // offset to first subtable

            int segCount = segmentDescs.size();
            // The 16 bytes are seven header shorts plus the reserved short after endCount. For 3
            // segments the length is 16 + 24 = 40.
            int lengthSubTable = 16 + 8 * segCount; // 16 bytes header, than four
            // arrays of #segCount shorts: endCount, startCount, idDelta, and
            // idRangeOffset

            // sub table description, e.g. header
            dout.writeShort(4); // format
            dout.writeShort(lengthSubTable); // length (see above)
            dout.writeShort(0); // language

            dout.writeShort(2 * segCount); // segment count * 2

            // calculate searchRange, entrySelector and rangeShift
            OTFUtil.RangeDesc rangeDesc = new OTFUtil.RangeDesc(segCount, 2);
            rangeDesc.write(dout);

            // write endCount array
            for (SegmentDesc segmentDesc : segmentDescs) {
                dout.writeShort(segmentDesc.end);
            }
            // This pad must sit between endCount and startCount and is counted in the 16 header
            // bytes.
            dout.writeShort(0); // reserved

            // write startCount array
            for (SegmentDesc segmentDesc : segmentDescs) {
                dout.writeShort(segmentDesc.start);
            }

            // write idDelta array
            for (SegmentDesc segmentDesc : segmentDescs) {
                // The glyph index is the character code plus idDelta, modulo 65536.
                dout.writeShort(segmentDesc.delta);
            }

            // write idRangeOffset array
            for (SegmentDesc segmentDesc : segmentDescs) {
                // An idRangeOffset of 0 selects code + idDelta directly, so no glyphIdArray
                // follows and the length stays 16 + 8 * segCount.
                dout.writeShort(0); // we don't have an array here and can use
                // idDelta array directly
            }

            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("IO error when creating CMap table.");
        }
    }

    /**
     * Converts the given cmap to a list of segment descriptions. {@link SegmentDesc} is used, since
     * it organized data as needed as intermediate format (the intermediate format for cmap format 4
     * subtables).
     * 
     * @param cmap cmap that should be converted
     * @return list of {@link SegmentDesc} contained in the given cmap
     */
    private static final List<SegmentDesc> convertCmapToSegments(final CMap cmap) {
        // Keyed by the first char of the lookup result, with the source code as value, iterated in
        // ascending key order. A repeated key takes the newer value.
        final class TTFCmap extends TreeMap<Integer, Integer> {
            public void processRange(int start, int end, int length) {
                // Codes run from start up to end - 1.
                for (int i = start; i < end; i++) {
                    String mapped = cmap.toUnicode(i);
                    if (mapped != null) {
                        // Only the first char of the mapped string is used; any further chars are
                        // ignored.
                        put((int) mapped.charAt(0), i);
                    }
                }
            }
        };

        TTFCmap ttfCmap = new TTFCmap();
        if (cmap.hasUnicodeMappings()) {
            ttfCmap.processRange(0, 0xffff, 2);
        }
        // This pass runs after the two-byte pass, so where both map the same char, the one-byte
        // code replaces the two-byte one.
        if (cmap.hasUnicodeMappings()) {
            ttfCmap.processRange(0, 0xff, 1);
        }

        // also insert a mapping for 0xffff, which ends the last segment
        ttfCmap.put(0xffff, 0);
        
        List<SegmentDesc> segmentDescs = new LinkedList<SegmentDesc>();
        for (Map.Entry<Integer, Integer> entry : ttfCmap.entrySet()) {
            // Casting keeps the low 16 bits, so codes at or above 0x8000 become negative shorts in
            // the comparisons below.
            short code = (short) (int) entry.getKey();
            // Truncated to 16 bits. For example, code 0x41 with value 3 gives delta 3 - 65 = -62.
            short delta = (short) (entry.getValue() - code);

            SegmentDesc lastSegmentDesc = !segmentDescs.isEmpty() ? segmentDescs.get(segmentDescs.size() - 1) : null;
            // Entries merge only if they follow each other in iteration order, the code is exactly
            // end + 1, and the delta matches. For example, 0x41 to 3 and 0x42 to 4 both have delta
            // -62 and form [0x41, 0x42].
            if (lastSegmentDesc != null && lastSegmentDesc.end == code - 1 && lastSegmentDesc.delta == delta) {
                // end is the only mutable field, so a segment grows in place.
                lastSegmentDesc.end = code;
            } else {
                lastSegmentDesc = new SegmentDesc(code, code, delta);
                segmentDescs.add(lastSegmentDesc);
            }
        }

        return segmentDescs;
    }

    /**
     * <p>
     * class for temporary storage of cmap segments during creation of cmap tables
     * </p>
     */
    public static final class SegmentDesc {
        /**
         * start of the segment
         */
        public final short start;

        /**
         * end of the segment
         */
        public short end;

        /**
         * delta of the segment
         */
        public final short delta;

        public SegmentDesc(short start, short end, short delta) {
            this.start = start;
            this.end = end;
            this.delta = delta;
        }

        @Override
        public String toString() {
            if (start == end) {
                // Masking with 0xffff prints negative shorts as unsigned hex; start -1 prints as
                // 0xffff.
                return "0x" + Integer.toHexString(start & 0xffff) + " -> 0x" + Integer.toHexString((start + delta) & 0xffff);
            }
            else {
                return "[0x" + Integer.toHexString(start & 0xffff) + ", 0x" + Integer.toHexString(end & 0xffff) + "] -> [0x" + Integer.toHexString((start + delta) & 0xffff) + ", 0x" + Integer.toHexString((end + delta) & 0xffff) + "]";
            }
        }
    }
}
