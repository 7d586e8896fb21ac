package de.dorrevia.mtext.docstore.autoinit;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Class which implements reading of SQL scripts. To use the reader just instantiate it with an input stream
 * representing the script and read all the commands one-by-one. At first the complete script is read entirely, then
 * filtered and then commands are extracted. Instantiation failures could be caused by stream problems.
 */
public class ScriptReader
{
  /**
   * Complete content of the script file.
   */
  private char[] mContent;

  /**
   * String which serves as a separator in the file: "${PROCEDURE_SEPARATOR}" if the script contains it, otherwise
   * "${STATEMENT_SEPARATOR}".
   */
  private String mSeparator;

  /**
   * Number of line read on the current position.
   */
  private int mLineNumber;

  /**
   * Context to get variables from.
   */
  private Context mContext;

  /**
   * Low level character reader.
   */
  private BufferedReader mReader;

  /**
   * Construct the reader. Construction failure means stream problems.
   * 
   * @param stream Stream containing the script.
   * @param context Context to get options and variables from.
   * @throws IOException When input fails.
   */
  public ScriptReader(InputStream stream, Context context) throws IOException
  {
    mContent = null;
    mLineNumber = 0;
    mContext = null;
    mReader = null;
    // Default separator until the content has been scanned.
    mSeparator = "${STATEMENT_SEPARATOR}";

    mContext = context;

    String encoding = context.getOptions().getScriptEncoding();

    Reader reader = new InputStreamReader(stream, encoding);
    try {
      CharArrayWriter writer = new CharArrayWriter();
      try {
        reader.transferTo(writer);
        mContent = writer.toCharArray();
        String text = new String(mContent);
        // The whole raw text is scanned, comments included, so one occurrence of the procedure
        // token anywhere switches the entire script to it, and statement separators then no longer
        // end commands.
        mSeparator = (text.indexOf("${PROCEDURE_SEPARATOR}") < 0 ? "${STATEMENT_SEPARATOR}"
            : "${PROCEDURE_SEPARATOR}");
      } finally {
        writer.close();
      }
    } finally {
      reader.close();
    }

    // The source stream was closed along with the InputStreamReader above, so commands are read
    // from the buffered copy.
    reader = new CharArrayReader(mContent);
    mReader = new BufferedReader(reader);
  }

  /**
   * Filter the line for the irrelevant tokens. For now filtered part consid of whitespaces at the beginning and end of
   * line and comment part denoted with the comment delimiter (e.g. #).
   * 
   * @param line String to be filtered up.
   * @return Filtered string or null if none.
   */
  private String filterLine(String line) throws IOException
  {
    if (line == null) {
      return null;
    }

    // Everything from the first comment delimiter onward is cut, even inside an SQL string
    // literal.
    String cooked = line.trim();
    int pos = cooked.indexOf(mContext.getOptions().getCommentDelimiter());
    if (pos >= 0) {
      cooked = cooked.substring(0, pos).trim();
    }
    if (cooked.length() > 0) {
      return cooked;
    } else {
      return null;
    }
  }

  /**
   * Read a line from the stream skipping all comment and empty lines.
   * 
   * @return String read or null on EOF.
   * @throws IOException When input fails.
   */
  private String readLine() throws IOException
  {
    String line;
    // Repeats until a line survives filtering. mLineNumber counts every physical line read,
    // including skipped ones, so it is the 1-based number of the last line read.
    for (line = null; line == null; line = filterLine(line)) {
      ++mLineNumber;
      line = mReader.readLine();
      if (line == null) {
        return null;
      }
    }
    return line;
  }

  /**
   * Replace variables in the command. The variables are substituted on the basis of content obtained from the
   * {@link Context} passed as an argument to the {@link ScriptReader#ScriptReader(InputStream,Context)} constructor.
   * This allows to write the script unaware of the actual name of the database user, schema etc.
   * 
   * @param command Command read from the file.
   * @return The result where all the variables are actually substituted
   */
  private String resolveCommand(StringBuilder command)
  {
    String[] variableNames = mContext.getAllVariableNames();
    for (String name : variableNames) {
      String value = mContext.getVariable(name);
      // Replaces every occurrence, restarting the search each time. A null value removes the name.
      // Variables are applied in the order the context returns them, so text inserted by one value
      // can be replaced by a later name.
      for (int pos = command.indexOf(name); pos >= 0; pos = command.indexOf(name)) {
        if (value == null) {
          command.delete(pos, pos + name.length());
        } else {
          command.replace(pos, pos + name.length(), value);
        }
      }
    }
    return command.toString();
  }

  /**
   * Read all contiguous lines into a single command terminated with the separator. The separator is removed.
   * 
   * @return The raw command, empty on EOF.
   * @throws IOException When input fails.
   */
  private StringBuilder readRawCommand() throws IOException
  {
    StringBuilder command = new StringBuilder();
    for (String line = readLine(); line != null; line = readLine()) {
      // Lines are joined with one space. Only a separator at the end of a filtered line ends a
      // command; one in mid-line stays in the text.
      if (command.length() > 0) {
        command.append(" ");
      }
      command.append(line);
      if (line.endsWith(mSeparator)) {
        command.setLength(command.length() - mSeparator.length());
        return command;
      }
    }
    // At EOF, text without a closing separator is still returned as the last command.
    return command;
  }

  /**
   * Read a single SQL statement. Note further that the reader internally handles the variable substitution.
   * 
   * @return The command with variables resolved or null on EOF.
   * @throws IOException When input fails.
   * @see ScriptReader#resolveCommand(java.lang.StringBuilder)
   */
  public String readSQLCommand() throws IOException
  {
    StringBuilder command = readRawCommand();
    // An empty command means EOF. A line holding only the separator also yields an empty command,
    // so reading stops there.
    return command.length() <= 0 ? null : resolveCommand(command);
  }

  /**
   * Get a line number of the command returned by {@code readSQLCommand}call.
   * 
   * @return Line number of the command.
   */
  public int getCurrentLineNumber()
  {
    // After readSQLCommand this is the line where the command ended.
    return mLineNumber;
  }

  /**
   * Close the script file.
   * 
   * @throws IOException on error closing the stream.
   */
  public void close() throws IOException
  {
    if (mReader != null) {
      mReader.close();
    }
  }

}
