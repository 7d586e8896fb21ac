package org.apache.fop.afp.cmoca;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: the scope of a CMR mapping (CMR Descriptor triplet).
 */
public enum ColorManagementResourceScope {
    /** the CMR applies to the data object */
    DATA_OBJECT(0x01),
    /** the CMR applies to the page */
    PAGE(0x02),
    /** the CMR applies to the page group */
    PAGE_GROUP(0x03),
    /** the CMR applies to the document */
    DOCUMENT(0x04),
    /** the CMR applies to the print file */
    PRINT_FILE(0x05);

    private final byte value;

    private ColorManagementResourceScope(int value) {
        this.value = (byte) value;
    }

    /** @return the value in the CMR Descriptor triplet */
    public byte getValue() {
        return value;
    }
}
