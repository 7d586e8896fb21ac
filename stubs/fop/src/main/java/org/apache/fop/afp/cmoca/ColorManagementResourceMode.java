package org.apache.fop.afp.cmoca;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: the processing mode of a CMR (CMR Descriptor triplet).
 */
public enum ColorManagementResourceMode {
    /** audit: the CMR tells how the data was prepared */
    AUDIT(0x01),
    /** instruction: the CMR tells how the data is to be rendered */
    INSTRUCTION(0x02),
    /** link: a device link CMR */
    LINK(0x03);

    private final byte value;

    private ColorManagementResourceMode(int value) {
        this.value = (byte) value;
    }

    /** @return the value in the CMR Descriptor triplet */
    public byte getValue() {
        return value;
    }
}
