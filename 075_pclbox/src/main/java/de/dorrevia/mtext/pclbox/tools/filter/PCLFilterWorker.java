package de.dorrevia.mtext.pclbox.tools.filter;

import de.dorrevia.mtext.pclbox.raw.PCLRawParser;
import de.dorrevia.mtext.pclbox.raw.handlers.PCLRawHandlerWrite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * An "filter" worker class.
 *
 * <p>
 * Use: 
 * </p>
 * <pre><code>
Set&lt;PCLFilterCommand&gt; pclCommandsToRemove = new HashSet&lt;&gt;();
pclCommandsToRemove.add(new PCLFilterCommand("*c", 'X'));

Set&lt;String&gt; hpglCommandsToRemove = new HashSet&lt;&gt;();

try (InputStream inputStream = ...;
     OutputStream out = ...) {

    PCLFilterWorker worker = new PCLFilterWorker(inputStream, out, pclCommandsToRemove, hpglCommandsToRemove);
    worker.run();

    int removedCommands = worker.getRemovedCommandsCount();
    System.out.println("Commands removed: " + removedCommands);
}</code></pre>
 */
public final class PCLFilterWorker {
    private final InputStream mIn;
    private final OutputStream mOut;
    private final Set<PCLFilterCommand> mPCLCommands;
    private final Set<String> mHPGLCommands;
    /**
     * This stays 0 until run has finished or failed.
     */
    private int mRemovedCommands;

    /**
     * Constructor
     *
     * @param in a PCL data stream
     * @param out a PCL data stream
     * @param pclCommandsToRemove a list of all PCL commands which should be removed
     * @param hpglCommandsToRemove a list of all HPGL commands which should be removed
     */
    public PCLFilterWorker(InputStream in, OutputStream out, Set<PCLFilterCommand> pclCommandsToRemove, Set<String> hpglCommandsToRemove) {
        mIn = in;
        mOut = out;
        mPCLCommands = pclCommandsToRemove;
        mHPGLCommands = hpglCommandsToRemove;
    }

    /**
     * Starts internally the parser.
     *
     * @throws IOException if some problem occurs
     */
    public void run() throws IOException {
        // The filter forwards every event it keeps to the write handler. The output is therefore
        // the input minus the removed commands.
        PCLRawHandlerWrite writeHandler = new PCLRawHandlerWrite(mOut);
        PCLRawHandlerFilter filterHandler = new PCLRawHandlerFilter(writeHandler, mPCLCommands, mHPGLCommands);

        // Ignore the PCL macros: since we will not read the stream but write the stream
        // unmodified we must disable the macro handling.
        PCLRawParser.PCLRawParserConfig parserConfig = PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingDisabled();
        // The parser is closed even when parsing fails.
        try (PCLRawParser parser = new PCLRawParser(mIn , filterHandler, parserConfig)) {
            parser.parseAll();
        } finally {
            // The count is read in finally, so after a failure it still reports the commands
            // removed before the error.
            mRemovedCommands = filterHandler.getRemovedCommands();
        }
    }

    /**
     * After run() this will return the number of removed commands.
     */
    public int getRemovedCommandsCount() {
        return mRemovedCommands;
    }
}
