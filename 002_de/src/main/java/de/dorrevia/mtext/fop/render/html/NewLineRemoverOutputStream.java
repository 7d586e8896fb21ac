package de.dorrevia.mtext.fop.render.html;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards all bytes to the delegate stream except carriage return and line feed.
 */
public class NewLineRemoverOutputStream extends FilterOutputStream {

    public NewLineRemoverOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // 10 is line feed and 13 is carriage return. Array writes of FilterOutputStream pass
        // through this method, so they are filtered too.
        if (b != 10 && b != 13) {
            out.write(b);
        }
    }
}
