package de.dorrevia.fontbox.otfhelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Header of an OpenType (sfnt) font file.
 */
public final class OTFContents {

    private final int mVersion;

    /**
     * Reads the sfnt header from the start of the stream. The stream is not closed.
     *
     * @param in font data
     * @throws IOException if the stream ends before the header
     */
    public OTFContents(InputStream in) throws IOException {
        mVersion = new DataInputStream(in).readInt();
    }

    /**
     * @return the sfnt version: 0x00010000 for TrueType outlines, 0x4F54544F ("OTTO") for CFF
     *         outlines
     */
    public int getVersion() {
        return mVersion;
    }
}
