package de.dorrevia.mtext.runtime;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.util.StringUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.TreeSet;

public class EditHash
{
   /**
    * Prefix for error message lines in the EDITHASH file.
    */
   private static final String ERROR_MESSAGE_PREFIX = " ERR MSG ";

   private File mEditHash;

   /**
    * Ordered by VariableValue.compareTo, so iteration runs from the lowest variable number up.
    * Equality is by number only, so the set holds at most one value per number.
    */
   private final TreeSet mValues = new TreeSet();

   private String mEncoding;

   private final String mCurrentUser;

   private String mErrorMessage;

   private int mErrorVariable;

   private int mReturnCode;

   public EditHash(File mtextWork, String encoding, String currentUser)
   {
      // Uses the file name "edit.###" inside the given folder.
      this(mtextWork, "edit.###", encoding, currentUser);
   }

   public EditHash(File path, String hashFileName, String encoding,
         String currentUser)
   {
      // Creates the folder and any missing parents before the file is used; the result of mkdirs
      // is not checked. When hashFileName is null, the given path itself is used as the file.
      if (!path.exists())
      {
         path.mkdirs();
      }

      mEditHash = hashFileName == null ? path : new File(path, hashFileName);
      mEncoding = encoding;
      mCurrentUser = currentUser;
   }

