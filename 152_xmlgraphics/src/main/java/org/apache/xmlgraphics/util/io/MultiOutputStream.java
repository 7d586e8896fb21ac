package org.apache.xmlgraphics.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A multi-section output stream.
 * In some environments there is a need to break the output into multiple sections. This
 * stream allows certain positions to point to the next section, as well as the opening
 * and closing of sections.
 *
 */
public abstract class MultiOutputStream extends OutputStream {

    /**
     * Cuts the stream at this point marks the beginning of a new section.
     *
     * @throws IOException the caller will handle internal error
     */
    public abstract void startSection() throws IOException;

    /**
     * Indicates the end of a section.
     *
     * @throws IOException the caller will handle internal error
     */
    public abstract void endSection() throws IOException;

}
