package de.dorrevia.mtext.util;

import de.dorrevia.mtext.runtime.EditHash;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The RuntimeExecutor is used for program execution.<br/>
 * <br/>
 * All program executions are written to the debug output:<br/>
 * <br/>
 * Program execution errors -- debug level 3.<br/>
 * Program output from std out -- debug level 4.<br/>
 * Program output from err out -- debug level 3.<br/>
 */
public class RuntimeExecutor
{
    /*
     * Prefix for program execution message lines in the log file.
     */
    private static final String PROGRAM_EXECUTION_LOG_PREFIX = "[Program execution] ";

    /**
     * Executes the program.<br/>
     * <br/>
     * The parameter string may contain "$1" to consider the edit hash filename.<br/>
     * If there is no "$1" within the parameter string, the edit hash filename is added as last parameter.<br/>
     * <br/>
     * One might want to use this method instead of {@link #executePgm(EditHash, String, String)} if he needs to
     * specify the hash file which is used or if he handles the editing of the hash file itself and
     * the file should be kept after the program execution.
     *
     * @param hashFileName filename of edit hash, must not be null
     * @param programName program to execute, must not be null
     * @param parameterString optional parameters for program, must not be null
     * @return ret value of Runtime exec
     * @throws IOException if IO problems occur
     * @throws InterruptedException if wait for processing is interrupted
     */
    @SuppressFBWarnings("SECCI")
    public static int executeProgram(File hashFileName, String programName, String parameterString)
            throws IOException, InterruptedException
    {
        // Every "$1" becomes the absolute hash file path. If there is none, the path is appended
        // as the last argument.
        parameterString = processParameters(parameterString, hashFileName);

        // The array form of exec runs no shell, so quotes and pipes are passed through literally.
        // Arguments are split on whitespace after substitution, so a hash file path containing
        // spaces becomes several arguments.
        Process p = Runtime.getRuntime().exec(buildExecArgs(programName, parameterString));
        StreamReader stdOut = new StreamReader(p.getInputStream(), 4);
        StreamReader stdErr = new StreamReader(p.getErrorStream(), 3);

        // Even if the messages are not longer needed we need to read the streams, otherwise
        // when a lot of output is generated, it blocks execution.
        readStreams(stdOut, stdErr);

        // The exit code is returned to the caller, and a nonzero code raises nothing. Unlike
        // executePgm, the hash file is kept.
        int rc = p.waitFor();

        return rc;
    }

    /**
     * Executes a program.<br />
     * <br />
     * Writes some data into the EditHash, calls the pgm and then reads it back in.
     * <br />
     * The parameter string may contain "$1" to consider the edit hash filename.<br/>
     * If there is no "$1" within the parameter string, the edit hash filename is added as last parameter.<br/>
     * <br/>
     * @param editHash hash for pgm execution. Filename, format and the hash itself (even if empty) must not be null
     * @param programName program to execute, must not be null
     * @param parameterString optional parameters for program, must not be null
     * @return ret value of Runtime exec
     * @throws IOException if IO problems occur
     * @throws InterruptedException if wait for processing is interrupted
     */
    @SuppressFBWarnings("SECCI")
    public static int executePgm(EditHash editHash, String programName, String parameterString)
            throws IOException, InterruptedException
    {
        File hashFile = editHash.getEditHash();
        if (hashFile == null || editHash.getEncoding() == null)
        {
            throw new NullPointerException("edit.### filename and encoding must be set.");
        }
        Process p;
        try
        {
            // The hash is written before the program starts, so the program sees the current data.
            editHash.write("");
            parameterString = processParameters(parameterString, hashFile);
            String[] cmdarray = buildExecArgs(programName, parameterString);
            p = Runtime.getRuntime().exec(cmdarray);
        }
        catch (IOException e)
        {
            throw e;
        }
        // Stream read failures are only logged. The process is still awaited and the hash still
        // read back.
        try
        {
            StreamReader stdOut = new StreamReader(p.getInputStream(), 4);
            StreamReader stdErr = new StreamReader(p.getErrorStream(), 3);

            // Even if the messages are not longer needed we need to read the streams, otherwise
            // when a lot of output is generated, it blocks execution.
            readStreams(stdOut, stdErr);
        }
        catch (IOException e)
        {
            Debug.message(PROGRAM_EXECUTION_LOG_PREFIX + e.toString(), 3);
        }
        int result;
        try
        {
            result = p.waitFor();
        }
        catch (InterruptedException e)
        {
            Debug.reportException("Interrupted in pgm execution.", e);
            throw e;
        }
        try
        {
            // Reads back what the program wrote, then deletes the file. The result of delete is
            // ignored. If reading throws, the file stays.
            editHash.read();
            hashFile.delete();
        }
        catch (IOException e)
        {
            throw e;
        }
        return result;
    }

