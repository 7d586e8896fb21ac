package de.dorrevia.fontbox.otfhelper;

/**
 * One table of an OpenType font: its four-letter tag and its raw bytes.
 */
public final class OTFTable {

    /**
     * tag of the table, e.g. "cmap"
     */
    public final String tag;

    /**
     * table data as stored in the font file
     */
    public final byte[] data;

    public OTFTable(String tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }
}
