package org.apache.fop.render.svg;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for a class of a modified FOP build that no registry serves: an output stream that
 * forwards every byte to the wrapped stream except carriage return and line feed. The core's HTML
 * builders wrap Base64 output in it so that data URIs stay on one line. 002_de holds the same
 * filter under its own package, which the core can't reach.
 */
public class NewLineRemoverOutputStream extends FilterOutputStream {

    public NewLineRemoverOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        if (b != '\n' && b != '\r') {
            out.write(b);
        }
    }
}
