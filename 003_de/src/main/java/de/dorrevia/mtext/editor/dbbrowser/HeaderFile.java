/*
 * Reads key/value pairs from header-style parameter files. Only lines beginning with ".KEY " (any
 * case) count, written as "name, value". Each one stores value under name in the shared
 * Properties. Values "on" or "off" (any case) are skipped, and all other lines are ignored.
 */
package de.dorrevia.mtext.editor.dbbrowser;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

class HeaderFile extends AbstractParametersFile
{
  private static final String COMMAND_ASPECT = ".KEY ";

  protected HeaderFile(File file, String encoding, Properties parameters, String errorMessage)
  {
    super(file, encoding, parameters, errorMessage);
  }

  protected void handleLine(String line) throws IOException
  {
    if (line == null)
    {
      return;
    }
    if (line.toUpperCase().startsWith(COMMAND_ASPECT))
    {
      // Example: ".key Customer, 42" yields name "Customer" and value "42"; the first comma
      // splits, so later commas stay in the value.
      String cooked = line.substring(COMMAND_ASPECT.length()).trim();
      int separPos = cooked.indexOf(",");
      if (separPos < 0)
      {
        throw new IOException("'" + line + "' is not a valid aspect line.");
      }
      String aspectName = cooked.substring(0, separPos).trim();
      String aspectValue = cooked.substring(separPos + 1).trim();

      String cookedValue = aspectValue.toLowerCase();
      if (cookedValue.equals("on") || cookedValue.equals("off"))
      {
        // ignore aspect
      }
      else
      {
        mParameters.setProperty(aspectName, aspectValue);
      }
    }
  }

  protected String prepareLine() throws IOException
  {
    // not implemented yet
    throw new IOException("A feature is not implemented yet - it is not possible to save results to a header file.");
  }
}
