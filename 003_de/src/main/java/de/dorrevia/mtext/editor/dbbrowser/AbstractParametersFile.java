package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.runtime.SystemEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A file that hands parameters between the caller and the DB browser. Reading passes every line
 * to handleLine, which fills mParameters; writing takes lines from prepareLine until it returns
 * null.
 */
abstract class AbstractParametersFile
{
  private final File mFile;

  private final String mEncoding;

  protected final Properties mParameters;

  /**
   * The error message to write, or the one read from the file.
   */
  protected String mErrorMessage;

  /**
   * The entries still to write, null when no write is going on.
   */
  protected Iterator mEntries;

  protected boolean mErrorToReport;

  protected AbstractParametersFile(File file, String encoding, Properties parameters, String errorMessage)
  {
    mFile = file;
    mEncoding = encoding;
    mParameters = parameters;
    mErrorMessage = errorMessage;
  }

  protected abstract void handleLine(String line) throws IOException;

  protected abstract String prepareLine() throws IOException;

  public void readFile() throws IOException
  {
    BufferedReader reader = new BufferedReader(CharsetHelper.newInputStreamReader(new FileInputStream(mFile),
      mEncoding));
    try
    {
      String line;
      while ((line = reader.readLine()) != null)
      {
        handleLine(line);
      }
    }
    finally
    {
      reader.close();
    }
  }

  public void writeFile() throws IOException
  {
    Writer writer = CharsetHelper.newOutputStreamWriter(new FileOutputStream(mFile), mEncoding);
    // The same line separator as the edit hash written by the editor.
    String crlf = SystemEnvironment.getSystemLineSeparator();
    try
    {
      String line;
      while ((line = prepareLine()) != null)
      {
        writer.write(line);
        writer.write(crlf);
      }
    }
    finally
    {
      writer.close();
    }
  }

  /**
   * The parameters as Map.Entry items, sorted by name.
   */
  protected Iterator getSortedEntries()
  {
    return new TreeMap(mParameters).entrySet().iterator();
  }
}
