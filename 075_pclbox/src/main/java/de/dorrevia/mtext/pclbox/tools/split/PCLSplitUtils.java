package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Utility class, e.g. to dynamically create HPGL comment commands.
 */
public class PCLSplitUtils {
    /**
     * Write an HPGL comment to the writer.
     *
     * @param handler Writer
     * @param comment Comment to write
     * @throws IOException Thrown if writing fails
     */
    public static void writeHPGLComment(PCLRawHandler handler, String comment)
            throws IOException {
        // Characters outside US-ASCII become '?' bytes. The whole comment is sent as the single CO
        // parameter.
        byte[] bytes = comment.getBytes(StandardCharsets.US_ASCII);
        handler.hpglCommand("CO", Collections.singletonList(bytes));
    }
}
