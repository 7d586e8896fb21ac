package org.apache.fop.afp.cmoca;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: the type of a CMOCA Color Management Resource (CMR) with the code
 * that begins its name.
 */
public enum ColorManagementResourceType {
    /** color conversion (an ICC profile) */
    COLOR_CONVERSION("CC", 0x01),
    /** tone transfer curve */
    TONE_TRANSFER_CURVE("TC", 0x02),
    /** halftone */
    HALFTONE("HT", 0x03),
    /** indexed */
    INDEXED("IX", 0x04),
    /** link (device link) */
    LINK("LK", 0x05);

    private final String code;
    private final int id;

    private ColorManagementResourceType(String code, int id) {
        this.code = code;
        this.id = id;
    }

    /** @return the two character code that begins the CMR name */
    public String getCode() {
        return code;
    }

    /** @return the numeric type in the CMR header */
    public int getId() {
        return id;
    }
}
