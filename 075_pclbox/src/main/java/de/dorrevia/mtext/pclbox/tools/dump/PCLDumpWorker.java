package de.dorrevia.mtext.pclbox.tools.dump;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * Reads the given input stream and dumps all PCL and HP-GL/2 commands to the given output writer.
 */
public final class PCLDumpWorker {

    private final InputStream mIn;
    private final Writer mWriter;


    /**
     * Creates a new dump worker for the given input stream and output writer.
     *
     * @param in The input stream to read the PCL commands from.
     * @param writer The writer for the generated PCL command description. Will not be closed.
     */
    public PCLDumpWorker(InputStream in, Writer writer) {
        mIn = in;
        mWriter = writer;
    }


    /**
     * Runs the operation.
     *
     * @throws IOException Thrown on IO errors or parsing failures.
     */
    public void run() throws IOException {
        PCLRawHandlerDump dumpHandler = new PCLRawHandlerDump(mWriter);
        // Macro expansion is disabled in this config, so commands are dumped as they appear in the
        // stream.
        PCLRawParser.PCLRawParserConfig parserConfig = PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingDisabled();
        try (PCLRawParser parser = new PCLRawParser(mIn, dumpHandler, parserConfig)) {
            // The listener is installed before parsing so warnings are interleaved with the
            // command dump.
            parser.setProblemListener(new PCLProblemListenerDump(mWriter));
            parser.parseAll();
            // Statistics are written on success here and in the PCLException branch. Any other
            // IOException skips them and propagates.
            dumpHandler.writeStatistics();
        } catch (PCLException e) {
            // "Normal" parsing error -> print and re-throw
            mWriter.write('\n');
            mWriter.write(e.getMessage());
            mWriter.write('\n');

            // Write out statistics if the error occured
            dumpHandler.writeStatistics();

            // The message has already been written to the dump; the exception is rethrown so the
            // caller still sees the failure.
            throw e;
        }
    }

}
