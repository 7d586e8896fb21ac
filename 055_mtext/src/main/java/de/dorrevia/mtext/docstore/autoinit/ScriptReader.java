package de.dorrevia.mtext.docstore.autoinit;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/** Reading of the SQL commands of interest from an SQL script.
 * Comment lines and comments at the end of a line are ignored.
 * Variables (including parameters) are resolved (to there values) during an SQL statement is read.
  */
public class ScriptReader
{
 private     char[]  mContent = null;
 private     int     mLineNumber = 0;
 private     Context     mContext = null;
 private     BufferedReader  mReader = null;
 private     String          mSeparator = Variables.VAR_STATEMENT_SEPARATOR;


public ScriptReader(InputStream  vStream, Context  vContext)
 throws IOException
{
 mContext = vContext;

 // The content is copied into an internal character array; the procedure separator is used if the script contains it.
 
 String             aEncoding = vContext.getOptions().getScriptEncoding();
 InputStreamReader  aStreamReader = new InputStreamReader(vStream, aEncoding);

 try
 {
  CharArrayWriter  aContentWriter = new CharArrayWriter();

  try
  {
   aStreamReader.transferTo(aContentWriter);

   mContent = aContentWriter.toCharArray();

   String  aText = new String(mContent);

   // A script naming the procedure separator anywhere is split only by it; statement separator
   // names inside its commands are then replaced by their value.
   mSeparator = (aText.indexOf(Variables.VAR_PROCEDURE_SEPARATOR) < 0)?
	Variables.VAR_STATEMENT_SEPARATOR : Variables.VAR_PROCEDURE_SEPARATOR;
  }
  finally
  {
   aContentWriter.close();
  } // try/finally
 }
 finally
 {
  aStreamReader.close();
 } // try/finally

 CharArrayReader  aCharReader = new CharArrayReader(mContent);
 mReader = new BufferedReader(aCharReader);
}


private String   filterLine(String  vLine)
 throws IOException
{
 if (vLine == null)
 	return null;

 String  aLine = vLine.trim();

 // The first occurrence of the delimiter cuts the line, wherever it stands.
 int     aPos = aLine.indexOf(mContext.getOptions().getCommentDelimiter());

 if (aPos >= 0)
 	aLine = aLine.substring(0, aPos).trim();

 if (aLine.length() <= 0)
 	return null;

 return aLine;
}


/** Reads the next line from the script that is not empty after removing comments.
 * @return  The trimmed line without comments, or null at the end of the script.
  */
private String   readLine()
 throws IOException
{
 String  aResult = null;

 while (aResult == null)
 {
  // Counted before reading, so after a command this holds the 1-based number of the command's last
  // line.
  mLineNumber++;

  aResult = mReader.readLine();

  if (aResult == null)
  	return null;

  aResult = filterLine(aResult);
 } // while

 return aResult;
}


/** Prepares the read SQL command according the containing ${}-parameters.
  */
private String   resolveCommand(StringBuilder  vCommand)
{
 // Only the names listed in Variables are resolved; other ${} text stays unchanged.
 String  aNames[] = mContext.getAllVariableNames();

 for (String  aName: aNames)
 {
  String  aValue = mContext.getVariable(aName);

  // Each pass searches from the start again, so all occurrences are replaced; a null value removes
  // the name.
  for (int  aPos = vCommand.indexOf(aName); (aPos >= 0); aPos = vCommand.indexOf(aName))
  {
   if (aValue == null)
   	vCommand.delete(aPos, aPos + aName.length());
   else
  	vCommand.replace(aPos, aPos + aName.length(), aValue);
  } // for
 } // for

 return vCommand.toString();
}


/** Collects the contents of the next lines until the next statement separator, which is removed.
 * @return  The collected contents; empty if there are no more lines.
  */
private StringBuilder  readRawCommand()
 throws IOException
{
 StringBuilder  aCommand = new StringBuilder();

 // Lines are joined with one space; at the end of the script the lines collected so far are
 // returned even without a separator.
 for (String  aLine = readLine(); (aLine != null); aLine = readLine())
 {
  if (aCommand.length() > 0)
  	aCommand.append(" ");

  aCommand.append(aLine);

  // The separator counts only at the end of a line, after comment removal and trimming.
  if (aLine.endsWith(mSeparator))
  {
   aCommand.setLength(aCommand.length() - mSeparator.length());

   if (aCommand.length() > 0)
   	break;
  } // if
 } // for

 return aCommand;
}


public String   readSQLCommand()
 throws IOException
{
 StringBuilder  aCommand = readRawCommand();

 // An empty collected command means the end of the script.
 if (aCommand.length() <= 0)
 	return null;

 return resolveCommand(aCommand);
}


/** The number of the last read line.
  */
public int  getCurrentLineNumber()
{
 return mLineNumber;
}


public void    close()
 throws IOException
{
 if (mReader != null)
 	mReader.close();
}

} // ScriptReader
