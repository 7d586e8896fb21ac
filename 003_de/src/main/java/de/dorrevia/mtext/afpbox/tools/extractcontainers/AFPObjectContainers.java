/*
 * Provides a fixed, read-only table from registered object-ID byte strings to the file extensions
 * the filename factory appends. The table is built once in a static initializer by parsing hex
 * strings into ByteArray keys and is then wrapped so it cannot be modified. Several IDs share one
 * extension, and any ID missing from the table leaves the caller's default in place.
 */
package de.dorrevia.mtext.afpbox.tools.extractcontainers;

import de.dorrevia.mtext.afpbox.internal.common.ByteArray;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AFPObjectContainers {
    /**
     * Unmodifiable, so any put or remove throws UnsupportedOperationException; adding an entry
     * means adding a line to the initializer.
     */
    public static final Map<ByteArray, String> OBJECT_ID_TO_EXTENSION_MAPPING;

    static {
        // LinkedHashMap keeps insertion order for iteration; each key appears once, so no later
        // put replaces an earlier one.
        Map<ByteArray, String> m = new LinkedHashMap<>();

        // All keys share the same first eight bytes and differ only in the last one; each hex
        // string is parsed with HexDataUtil.hexToByteArray.
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 05"), "ioca");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 0B"), "ioca");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 0C"), "ioca");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 0E"), "tiff");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 0D"), "eps");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 11"), "dib");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 12"), "dib");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 13"), "pcx");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 16"), "gif");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 17"), "jpg");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 19"), "pdf");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 1A"), "pdf");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 22"), "pcl");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 2D"), "ioca");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 2F"), "ioca");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 30"), "eps");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 31"), "pdf");

        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 33"), "otf");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 35"), "otc");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 37"), "ioca");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 3A"), "jp2");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 3C"), "tiff");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 3D"), "tiff");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 3E"), "tiff");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 3F"), "pdf");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 40"), "pdf");
        m.put(HexDataUtil.hexToByteArray("06 07 2B 12 00 04 01 01 42"), "tiff");

        // Only the wrapped view is published; the mutable map m stays local to this initializer.
        OBJECT_ID_TO_EXTENSION_MAPPING = Collections.unmodifiableMap(m);
    }
}
