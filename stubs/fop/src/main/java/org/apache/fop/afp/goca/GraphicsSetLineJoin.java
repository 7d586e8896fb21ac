package org.apache.fop.afp.goca;

import java.io.IOException;
import java.io.OutputStream;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the GOCA Set Line Join order (GSLJ), written for the line join default of the factory.
 */
public class GraphicsSetLineJoin extends AbstractGraphicsDrawingOrder {

    private final byte value;

    /**
     * @param value the line join (1 to 3)
     */
    public GraphicsSetLineJoin(byte value) {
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
        return "GraphicsSetLineJoin{value=" + value + "}";
    }

    /** {@inheritDoc} */
    byte getOrderCode() {
        return 0x1B;
    }
}
