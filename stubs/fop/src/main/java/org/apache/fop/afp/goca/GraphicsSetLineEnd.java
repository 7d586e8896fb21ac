package org.apache.fop.afp.goca;

import java.io.IOException;
import java.io.OutputStream;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the GOCA Set Line End order (GSLE), written for the line end default of the factory.
 */
public class GraphicsSetLineEnd extends AbstractGraphicsDrawingOrder {

    private final byte value;

    /**
     * @param value the line end (1 to 3)
     */
    public GraphicsSetLineEnd(byte value) {
        this.value = value;
    }

    /** {@inheritDoc} */
    public int getDataLength() {
        return 2;
    }

    /** {@inheritDoc} */
    public void writeToStream(OutputStream os) throws IOException {
        os.write(new byte[] {getOrderCode(), value});
    }

    /** {@inheritDoc} */
    public String toString() {
        return "GraphicsSetLineEnd{value=" + value + "}";
    }

    /** {@inheritDoc} */
    byte getOrderCode() {
        return 0x1A;
    }
}