   private boolean isNumber(char c)
   {
      if (c >= '0' && c <= '9')
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public void read() throws IOException
   {
      // Clearing first makes the file's contents replace earlier state; if opening the file then
      // fails, the state stays empty.
      clear();

      FileInputStream in = new FileInputStream(getEditHash());

      try
      {
         BufferedReader reader = new BufferedReader(CharsetHelper
               .newInputStreamReader(in, mEncoding));
         String line;
         while ((line = reader.readLine()) != null)
         {
            // Lines shorter than two characters are ignored.
            if (line.length() >= 2)
            {
               char firstChar = line.charAt(0);
               if (isNumber(firstChar))
               {
                  // The first two characters are the number and the rest is the value, e.g.
                  // "05abc" gives variable 5 with value "abc". A line such as "5xabc" fails
                  // parseInt and is skipped.
                  String varName = line.substring(0, 2);
                  String value = line.substring(2);

                  int varNr;

                  try
                  {
                     varNr = Integer.parseInt(varName);
                  }
                  catch (NumberFormatException e)
                  {
                     // lines with an unparsable variable number are skipped
                     continue;
                  }

                  VariableValue variableValue = new VariableValue(varNr, value);
                  // A later line with the same number replaces an earlier one through addVariable.
                  addVariable(variableValue);
               }
               else if (firstChar == ' '
                     && line.startsWith(ERROR_MESSAGE_PREFIX))
               {
                  String message = line.substring(ERROR_MESSAGE_PREFIX
                        .length());

                  String variableName = null;
                  // "07 text" gives variable 7 and message "text"; the length check requires at
                  // least one character after the space. Otherwise the whole remainder is the
                  // message and the error variable keeps its current value.
                  if (message.length() > 3 && isNumber(message.charAt(0))
                        && isNumber(message.charAt(1))
                        && message.charAt(2) == ' ')
                  {
                     variableName = message.substring(0, 2);
                     message = message.substring(3);
                  }

                  mErrorMessage = message;
                  if (variableName != null)
                  {
                     mErrorVariable = Integer.parseInt(variableName);
                  }
               }
            }
         }
      }
      finally
      {
         // Closing the underlying stream in finally releases the file even when parsing throws.
         in.close();
      }
   }

   private void appendBlanks(StringBuffer value, int count)
   {
      for (int i = 0; i < count; i++)
      {
         value.append(' ');
      }
   }

   public void write(String currentDocument) throws IOException
   {
      // Opening the stream creates or truncates the file before anything is written.
      FileOutputStream out = new FileOutputStream(getEditHash());
      try
      {

      Writer writer = CharsetHelper.newOutputStreamWriter(out, mEncoding);
      String crlf = SystemEnvironment.getSystemLineSeparator();

      if (mErrorMessage != null && mErrorMessage.length() > 0)
      {
         writeErrorMessage(writer, crlf);
      }

      VariableValue firstValue = null;

      if (!mValues.isEmpty())
      {
         firstValue = (VariableValue)mValues.first();

         if (firstValue.getVariable() != 0)
         {
            firstValue = null;
         }
      }

      if (firstValue == null)
      {
         writeLineZero(writer, currentDocument, crlf);
      }
      else
      {
         writeValue(writer, firstValue, crlf);
      }

      Iterator localVariables = mValues.iterator();
      while (localVariables.hasNext())
      {
         VariableValue val = (VariableValue)localVariables.next();

         int varNr = val.getVariable();
         if (varNr > 0)
         {
            writeValue(writer, val, crlf);
         }
      }

      // Closing the writer flushes the encoded characters; the finally block still closes the
      // stream if an earlier step throws.
      writer.close();
      }
      finally
      {
         out.close();
      }
   }

   /**
    * Numbers below 10 get a leading zero (7 becomes "07"). The value follows directly with no
    * separator, matching how read() splits a line after two characters.
    */
   private void writeValue(Writer writer, VariableValue val, String crlf)
         throws IOException
   {
      int varNr = val.getVariable();
      if (varNr < 10)
      {
         writer.write("0");
      }
      writer.write(Integer.toString(varNr));
      writer.write(val.getValue());
      writer.write(crlf);
   }

   /**
    * Builds "00", the document name cut or padded to 15 characters, the OS id padded to 4, then
    * the user. For "invoice" on Windows this gives "00invoice", 8 blanks, "WIN " and the user. A
    * name longer than 15 gives a negative blank count, and appendBlanks then adds nothing.
    */
   private void writeLineZero(Writer writer, String currentDocument,
         String crlf) throws IOException
   {
      StringBuffer line0 = new StringBuffer();
      line0.append("00");
      int length = currentDocument.length();

      line0.append(length > 15 ? currentDocument.substring(0, 15)
            : currentDocument);
      appendBlanks(line0, 15 - length);

      String osName = SystemEnvironment.getOSName();
      String osId;
      // Any OS name whose upper-case form starts with "WINDOWS" is tagged WIN; every other name is
      // tagged UNIX.
      if (osName.toUpperCase().startsWith(EditHash.WINDOWS_OS))
      {
         osId = EditHash.WINDOWS_OS_ID;
      }
      else
      {
         osId = EditHash.UNIX_OS_ID;
      }
      line0.append(osId);
      appendBlanks(line0, 4 - osId.length());

      line0.append(mCurrentUser);
      writer.write(line0.toString());
      writer.write(crlf);
   }

   private static final String WINDOWS_OS_ID = "WIN";

   private static final String UNIX_OS_ID = "UNIX";

   private static final String WINDOWS_OS = "WINDOWS";

   /**
    * Writes the layout that read() parses, e.g. error variable 3 with "bad" gives " ERR MSG 03
    * bad". The number part is left out when the variable is 0 or below.
    */
   private void writeErrorMessage(Writer writer, String crlf)
         throws IOException
   {
      StringBuffer errLine = new StringBuffer(ERROR_MESSAGE_PREFIX);
      if (mErrorVariable > 0)
      {
         if (mErrorVariable < 10)
         {
            errLine.append('0');
         }
         errLine.append(mErrorVariable);
         errLine.append(' ');
      }
      errLine.append(mErrorMessage);

      writer.write(errLine.toString());
      writer.write(crlf);
   }

   /**
    * TreeSet.add keeps an existing element that compares equal. Removing it first lets the new
    * value replace the old one for the same number.
    */
   public void addVariable(VariableValue value)
   {
      if (mValues.contains(value))
      {
         mValues.remove(value);
      }

      mValues.add(value);
   }

   public void addVariable(int variable, String value)
   {
      addVariable(new VariableValue(variable, value));
   }

   public Iterator getValues()
   {
      return mValues.iterator();
   }

   public int getValueCount()
   {
      return mValues.size();
   }

   /**
    * Walks the sorted values and stops once the numbers pass the requested one. It returns "" when
    * the number is absent, so an absent variable and an empty value look the same.
    */
   public String getVariableValue(int variable)
   {
      Iterator localVariables = mValues.iterator();
      while (localVariables.hasNext())
      {
         VariableValue val = (VariableValue)localVariables.next();

         int varNr = val.getVariable();
         if (varNr == variable)
         {
            return val.getValue();
         }
         if (varNr > variable)
         {
            break;
         }
      }

      return "";
   }

   /**
    * Resets only the values and the error fields; the file, encoding, user and return code are
    * kept.
    */
   public void clear()
   {
      mValues.clear();
      mErrorMessage = null;
      mErrorVariable = 0;
   }

   public String getErrorMessage()
   {
      return mErrorMessage;
   }

   public void setErrorMessage(String errorMessage)
   {
      mErrorMessage = errorMessage;
   }

   public int getErrorVariable()
   {
      return mErrorVariable;
   }

   public void setErrorVariable(int errorVariable)
   {
      mErrorVariable = errorVariable;
   }

   /**
    * Hash code, equality and ordering all use only the variable number, never the value. This
    * keeps them consistent for the TreeSet.
    */
   public static class VariableValue implements Comparable
   {
      private final int mVariable;

      private final String mValue;

      public VariableValue(int variable, String value)
      {
         mValue = StringUtilities.rightTrim(value);
         mVariable = variable;
      }

      public int getVariable()
      {
         return mVariable;
      }

      public String getValue()
      {
         return mValue;
      }

      /*
       * (non-Javadoc)
       * 
       * @see java.lang.Object#hashCode()
       */
      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         
         result = prime * result + mVariable;
         
         return result;
      }

      /*
       * (non-Javadoc)
       * 
       * @see java.lang.Object#equals(java.lang.Object)
       */

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
         {
            return true;
         }
         if (obj == null)
         {
            return false;
         }
         if (getClass() != obj.getClass())
         {
            return false;
         }

         final VariableValue other = (VariableValue)obj;
         if (mVariable != other.mVariable)
         {
            return false;
         }

         return true;
      }

      /**
       * Compares explicitly rather than subtracting, which avoids the int overflow a difference
       * could give for far-apart numbers. An argument that is not a VariableValue throws
       * ClassCastException.
       */
      public int compareTo(Object o)
      {
         int other = ((VariableValue)o).mVariable;
         return mVariable < other ? -1 : mVariable > other ? 1 : 0;
      }
   }

   public String getCurrentUser()
   {
      return mCurrentUser;
   }

   public String getEncoding()
   {
      return mEncoding;
   }

   public void setEncoding(String encoding)
   {
      mEncoding = encoding;
   }

   public File getEditHash()
   {
      return mEditHash;
   }

   public void setEditHash(File editHash)
   {
      mEditHash = editHash;
   }

   /**
    * The return code is only stored here; read() and write() neither set nor use it.
    */
   public int getReturnCode()
   {
      return mReturnCode;
   }

   public void setReturnCode(int returnCode)
   {
      mReturnCode = returnCode;
   }
}
