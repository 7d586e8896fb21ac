/*
 * Reads and writes a line-based text file in the given encoding. Each variable line is a two-digit
 * number followed by its value, and an optional error line begins with ERROR_MESSAGE_PREFIX. read
 * replaces the in-memory state with the file's contents; callers may then change values and error
 * fields and call write. write emits the error line, then line zero, then the remaining variables
 * in ascending order. The values live in one sorted set keyed by variable number, which read,
 * write, addVariable and the lookups all share.
 */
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

public class EditHash {
    
    /**
     * The prefix starts with a blank, so read never takes the error line for a numbered variable
     * line.
     */
    private static final String     ERROR_MESSAGE_PREFIX = " ERR MSG ";

    private File                    mEditHash;
    /**
     * The set stays sorted and unique by variable number, because VariableValue compares, tests
     * equality and hashes on that number alone.
     */
    private final TreeSet<VariableValue>    mValues = new TreeSet<VariableValue>();
    private String                  mEncoding;
    private final String            mCurrentUser;
    private String                  mErrorMessage;
    private int                     mErrorVariable;
    private int                     mReturnCode;
    
    public EditHash(File mtextWork, String encoding, String currentUser)
    {
        this(mtextWork, "edit.###", encoding, currentUser);
    }
    
    /**
     * When hashFileName is null, path is the file itself and its parent directory is created.
     * Otherwise path is the directory and the file is hashFileName inside it; the shorter
     * constructor passes "edit.###".
     */
    public EditHash(File path, String hashFileName, String encoding, String currentUser)
    {
        File    dir = (hashFileName == null) ? path.getParentFile() : path;
        if (dir != null && !dir.exists())
            dir.mkdirs();
        
        mEditHash = (hashFileName == null) ? path : new File(path, hashFileName);
        mEncoding = encoding;
        mCurrentUser = currentUser;
    }

    private boolean isNumber(char c) 
    {
        return((c >= '0') && (c <= '9'));
    }
    
    public void read() throws IOException 
    {
        // Clearing first keeps values from an earlier read or from addVariable calls out of the
        // file's contents.
        clear();    // clear all variables and the error message
        FileInputStream in = new FileInputStream(getEditHash());
        try {
            BufferedReader  reader = new BufferedReader(CharsetHelper.newInputStreamReader(in, mEncoding));
            String  line;
            while ((line = reader.readLine()) != null) {
                if ((line.length() < 2))
                    continue;
                
                char    firstChar = line.charAt(0);
                if (isNumber(firstChar)) {
                    // The first two characters are the number and the rest, possibly empty, is the
                    // value, so "05Smith" gives variable 5 with "Smith". A non-digit second
                    // character makes parseInt fail, and the line is dropped.
                    String  variableText = line.substring(0, 2);
                    String  value = line.substring(2);
                
                    int     varNr;
                    try {
                        varNr = Integer.parseInt(variableText);
                    }
                    catch (NumberFormatException ex) {
                        // illegal variable -> skip it
                        continue;
                    }
                    VariableValue   variableValue = new VariableValue(varNr, value);
                    addVariable(variableValue);
                }
                else if (firstChar == ' ') {
                    if (line.startsWith(ERROR_MESSAGE_PREFIX)) {
                        // the message may start with a two digit variable number followed by a blank
                        String  message = line.substring(ERROR_MESSAGE_PREFIX.length());
                        String  variableName = null;
                        if (message.length() > 3)
                        {
                            // For " ERR MSG 05 Value missing" this sets variable 5 and the message
                            // "Value missing". Without the digits-and-blank prefix the whole text
                            // becomes the message, and mErrorVariable stays 0 from clear.
                            if (isNumber(message.charAt(0)) && isNumber(message.charAt(1)) && (message.charAt(2) == ' '))
                            {
                                variableName = message.substring(0, 2);
                                message = message.substring(3);
                            }
                        }
                        mErrorMessage = message;
                        if (variableName != null) {
                            mErrorVariable = Integer.parseInt(variableName);
                        }
                    }
                }
            }
        }
        finally {
            in.close();
        }
    }
    
    /**
     * Appends nothing when count is zero or negative, which writeLineZero relies on for names
     * longer than its field.
     */
    private void appendBlanks(StringBuffer value, int count)
    {
        for (int i = 0; i < count; i++)
            value.append(' ');
    }

