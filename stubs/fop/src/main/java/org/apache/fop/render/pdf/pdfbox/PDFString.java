package org.apache.fop.render.pdf.pdfbox;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;

import org.apache.fop.pdf.PDFObject;

/*
 * Stand-in for a type of the PDF image plug-in of the modified FOP build that this program was made
 * with (the served release is built for a later FOP). It carries only the members the program calls.
 */
public class PDFString extends PDFObject {

    private final byte[] binary;

    /**
     * Creates a PDF string object from raw bytes.
     * @param binary the bytes of the string
     */
    public PDFString(byte[] binary) {
        this.binary = binary;
    }

    /** @return the bytes of the string */
    public byte[] getBinary() {
        return binary;
    }

    /** {@inheritDoc} */
    public int output(OutputStream stream) throws IOException {
        // written as a hex string, encrypted when the document is
        CountingOutputStream cout = new CountingOutputStream(stream);
        encodeBinaryToHexString(binary, cout);
        return cout.getCount();
    }
}
