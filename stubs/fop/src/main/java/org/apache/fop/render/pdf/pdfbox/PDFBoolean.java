package org.apache.fop.render.pdf.pdfbox;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.fop.pdf.PDFObject;

/*
 * Stand-in for a type of the PDF image plug-in of the modified FOP build that this program was made
 * with (the served release is built for a later FOP). It carries only the members the program calls.
 */
public class PDFBoolean extends PDFObject {

    private final boolean value;

    /**
     * Creates a PDF boolean object.
     * @param value the value
     */
    public PDFBoolean(boolean value) {
        this.value = value;
    }

    /** @return the value */
    public boolean getValue() {
        return value;
    }

    /** {@inheritDoc} */
    public int output(OutputStream stream) throws IOException {
        byte[] pdf = encode(Boolean.toString(value));
        stream.write(pdf);
        return pdf.length;
    }
}