    /**
     * Overwrites the file. It writes the error line only if a non-empty message is set, then line
     * zero, then every variable above 0 in ascending order; variables below 0 are never written.
     */
    public void write(String currentDocument) throws IOException 
    {
        FileOutputStream    out = new FileOutputStream(getEditHash());
        try {
        Writer              writer = CharsetHelper.newOutputStreamWriter(out, mEncoding);

        String             crlf = SystemEnvironment.getSystemLineSeparator();
        if (mErrorMessage != null && (mErrorMessage.length() > 0))
            writeErrorMessage(writer, crlf);
        
        // write the current document as first line
        VariableValue   firstValue = null;
        if (!mValues.isEmpty()) {
            firstValue = mValues.first();
            // mValues is sorted, so a stored variable 0 can only come first. Any other first entry
            // means line zero has to be built from currentDocument.
            if (firstValue.getVariable() != 0)
                firstValue = null;
        }
        
        if (firstValue == null) {
            writeLineZero(writer, currentDocument, crlf);
        }
        else {
            writeValue(writer, firstValue, crlf);
        }
        
        // write all variables
        Iterator    localVariables = mValues.iterator();
        while(localVariables.hasNext())
        {
            VariableValue   value = (VariableValue)localVariables.next();
            int             varNr = value.getVariable();
            // don't write variable 0 because it was written at the top of the hash
            if (varNr > 0) { 
                writeValue(writer, value, crlf);
            }
        }
        
        // Closing the writer flushes its buffered, encoded characters before the file stream is
        // closed in finally.
        writer.close();
        }
        finally {
            out.close();
        }
    }

    private void writeValue(Writer writer, VariableValue value, String crlf) throws IOException 
    {
        int varNr = value.getVariable();
        // Pads one-digit numbers so that read finds two digits; 7 becomes "07".
        if (varNr < 10)
            writer.write("0");
        writer.write(Integer.toString(varNr));
        writer.write(value.getValue());
        writer.write(crlf);
    }

    /**
     * Builds fixed columns: "00", the document name cut or padded to 15 characters, an OS id
     * padded to 4, then the user. Example: "INVOICE" on Windows gives "00INVOICE" plus 8 blanks,
     * then "WIN " and the user name.
     */
    private void writeLineZero(Writer writer, String currentDocument, String crlf) throws IOException 
    {
        StringBuffer   line0 = new StringBuffer();
        
        line0.append("00");
        int length =  currentDocument.length();
        line0.append((length > 15) ? currentDocument.substring(0, 15) : currentDocument);
        appendBlanks(line0, 15 - length);
        String osName = SystemEnvironment.getOSName();
        String osId;
        if (osName.toUpperCase().startsWith("WINDOWS"))
            osId = "WIN";
        else
            osId = "UNIX";
        line0.append(osId);
        appendBlanks(line0, 4 - osId.length());
        line0.append(mCurrentUser);
        
        writer.write(line0.toString());
        writer.write(crlf);
    }

    private void writeErrorMessage(Writer writer, String crlf) throws IOException 
    {
        StringBuffer    errLine = new StringBuffer(ERROR_MESSAGE_PREFIX);
        
        // Uses the same "NN " prefix that read parses, so an error variable survives a write and
        // read round trip. A value of 0 means none and is left out.
        if (mErrorVariable > 0) {
            if (mErrorVariable < 10)
                errLine.append('0');
            errLine.append(mErrorVariable);
            errLine.append(' ');
        }
        errLine.append(mErrorMessage);
        
        writer.write(errLine.toString());
        writer.write(crlf);
    }

    /**
     * TreeSet.add keeps an existing equal element, and equality here is the variable number only.
     * The old entry is therefore removed first so that the new value replaces it.
     */
    public void addVariable(VariableValue value)
    {
        if (mValues.contains(value))
            mValues.remove(value);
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
     * Walks the sorted values and stops once the numbers pass the one asked for. An absent
     * variable yields an empty string, never null.
     */
    public String getVariableValue(int variable)
    {
        Iterator    localVariables = mValues.iterator();
        while(localVariables.hasNext())
        {
            VariableValue   value = (VariableValue)localVariables.next();
            int             varNr = value.getVariable();
            if (varNr == variable)
                return value.getValue();
            else if (varNr > variable)
                return "";
        }
        
        return "";
    }
    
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
     * Pairs a variable number with its text value, which passes through StringUtilities.rightTrim
     * on construction. Equality, hash and order use only the number, so two entries with the same
     * number and different text are equal and the set holds one of them. compareTo casts its
     * argument, so anything other than a VariableValue throws ClassCastException.
     */
    public static class VariableValue implements Comparable {
        private final int       mVariable;
        private final String    mValue;
        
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
        
        @Override
        public int hashCode() 
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + mVariable;
            return result;
        }
        
        @Override
        public boolean equals(Object obj) 
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            VariableValue other = (VariableValue) obj;
            if (mVariable != other.mVariable)
                return false;
            return true;
        }

        @Override
        public int compareTo(Object o) 
        {
            int other = ((VariableValue) o).mVariable;
            return(mVariable < other ? -1 : (mVariable > other ? 1 : 0));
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

    public int getReturnCode() 
    {
        return mReturnCode;
    }
    
    public void setReturnCode(int returnCode)
    {
        mReturnCode = returnCode;
    }
}