    /**
     * Reads standard error on a second thread while standard output is read here, so that a program
     * filling one pipe before it closes the other cannot block. Returns when both streams have ended.
     */
    private static void readStreams(StreamReader stdOut, StreamReader stdErr)
            throws IOException, InterruptedException
    {
        FutureTask<Void> stdErrRead = new FutureTask<Void>(() -> {
            stdErr.read();
            return null;
        });
        new Thread(stdErrRead, "RuntimeExecutor stderr").start();
        stdOut.read();
        try
        {
            stdErrRead.get();
        }
        catch (ExecutionException e)
        {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        }
    }

    private static String[] buildExecArgs (String programName, String parameterString)
    {
        int count = 0;
        // Tokens are counted first to size the array, then the parameters are tokenized again to
        // fill it. For example, program "p" with "-x /tmp/f" gives ["p","-x","/tmp/f"].
        StringTokenizer st = new StringTokenizer(parameterString);

        count = st.countTokens();
        String[] cmdarray = new String[count + 1];
        cmdarray[0] = programName;
        st = new StringTokenizer(parameterString);
        count = 1;
        while (st.hasMoreTokens())
        {
            cmdarray[count++] = st.nextToken();
        }

        return cmdarray;
    }

    private static String processParameters
            (
                    String parameterString,
                    File hashFileName
            )
    {
        StringBuffer processedParameters = new StringBuffer(parameterString);
        int hashPos = processedParameters.indexOf("$1");
        boolean hashSet = false;
        // Every occurrence is replaced; for example, "-i $1 -o $1" receives the path twice.
        while (hashPos > -1)
        {
            processedParameters.replace(hashPos, hashPos + 2, hashFileName.getAbsolutePath());
            hashSet = true;
            hashPos = processedParameters.indexOf("$1");
        }
        if (!hashSet)
        {
            // Avoids a leading space when the parameter string is empty.
            if (processedParameters.length() > 0)
            {
                processedParameters.append(" ");
            }
            processedParameters.append(hashFileName.getAbsolutePath());
        }

        return processedParameters.toString();
    }

    private static class StreamReader
    {
        private final InputStream mInputStream;
        private final int mDebugLevel;
        private final StringBuffer mData = new StringBuffer();

        void read() throws IOException
        {
            byte[] buffer = new byte[100];
            int len;
            while ((len = mInputStream.read(buffer)) > 0)
            {
                write(buffer, len);
            }
            // Text after the last line break stays in the buffer and is not logged.
            mInputStream.close();
        }

        @SuppressFBWarnings("DM_DEFAULT_ENCODING")
        void write(byte[] buffer, int len)
        {
            // Bytes are decoded with the platform default charset.
            mData.append(new String(buffer, 0, len));
            int idx = mData.indexOf("\n");
            while (idx > -1)
            {
                // Omit \r and \n characters...
                int sub = idx;
                // A CR before the LF is dropped, so "abc\r\n" logs "abc".
                if (sub > 0 && mData.charAt(sub - 1) == '\r')
                {
                    sub--;
                }

                String line = PROGRAM_EXECUTION_LOG_PREFIX + mData.substring(0, sub);
                Debug.message(line, mDebugLevel);
                // An LF followed by a CR is also consumed as one line end, so "\n\r" does not
                // produce an extra empty line.
                if (idx < mData.length() - 1 && mData.charAt(idx + 1) == '\r')
                {
                    idx++;
                }
                mData.delete(0, idx + 1);
                idx = mData.indexOf("\n");
            }
        }

        StreamReader(InputStream inputStream, int debugLevel)
        {
            this.mInputStream = inputStream;
            this.mDebugLevel = debugLevel;
        }
    }
}
