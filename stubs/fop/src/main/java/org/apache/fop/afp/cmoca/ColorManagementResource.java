package org.apache.fop.afp.cmoca;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: a CMOCA Color Management Resource, its header (length, type, profile
 * subset, name in UTF-16BE) followed by its data (for a color conversion CMR an ICC profile), as
 * the data of the object container that carries it.
 */
public class ColorManagementResource {

    /** ICC profile subset: printer (output) profile */
    public static final byte ICC_PROFILE_SUBSET_PRINTER = 0x01;

    /** ICC profile subset: input (scanner) profile */
    public static final byte ICC_PROFILE_SUBSET_INPUT = 0x02;

    /** ICC profile subset: display (monitor) profile */
    public static final byte ICC_PROFILE_SUBSET_DISPLAY = 0x03;

    private static final Charset UTF_16BE = Charset.forName("UTF-16BE");

    private final ColorManagementResourceName name;

    private byte[] data = new byte[0];

    private byte profileSubset = 0;

    /**
     * @param name the name of the CMR
     */
    public ColorManagementResource(ColorManagementResourceName name) {
        this.name = name;
    }

    /**
     * @param data the data of the CMR (an ICC profile for a color conversion CMR)
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @param profileSubset the ICC profile subset (ICC_PROFILE_SUBSET_*)
     */
    public void setProfileSubset(byte profileSubset) {
        this.profileSubset = profileSubset;
    }

    /**
     * @return the CMR: its header and its data
     * @throws IOException if it can't be written
     */
    public byte[] writeToBuffer() throws IOException {
        byte[] nameBytes = name.getFullName().getBytes(UTF_16BE);
        int headerLength = 2 + 1 + 1 + nameBytes.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(headerLength + data.length);
        out.write(headerLength >> 8);
        out.write(headerLength);
        ColorManagementResourceType type = name.getType();
        out.write(type != null ? type.getId() : ColorManagementResourceType.COLOR_CONVERSION.getId());
        out.write(profileSubset);
        out.write(nameBytes);
        out.write(data);
        return out.toByteArray();
    }
}
