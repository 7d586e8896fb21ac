package de.dorrevia.mtext.pclbox.tools.dump;

import de.dorrevia.mtext.pclbox.raw.PCLProblemListener;

import java.io.IOException;
import java.io.Writer;

/**
 * A problem listener logging problems (as non-fatal warnings) to a writer.
 */
public final class PCLProblemListenerDump implements PCLProblemListener {

    private final Writer mWriter;


    /**
     * Creates a new instance logging to the given writer.
     *
     * @param writer The writer for the problems
     */
    public PCLProblemListenerDump(Writer writer) {
        mWriter = writer;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void warning(IOException e) throws IOException {
        // The four-space indent places the warning under the command it follows. Nothing is
        // thrown, so parsing continues.
        mWriter.write("    ");
        mWriter.write(e.getMessage());
        mWriter.write("\n");
    }

}
