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
 * Executes an external program.
 */
public class RuntimeExecutor {
  private static final String PROGRAM_EXECUTION_LOG_PREFIX = "[Program execution] ";

  @SuppressFBWarnings("SECCI")
  public static int executeProgram(File hashFileName, String program, String params)
      throws IOException, InterruptedException {
    Process p;

    // Every "$1" becomes the absolute path of hashFileName. If there is no marker, the path is
    // appended as the last argument: "-f $1" gives "-f /tmp/e", and "" gives "/tmp/e".
    params = processParameters(params, hashFileName);

    // Parameters are split on whitespace only, with no quoting, so a path containing spaces
    // becomes several arguments.
    p = Runtime.getRuntime().exec(buildExecArgs(program, params));

    StreamReader stdOut = new StreamReader(p.getInputStream(), 4);
    StreamReader stdErr = new StreamReader(p.getErrorStream(), 3);

    // Both streams are read at the same time. waitFor is reached only after both streams have
    // closed.
    readStreams(stdOut, stdErr);

    int rc = p.waitFor();

    return rc;
  }

  /**
   * Executes a program if an edit file was supplied. Waits for the program to end. After the end of the program the
   * contents of the edit file will be read and stored in the editHash and the edit file will be deleted.
   *
   * @param editHash the handler for the edit file
   * @param programName the name of the program to execute
   * @param parameters the parameters for the program
   */
  @SuppressFBWarnings("SECCI")
  public static int executePgm(EditHash editHash, String programName, String parameters)
      throws IOException, InterruptedException {
    File hashFile = editHash.getEditHash();

    // Both values are checked before the edit file is written or the program is started.
    if (hashFile == null || editHash.getEncoding() == null) {
      throw new NullPointerException("edit.### filename and encoding must be set.");
    }

    Process p;

    try {
      // Write empty contents into the edit file
      editHash.write("");

      parameters = processParameters(parameters, hashFile);

      String[] cmdarray = buildExecArgs(programName, parameters);

      p = Runtime.getRuntime().exec(cmdarray);
    } catch (IOException e) {
      throw e;
    }

    // Errors while reading the program output are only logged. The method still waits for the
    // process and reads the edit file.
    try {
      StreamReader stdOut = new StreamReader(p.getInputStream(), 4);
      StreamReader stdErr = new StreamReader(p.getErrorStream(), 3);

      readStreams(stdOut, stdErr);
    } catch (IOException e) {
      Debug.message(PROGRAM_EXECUTION_LOG_PREFIX + e.toString(), 3);
    }

    int result;

    try {
      result = p.waitFor();
    } catch (InterruptedException e) {
      // After an interrupt the edit file is neither read nor deleted.
      Debug.reportException("Interrupted in pgm execution.", e);
      throw e;
    }

    // The edit file is deleted only if read() succeeds; otherwise it is left on disk. The result
    // of delete() is ignored.
    try {
      editHash.read();
      hashFile.delete();
    } catch (IOException e) {
      throw e;
    }

    return result;
  }

  /**
   * Reads standard error on a second thread while standard output is read here, so that a program
   * filling one pipe before it closes the other cannot block. Returns when both streams have ended.
   */
  private static void readStreams(StreamReader stdOut, StreamReader stdErr)
      throws IOException, InterruptedException {
    FutureTask<Void> stdErrRead = new FutureTask<Void>(() -> {
      stdErr.read();
      return null;
    });
    new Thread(stdErrRead, "RuntimeExecutor stderr").start();
    stdOut.read();
    try {
      stdErrRead.get();
    } catch (ExecutionException e) {
      throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
    }
  }

  /**
   * Build the exec args from the supplied parameters.
   */
  private static String[] buildExecArgs(String programName, String parameters) {
    int count = 0;
    StringTokenizer st = new StringTokenizer(parameters);

    count = st.countTokens();

    // Slot 0 holds the program, so "-a /tmp/e" gives [program, "-a", "/tmp/e"].
    String[] cmdarray = new String[count + 1];

    cmdarray[0] = programName;
    st = new StringTokenizer(parameters);
    count = 1;

    while (st.hasMoreTokens()) {
      cmdarray[count++] = st.nextToken();
    }

    return cmdarray;
  }

  /**
   * Process all the file markers in the parameters.
   */
  private static String processParameters(String parameters, File hashFile) {
    StringBuffer processedParameters = new StringBuffer(parameters);
    int h = processedParameters.indexOf("$1");

    boolean hashSet = false;

    while (h > -1) {
      processedParameters.replace(h, h + 2, hashFile.getAbsolutePath());
      hashSet = true;
      h = processedParameters.indexOf("$1");
    }

    // A space is added only when parameters were given, so that no empty leading argument appears.
    if (!hashSet) {
      if (processedParameters.length() > 0) {
        processedParameters.append(" ");
      }

      processedParameters.append(hashFile.getAbsolutePath());
    }

    return processedParameters.toString();
  }

  private static class StreamReader {
    private final InputStream mInputStream;
    private final int mDebugLevel;
    private final StringBuffer mData = new StringBuffer();

    void read() throws IOException {
      byte[] buffer = new byte[100];
      int len;

      // read(byte[]) blocks until at least one byte arrives or the stream ends. The loop therefore
      // stops at end of stream, and the stream is then closed.
      while ((len = mInputStream.read(buffer)) > 0) {
        write(buffer, len);
      }

      mInputStream.close();
    }

    @SuppressFBWarnings("DM_DEFAULT_ENCODING")
    void write(byte[] buffer, int len) {
      // Each chunk of at most 100 bytes is decoded with the platform default charset.
      mData.append(new String(buffer, 0, len));
      int idx = mData.indexOf("\n");

      while (idx > -1) {
        int sub = idx;
        // A '\r' before the '\n' is left out of the logged line, and a '\r' after it is removed as
        // part of the same break. "ab\r\ncd" logs "ab" and keeps "cd".
        if (sub > 0 && mData.charAt(sub - 1) == '\r') {
          sub--;
        }

        String line = PROGRAM_EXECUTION_LOG_PREFIX + mData.substring(0, sub);
        Debug.message(line, mDebugLevel);

        if (idx < mData.length() - 1 && mData.charAt(idx + 1) == '\r') {
          idx++;
        }
        mData.delete(0, idx + 1);
        idx = mData.indexOf("\n");
      }
    }

    StreamReader(InputStream inputStream, int debugLevel) {
      mInputStream = inputStream;
      mDebugLevel = debugLevel;
    }
  }
}
