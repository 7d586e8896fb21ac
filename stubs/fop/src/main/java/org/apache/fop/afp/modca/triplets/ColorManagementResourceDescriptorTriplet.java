package org.apache.fop.afp.modca.triplets;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.fop.afp.cmoca.ColorManagementResourceMode;
import org.apache.fop.afp.cmoca.ColorManagementResourceScope;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: the CMR Descriptor triplet (X'91') that tells the processing mode and
 * the scope of a mapped Color Management Resource.
 */
public class ColorManagementResourceDescriptorTriplet extends AbstractTriplet {

    private static final byte CMR_DESCRIPTOR = (byte) 0x91;

    private final ColorManagementResourceMode mode;

    private final ColorManagementResourceScope scope;

    /**
     * @param mode the processing mode of the CMR
     * @param scope the scope of the CMR
     */
    public ColorManagementResourceDescriptorTriplet(ColorManagementResourceMode mode,
            ColorManagementResourceScope scope) {
        super(CMR_DESCRIPTOR);
        this.mode = mode;
        this.scope = scope;
    }

    /** {@inheritDoc} */
    public int getDataLength() {
        return 5;
    }

    /** {@inheritDoc} */
    public void writeToStream(OutputStream os) throws IOException {
        byte[] data = getData();
        data[2] = 0x00; // reserved
        data[3] = mode.getValue();
        data[4] = scope.getValue();
        os.write(data);
    }
}
