/*
 * Reads and writes fixed-layout parameter lines: a two-character name, optionally preceded by "*",
 * followed directly by the value. Names are always stored with the "*" prefix. A line starting
 * with " ERR MSG 01 " carries an error message instead. Writing runs through prepareLine, one line
 * per call.
 */
package de.dorrevia.mtext.editor.dbbrowser;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

class PlainTextFile extends AbstractParametersFile
{
  protected static final String PARAM_NAME_PREFIX = "*";

  private static final String ERROR_MESSAGE_PREFIX = " ERR MSG 01 ";

  private static final int PARAM_NAME_LENGTH = 2;

  private static final int PARAM_VALUE_LENGTH = 50;

  protected PlainTextFile(File file, String encoding, Properties parameters, String errorMessage)
  {
    super(file, encoding, parameters, errorMessage);
  }

  protected void handleLine(String line) throws IOException
  {
    if (line == null)
    {
      return;
    }
    if (line.length() <= 0)
    {
      return;
    }

    if (line.startsWith(ERROR_MESSAGE_PREFIX))
    {
      mErrorMessage = line.substring(ERROR_MESSAGE_PREFIX.length());
      return;
    }

    // Example: "AB42" and "*AB42" both store key "*AB" with value "42"; "A" or "*A" is too short
    // and raises IOException.
    int cutPos = PARAM_NAME_LENGTH;
    if (line.startsWith(PARAM_NAME_PREFIX))
    {
      cutPos += PARAM_NAME_PREFIX.length();
    }
    if (line.length() < cutPos)
    {
      throw new IOException("Invalid line found - too short.");
    }

    String paramName = line.substring(0, cutPos);
    String paramValue = line.substring(cutPos);
    if (cutPos == PARAM_NAME_LENGTH)
    {
      paramName = PARAM_NAME_PREFIX + paramName;
    }
    mParameters.setProperty(paramName, paramValue);
  }

  /**
   * Works as a stateful generator: the first call takes the sorted entries, and each call then
   * returns one line. After the entries, the error message line follows once if one is set, then
   * null, which also clears mEntries so a later write starts again. Keys lose their "*" prefix and
   * values are cut to 50 characters.
   */
  protected String prepareLine() throws IOException
  {
    if (mEntries == null)
    {
      // initialize for writing
      mEntries = getSortedEntries();
      mErrorToReport = mErrorMessage != null;
    }

    String line;
    if (mEntries.hasNext())
    {
      // write next entry
      Map.Entry entry = (Map.Entry) mEntries.next();

      String key = String.valueOf(entry.getKey());
      String value = String.valueOf(entry.getValue());
      if (key.startsWith(PARAM_NAME_PREFIX))
      {
        key = key.substring(PARAM_NAME_PREFIX.length());
      }
      line = key + trimValue(value, PARAM_VALUE_LENGTH);
    }
    else
    {
      // no more entries
      if (mErrorToReport)
      {
        mErrorToReport = false;
        // write error message
        line = ERROR_MESSAGE_PREFIX + mErrorMessage;
      }
      else
      {
        // mark write operation as finished
        mEntries = null;
        line = null;
      }
    }
    return line;
  }

  /**
   * Returns null or short values unchanged; a 60-character value keeps its first 50 characters.
   */
  private String trimValue(String value, int maxLength)
  {
    if (value == null)
    {
      return value;
    }
    if (value.length() <= maxLength)
    {
      return value;
    }
    return value.substring(0, maxLength);
  }
}
