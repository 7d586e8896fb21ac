package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.runtime.EditHash;
import de.dorrevia.mtext.util.RuntimeExecutor;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A helper for executing a PGM.
 */
public class PgmExecutionHelper
{
    private static final String CLASSPATH_PARAM = "-classpath";
    private static final String CLASSPATH_PARAM_SHORT = "-cp";
    
    /**
     * The trailing space means a match needs the executable name followed by a space.
     */
    private static final String JAVAW_EXE = "javaw.exe ";
    private static final String JAVA_EXE = "java.exe ";
    
    private static final String EDITXFT_EXECUTABLE = "editxft";
    /**
     * %s receives the program name.
     */
    private static final String EDITXFT_PARAMS_TEMPLATE = "P $1 . . . %s .";
    
    private static final String MTEXT_SECTION_NAME = "m/text";
    private static final String PRODUCT = "product";
    
    private String mMTextProductPathString;
    
    /**
     * Executes a program.
     *
     * @param editHash     the EDIT hash to use
     * @param commandFactory used to create a command for storing results 
     * @param program command of the program to execute
     * @param defaultArgs whether the args are the default args
     * @param params optional parameters (need not contain the edithash)
     * @param localVariables an iterator over F(n)
     * @param encoding the encoding (currently unused)
     * @param currentDocument the current document
     * @param truncateVariables true for restricting variables to 50 characters
     */
    public ProgramExecutionResult executePgm(EditHash editHash, LocalVariableCommandFactory commandFactory, 
        String program, String params, 
        boolean defaultArgs, Iterator<EvaluatedField> localVariables, String encoding, String currentDocument, 
        boolean truncateVariables)
        throws IOException
    {
        StringTokenizer tokenizer = new StringTokenizer(params);
        // The edit hash path is appended for default args and for empty or blank params. This
        // guarantees at least one token in params. A null params throws NullPointerException.
        if (defaultArgs || tokenizer.countTokens() < 1)
        {
            params = params + " " + editHash.getEditHash().getAbsolutePath();
        }
        
        if (isJavaExecution(program))
        {
            // Merges this JVM's classpath into the java command line.
            program = insertClassPath(program, System.getProperty("java.class.path", "."));
        }

        // Variables are written before the run so the program can read them, and results are read
        // back afterwards.
        writeEditHash(editHash, localVariables, currentDocument, truncateVariables);

        int rc;
        try
        {
            rc = RuntimeExecutor.executeProgram(
                        editHash.getEditHash(), program, params);
        }
        catch (InterruptedException e)
        {
            // An interrupted run keeps the interrupt status, throws and does not read the edit hash.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
        return readEditHash(editHash, commandFactory, rc);
    }

    /**
     * Executes a program on the host via EDITXFT.
     *
     * @param editHash     the EDIT hash to use
     * @param factory used to create a command for storing results
     * @param program the program to pass to EDITXFT
     * @param params optional parameters (need not contain the edithash)
     * @param localVariables an iterator over F(n)
     * @param encoding the encoding (currently unused)
     * @param currentDocument the current document
     * @param truncateVariables true for restricting variables to 50 characters
     */
    public ProgramExecutionResult executePgmHost(EditHash editHash, 
        LocalVariableCommandFactory factory, String program, String params, 
        Iterator<EvaluatedField> localVariables, String encoding, String currentDocument, 
        boolean truncateVariables)
        throws IOException
    {
        // Runs editxft through executePgm, then maps its return code with forceOverwrite off.
        String app = prepareApplication();
        String transformedParams = prepareParameters(program, params);
        ProgramExecutionResult result = executePgm(editHash, factory, app, 
                transformedParams, false, localVariables, encoding,
                currentDocument, truncateVariables);
        result = handleResults(result, false);
        return result;
    }
    
    /**
     * Neither writes local variables nor reads results back into a command factory.
     */
    public ProgramExecutionResult executePgmHostNoFactory(EditHash editHash, String program, String params, boolean forceOverwrite)
    throws IOException
    {
        String app = prepareApplication();
        String transformedParams = prepareParameters(program, params);
        ProgramExecutionResult result = null;
        try
        {
            int rc = RuntimeExecutor.executePgm(editHash, app, transformedParams);
            result = handleResults(new ProgramExecutionResult(rc, editHash.getErrorMessage(), 0), forceOverwrite);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
        return result;
    }

    /**
     * Returns path to M/TEXT product
     * 
     * @return path to M/TEXT or empty string
     */
    private String getMTextProductPath()
    {
        // Computed once. Failures cache an empty string and are not retried. A backslash is
        // appended whenever a context exists, even if the product value is empty.
        if (mMTextProductPathString == null)
        {
            StringBuffer productPath = new StringBuffer();
            String[] sectionPath = {MTEXT_SECTION_NAME};
            try
            {
                Context context = DefaultContextFactory.getInstance();
                if (context != null)
                {
                    productPath.append(context.getString(sectionPath, PRODUCT, ""));
                    productPath.append("\\");
                }
            }
            catch (ContextException e)
            {
              Debug.reportException(e.getMessage(), e);
            }
            mMTextProductPathString = productPath.toString();
        }
        
        return mMTextProductPathString;
    }
    
    /**
     * Prepares the application path for passing it to EDITXFT
     * 
     * @return standard application path
     */
    private String prepareApplication ()
    {
        StringBuffer app = new StringBuffer();
        
        app.append(getMTextProductPath());
        app.append(EDITXFT_EXECUTABLE);
        
        return app.toString();
    }
    
    /**
     * Prepares the parameter string for passing it to EDITXFT
     * 
     * @param program The program to pass to EDITXFT
     * @param params Additional parameters
     * @return Complete parameter string for EDITXFT
     */
    private String prepareParameters (String program, String params)
    {
        return String.format(EDITXFT_PARAMS_TEMPLATE, program);
    }
    
    /**
     * Handles error results from EDITXFT and extract relevant information 
     * @param result The result of the execution
     * @param forceOverwrite Overwrites a transfer
     * @return The error code
     */
    private ProgramExecutionResult handleResults (ProgramExecutionResult result, boolean forceOverwrite)
    {
        int newRC = 0;
        int newErrorVar = result.getErrorVariable();
        String newMessage = result.getErrorMessage();
        int rc = result.getReturnCode();
        
        if (rc == 0x04 && forceOverwrite)
        {
            newRC = 0x0;
        }
        // Any other nonzero code becomes 9 with a localized message unless a case below remaps it.
        // Unknown codes get the generic transfer error. The error variable is always passed
        // through.
        else if (rc != 0x0)
        {
            newRC = 0x09;
            String messageId = "EDITXFT107_TRANSFER_ERROR";
            switch(rc)
            {
                case 0x02:
                    messageId = "EDITXFT099_HOST_NOT_AVAILABLE";
                    break;
                case 0x04:
                    messageId = "EDITXFT101_CANNOT_DISPLAY_CHARS";
                    break;
                case 0x08:
                    messageId = "EDITXFT100_TRANSFER_PROG_NOT_AVAILABLE";
                    break;
                // Document-level codes keep their low digit, e.g. 0xf4 becomes 4.
                case 0xf4:
                    messageId = "EDITXFT102_DOC_DOES_NOT_EXIST";
                    newRC = 0x04;
                    break;
                case 0xf5:
                    messageId = "EDITXFT103_DOC_ALREADY_EXISTS";
                    newRC = 0x05;
                    break;
                case 0xf6:
                    messageId = "EDITXFT104_DOC_BEING_PROCESSED";
                    newRC = 0x06;
                    break;
                case 0xf7:
                    messageId = "EDITXFT105_NOT_ALLOWED";
                    newRC = 0x07;
                    break;
                case 0xf9:
                    messageId = "EDITXFT106_NOT_ALLOWED_GROUP";
                    break;
                case 0x64:
                    messageId = "EDITXFT077_NOT_INSTALLED";
                    break;
            }
            newMessage = Localizator.getMessage(messageId);
        }
        return new ProgramExecutionResult(newRC, newMessage, newErrorVar);
    }    
    
    /**
     * Returns true if the program/params represent a Java executable.
     */
    private boolean isJavaExecution(String programAndParams)
    { 
        // Checks only the start of the program string.
        return programAndParams.startsWith(JAVA_EXE) || 
            programAndParams.startsWith(JAVAW_EXE);
    }

    /**
     * The returned code is the program's own rc. Each value from the edit hash is appended as a
     * local variable through the factory.
     */
    protected static ProgramExecutionResult readEditHash(EditHash editHash,
        LocalVariableCommandFactory commandFactory, int rc) throws IOException
    {
        editHash.read();
        ProgramExecutionResult result = new ProgramExecutionResult(rc, editHash.getErrorMessage(), 
                editHash.getErrorVariable());
        Iterator resultValues = editHash.getValues();
        while(resultValues.hasNext())
        {
            EditHash.VariableValue val = (EditHash.VariableValue)resultValues.next();
            commandFactory.appendLocalVariable(VariableName.newVariableName(val.getVariable()), 
                val.getValue());
        }
        return result;
    }

    /**
     * Consumes the iterator. Null values are passed on unchanged.
     */
    protected static void writeEditHash(EditHash editHash,
        Iterator<EvaluatedField> localVariables, String currentDocument,
        boolean truncateVariables) throws IOException {
        while (localVariables.hasNext()) {
            EvaluatedField val = localVariables.next();
            String value = val.getValue();
            if (truncateVariables && value != null)
                value = value.length() > 50 ? value.substring(0, 50) : value;

            editHash.addVariable(val.changesVariable().getNumericName(), value);
        }

        editHash.write(currentDocument);
    }

    /**
     * Inserts the classpath into the program parameters string.
     * Inserts "-cp classPath" unless "-classpath" or "-cp" does already exists,
     * otherwise appends the class path to the existing value.
     */
    private String insertClassPath(String programAndParams, String classPath)
    {
        StringTokenizer tok = new StringTokenizer(programAndParams, " ");
        ArrayList values = new ArrayList();
        int classpathIndex = -1;
        int index = 0;
        while (tok.hasMoreTokens())
        {
            String next = tok.nextToken();
            values.add(next);
            if (CLASSPATH_PARAM_SHORT.equals(next) || CLASSPATH_PARAM.equalsIgnoreCase(next))
                classpathIndex = index + 1;
            index++;
        }

        if (classpathIndex < 0)
        {
            // Inserted after the first token, e.g. "java.exe Main" becomes "java.exe -cp \"<cp>\"
            // Main".
            values.add(1, CLASSPATH_PARAM_SHORT);
            values.add(2, "\""+ classPath + "\"");
        }
        else if (values.size() > classpathIndex)
        {
            /*
             * Remove "..." if they exist
             */
            String original = (String) values.get(classpathIndex);
            // Strips one pair of quotes so the merged value ends up quoted exactly once.
            if (original.startsWith("\"") && original.endsWith("\""))
            {
                original = original.substring(1, original.length() - 1);
            }
            
            /*
             * Append current class path
             */
            StringBuffer newValue = new StringBuffer();
            newValue.append("\"");
            newValue.append(original);
            // Avoids a leading separator when the existing value is empty.
            if (original.length() > 0)
                newValue.append(File.pathSeparatorChar);
            newValue.append(classPath);
            newValue.append("\"");
            values.set(classpathIndex, newValue.toString());
        }
        StringBuffer result = new StringBuffer();
        // Rejoined with single spaces, so runs of spaces collapse.
        for (int i = 0; i < values.size(); i++)
        {
            result.append(values.get(i));
            if (i < values.size() - 1)
                result.append(" ");
        }
        return result.toString();
    }
}
