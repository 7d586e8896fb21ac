/*
 * Chooses the parameter file format from the CallType and delegates reading or writing to it: MDMS
 * uses HeaderFile, MTEXT uses PlainTextFile. Any other type raises IOException before the file is
 * touched.
 */
package de.dorrevia.mtext.editor.dbbrowser;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ParametersFile
{
  /**
   * Returns a fresh Properties filled by the format reader; no error message is passed for
   * reading.
   */
  public static Properties readParameters(File file, String encoding, CallType callType) throws IOException
  {
    Properties result = new Properties();
    AbstractParametersFile paramFile = getProperFile(file, encoding, callType, result, null);
    paramFile.readFile();
    return result;
  }

  public static void writeParameters(
    File file,
    String encoding,
    CallType callType,
    Properties parameters,
    String errorMessage) throws IOException
  {
    AbstractParametersFile paramFile = getProperFile(file, encoding, callType, parameters, errorMessage);
    paramFile.writeFile();
  }

  private static AbstractParametersFile getProperFile(
    File file,
    String encoding,
    CallType callType,
    Properties parameters,
    String errorMessage) throws IOException
  {
    if (callType == CallType.MDMS)
    {
      return new HeaderFile(file, encoding, parameters, errorMessage);
    }
    if (callType == CallType.MTEXT)
    {
      return new PlainTextFile(file, encoding, parameters, errorMessage);
    }
    throw new IOException("Unknown call type: " + callType.toString());
  }

}
