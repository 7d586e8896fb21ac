package org.apache.fop.afp.modca.triplets;

import java.io.IOException;
import java.io.OutputStream;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: the Coded Graphic Character Set Global Identifier triplet (X'01') in
 * its CCSID form, which tells the encoding of the names of the triplets that follow it.
 */
public class CodedGraphicCharacterSetGlobalIdentifier extends AbstractTriplet {

    /** the CCSID 1200 (UTF-16BE), the encoding when none is given (as of CMR names) */
    private static final byte[] CCSID_UTF16_BE = new byte[] {0x04, (byte) 0xB0};

    private final byte[] ccsid;

    /**
     * Identifies UTF-16BE (CCSID 1200).
     */
    public CodedGraphicCharacterSetGlobalIdentifier() {
        this(CCSID_UTF16_BE);
    }

    /**
     * @param ccsid the two bytes of the coded character set identifier (CCSID)
     */
    public CodedGraphicCharacterSetGlobalIdentifier(byte[] ccsid) {
        super(CODED_GRAPHIC_CHARACTER_SET_GLOBAL_IDENTIFIER);
        if (ccsid.length != 2) {
            throw new IllegalArgumentException("A CCSID has two bytes");
        }
        this.ccsid = ccsid.clone();
    }

    /** {@inheritDoc} */
    public int getDataLength() {
        return 6;
    }

    /** {@inheritDoc} */
    public void writeToStream(OutputStream os) throws IOException {
        byte[] data = getData();
        // GCSGID X'0000' says that the CCSID follows
        data[4] = ccsid[0];
        data[5] = ccsid[1];
        os.write(data);
    }
}
