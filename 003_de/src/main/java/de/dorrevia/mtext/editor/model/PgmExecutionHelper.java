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
 * Executes MTEXT installed programs like editdoc or editxft
 *
 */
public class PgmExecutionHelper
{
    /* CLASSPATH parameter for program call passing the current
     * classpath to the new program
     */
    private static final String CLASSPATH_PARAM = "-classpath";
    private static final String CLASSPATH_PARAM_SHORT = "-cp";

    /* Java executables which get the classpath parameter */
    private static final String JAVAW_EXE = "javaw.exe ";
    private static final String JAVA_EXE = "java.exe ";

    /* Executable and parameters to call editxft */
    private static final String EDITXFT_EXECUTABLE = "editxft";
    private static final String EDITXFT_PARAMS_TEMPLATE = "P $1 . . . %s .";

    /* Properties used to manage executable paths */
    private static final String MTEXT_SECTION_NAME = "m/text";
    private static final String PRODUCT = "product";

    /* Cached product path */
    private String mMTextProductPathString;

    /**
     * Executes a program by writing variables into a temporary file, executing the program,
     * return code and error information should be stored in the file. And then reading
     * the file and adding all variables to the command factory.
     *
     * The errorVariable is one of the local variables in which the error code is stored
     * @param editHash edit hash file to use for transfer
     * @param commandFactory factory receiving the returned variables
     * @param program program to execute
     * @param params program parameters
     * @param defaultArgs true if the edit hash path shall be appended to the parameters
     * @param localVariables variables to transfer (incl values)
     * @param encoding encoding to use for transfer
     * @param currentDocument current document name
     * @param truncateVariables true if variables shall be truncated
     * @return return code, error variable and error message
     * @throws IOException thrown if writing or reading of the edit hash file has failed
     */
    public ProgramExecutionResult executePgm(EditHash editHash, LocalVariableCommandFactory commandFactory,
        String program, String params, boolean defaultArgs, Iterator<EvaluatedField> localVariables,
        String encoding, String currentDocument, boolean truncateVariables) throws IOException
    {
        // A null params throws here; an empty or blank string counts as zero tokens and so always
        // gets the edit hash path appended.
        StringTokenizer tokenizer = new StringTokenizer(params);

        /* Append the edit hash file if requested or no parameters are given */
        if (defaultArgs || (tokenizer.countTokens() < 1))
        {
            // With empty params the result starts with a space, e.g. "" becomes " " followed by
            // the absolute edit hash path.
            params = params + " " + editHash.getEditHash().getAbsolutePath();
        }

        /* Possibly insert the classpath parameter */
        if (isJavaExecution(program))
        {
            // The JVM classpath, or "." when the property is unset, is added to the java command
            // line in program. The check on program needs the trailing space of the constants, so a
            // bare "java.exe" does not match.
            program = insertClassPath(program, System.getProperty("java.class.path", "."));
        }

        /* Write edit hash file */
        writeEditHash(editHash, localVariables, currentDocument, truncateVariables);

        /* Execute the program */
        int rc;
        // The variables were written before the start because the edit hash file is the only
        // transfer channel. An interruption throws an InterruptedIOException, and the file is not
        // read back, so no returned variables reach the factory.
        try
        {
            rc = RuntimeExecutor.executeProgram(editHash.getEditHash(), program, params);
        }
        catch (InterruptedException e)
        {
            /* Keep the interrupt status and report the interruption without reading the edit hash */
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }

        /* Read results from file */
        return readEditHash(editHash, commandFactory, rc);
    }

    /**
     * Execute program on host with automatic transfer
     * @param editHash edit hash stuff to use for the transfer
     * @param factory command factory for executing commands
     * @param program program passed to editxft
     * @param params program parameters
     * @param localVariables Variables to transfer (incl values)
     * @param encoding encoding to use for transfer
     * @param currentDocument Current document name
     * @param truncateVariables true if variables shall be truncated
     * @return Returncode, error variable and error message
     * @throws IOException thrown if reading of the edit hash file has failed
     */
    public ProgramExecutionResult executePgmHost(EditHash editHash, LocalVariableCommandFactory factory, String program, String params,
        Iterator<EvaluatedField> localVariables, String encoding, String currentDocument, boolean truncateVariables) throws IOException
    {
        // The executable is always editxft in the product directory; the given program only ends
        // up inside the editxft parameter string.
        String app = prepareApplication();
        // For example, program "ABC" gives the parameters "P $1 . . . ABC .".
        String transformedParams = prepareParameters(program, params);
        // The template always yields tokens and defaultArgs is false, so the edit hash path is not
        // appended here.
        ProgramExecutionResult result = executePgm(editHash, factory, app, transformedParams, false, localVariables, encoding, currentDocument, truncateVariables);

        // Raw editxft codes are mapped to the caller's codes and messages; the error variable read
        // from the file is kept.
        result = handleResults(result, false);

        return result;
    }

    /**
     * Execute program on host with automatic transfer
     * @param editHash edit has object
     * @param program program passed to editxft
     * @param params program parameters
     * @param forceOverwrite true if overwrite
     * @return return code and message (if error)
     * @throws IOException thrown if i/o error writing or reading the edit hash
     */
    public ProgramExecutionResult executePgmHostNoFactory(EditHash editHash, String program, String params, boolean forceOverwrite) throws IOException
    {
        String app = prepareApplication();
        String transformedParams = prepareParameters(program, params);

        ProgramExecutionResult result = null;
        try
        {
            // This path writes no variables and reads none back into a factory; only the edit hash
            // error message is passed on, with error variable 0.
            int rc = RuntimeExecutor.executePgm(editHash, app, transformedParams);
            result = handleResults(new ProgramExecutionResult(rc, editHash.getErrorMessage(), 0), forceOverwrite);
        }
        catch (InterruptedException e)
        {
            /* Keep the interrupt status and report the interruption */
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }

        return result;
    }

    /**
     * Return the M/Text product directory read from the "product" entry of the
     * "m/text" context section
     * @return Path with trailing backslash, empty string if no context is available
     */
    private String getMTextProductPath()
    {
        // The path is computed once per instance and cached even when empty, so a failed context
        // lookup is not retried.
        if (mMTextProductPathString == null)
        {
            StringBuffer productPath = new StringBuffer();
            String sectionPath[] = new String[]{MTEXT_SECTION_NAME};
            try
            {
                Context context = DefaultContextFactory.getInstance();
                if (context != null)
                {
                    // A missing entry yields "", so the path is a lone backslash and the
                    // executable becomes backslash plus "editxft".
                    productPath.append(context.getString(sectionPath, PRODUCT, ""));
                    // The separator is a fixed backslash, not File.separator.
                    productPath.append("\\");
                }
            }
            catch (ContextException e)
            {
                // The failure is only reported; whatever was appended before it stays in the
                // buffer and is cached.
                Debug.reportException(e.getMessage(), e);
            }
            // Without a context this caches "", so prepareApplication returns plain "editxft".
            mMTextProductPathString = productPath.toString();
        }
        return mMTextProductPathString;
    }

    /**
     * Prepare application executable name for transfer
     * @return path name of application file
     */
    private String prepareApplication()
    {
        StringBuffer app = new StringBuffer();

        app.append(getMTextProductPath());
        app.append(EDITXFT_EXECUTABLE);

        return app.toString();
    }

    /**
     * Prepare parameters for transfer
     * @return editxft parameters
     */
    private String prepareParameters(String program, String params)
    {
        String transformedParams = String.format(EDITXFT_PARAMS_TEMPLATE, program);

        return transformedParams;
    }

    /**
     * Prepare results
     * @param result editxft program result
     * @param forceOverwrite true if forced to overwrite document
     * @return mapped return code and message
     */
    private ProgramExecutionResult handleResults(ProgramExecutionResult result, boolean forceOverwrite)
    {
        // A nonzero rc ends as 9 unless one of the document cases below sets 4 to 7; rc 0, or rc 4
        // with forceOverwrite, yields 0 and keeps the original message.
        int newRC = 0;
        int newErrorVar = result.getErrorVariable();
        String newMessage = result.getErrorMessage();
        String messageId;

        int rc = result.getReturnCode();

        if (rc == 4 && forceOverwrite)
        {
            newRC = 0;
        }

        else if (rc != 0)
        {
            newRC = 9;
            messageId = "EDITXFT107_TRANSFER_ERROR";
            // Codes without a case, e.g. 3, keep the generic transfer error message and rc 9.
            switch (rc) {
                case 2:
                    messageId = "EDITXFT099_HOST_NOT_AVAILABLE";
                    break;
                case 8:
                    messageId = "EDITXFT100_TRANSFER_PROG_NOT_AVAILABLE";
                    break;
                case 100:
                    messageId = "EDITXFT077_NOT_INSTALLED";
                    break;
                case 4:
                    messageId = "EDITXFT101_CANNOT_DISPLAY_CHARS";
                    break;
                // Codes 244 to 247 map to 4 to 7 (rc minus 240); 249 only changes the message and
                // stays 9.
                case 244:
                    messageId = "EDITXFT102_DOC_DOES_NOT_EXIST";
                    newRC = 4;
                    break;
                case 245:
                    messageId = "EDITXFT103_DOC_ALREADY_EXISTS";
                    newRC = 5;
                    break;
                case 246:
                    messageId = "EDITXFT104_DOC_BEING_PROCESSED";
                    newRC = 6;
                    break;
                case 247:
                    messageId = "EDITXFT105_NOT_ALLOWED";
                    newRC = 7;
                    break;
                case 249:
                    messageId = "EDITXFT106_NOT_ALLOWED_GROUP";
                    break;
            }
            // Any message read from the edit hash is replaced by the localized text.
            newMessage = Localizator.getMessage(messageId);
        }

        return new ProgramExecutionResult(newRC, newMessage, newErrorVar);
    }
    /**
     * Determies if execution is done by java.exe or javaw.exe program
     * @param programAndParams the program and its parameters
     * @return true if java.exe or javaw.exe, false otherwise.
     */
    private boolean isJavaExecution(String programAndParams)
    {
        // Matching is case sensitive and needs the program at the very start, so a path prefix in
        // front of java.exe does not match.
        if (programAndParams.startsWith(JAVA_EXE) || programAndParams.startsWith(JAVAW_EXE))
            return true;

        return false;
    }


    /**
     * Reads the edit hash file returned by the program and
     * adds all variables to the local variable factory
     * @param editHash The file object with the edit hash returned
     * @param commandFactory The factory to add the variables
     * @param rc The return code of the program execution
     * @return return code, error message and error variable
     * @throws IOException when reading the edit hash fails
     */
    protected static ProgramExecutionResult readEditHash(EditHash editHash,
        LocalVariableCommandFactory commandFactory, int rc) throws IOException
    {
        /* Read edit hash */
        editHash.read();

        // Error message and variable come from the file just read, so read() must run first.
        ProgramExecutionResult result = new ProgramExecutionResult(rc,
            editHash.getErrorMessage(), editHash.getErrorVariable());

        /* Add variables returned */
        Iterator resultValues = editHash.getValues();
        // Returned pairs are appended in file order; the factory decides how repeated names are
        // handled.
        while (resultValues.hasNext())
        {
            EditHash.VariableValue val = (EditHash.VariableValue)resultValues.next();

            commandFactory.appendLocalVariable(VariableName.newVariableName(val.getVariable()), val.getValue());
        }

        return result;
    }

    /**
     * Writes the edit hash file including the local variables and their current values.
     *
     * @param localVariables The local transfer variables to use for the transfer
     * @param editHash The file object to use for writing the edit hash
     * @param curDoc The full name of the current active document (if any)
     * @param truncateVariables True if values shall be truncated if longer than 50 characters,
     *        false otherwise
     * @throws IOException if writing the edit hash fails
     */
    protected static void writeEditHash(EditHash  editHash, Iterator<EvaluatedField> localVariables,
        String curDoc, boolean truncateVariables) throws IOException
    {
        /* Add fields */
        while (localVariables.hasNext())
        {
            EvaluatedField val = localVariables.next();
            String value = val.getValue();
            if (truncateVariables && (value != null))
            {
                // Values longer than 50 characters keep their first 50; null values pass through
                // unchanged.
                value = (value.length() > 50)?value.substring(0, 50):value;
            }
            // Variables are keyed by their numeric name.
            editHash.addVariable(val.changesVariable().getNumericName(), value);
        }

        /* Write edit hash file */
        editHash.write(curDoc);
    }

    /**
     * Insert classpath definition in java execution call
     * @param programAndParams Program and parameters to execute
     * @param classPath Classpath
     * @return new string with classpath parameter inserted
     */
    private String insertClassPath(String programAndParams, String classPath)
    {
        // Splitting is on single spaces only, so a quoted classpath that contains spaces is broken
        // into several tokens.
        StringTokenizer tok = new StringTokenizer(programAndParams, " ");
        ArrayList values = new ArrayList();
        String next;
        int classpathIndex = -1;
        int index = 0;

        while (tok.hasMoreTokens())
        {
            next = tok.nextToken();
            values.add(next);
            // "-cp" must match exactly, "-classpath" in any case; if the flag occurs more than
            // once, the last one wins.
            if (CLASSPATH_PARAM_SHORT.equals(next) || CLASSPATH_PARAM.equalsIgnoreCase(next))
            {
                // Points at the token after the flag, which is taken as its value.
                classpathIndex = index + 1;
            }
            index++;
        }

        if (classpathIndex < 0)
        {
            /* We have no existing classpath parameter - insert default */
            values.add(1, CLASSPATH_PARAM_SHORT);
            // The new pair goes right after the first token, e.g. "java.exe Main" becomes
            // "java.exe -cp" plus the quoted classpath plus "Main". At least one token is needed
            // for the insert at index 1.
            values.add(2, "\"" + classPath + "\"");
        }
        else if (values.size() > classpathIndex)
        {
            /* get classpath parameter including quotes */
            String original = (String)values.get(classpathIndex);
            /* remove eventual quotes */
            if (original.startsWith("\"") && original.endsWith("\""))
            {
                // Only a value wrapped in quotes at both ends is unwrapped, so it can be requoted
                // once.
                original = original.substring(1, original.length()-1);
            }
            /* Build new value surrounded by quotes */
            StringBuffer newValue = new StringBuffer();
            // The existing entries come first, then the JVM classpath, e.g. a.jar and b.jar give
            // "a.jar;b.jar" in quotes where the separator is ';'.
            newValue.append("\"");
            newValue.append(original);
            // An empty existing value gets no leading separator.
            if (original.length() > 0)
            {
                newValue.append(File.pathSeparatorChar);
            }
            newValue.append(classPath);
            newValue.append("\"");
            values.set(classpathIndex, newValue.toString());
        }
        // Tokens are rejoined with single spaces, so runs of spaces in the input collapse; a flag
        // with no following value leaves the tokens unchanged.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < values.size(); i++)
        {
            result.append(values.get(i));
            if (i + 1 < values.size())
            {
                result.append(" ");
            }
        }

        return result.toString();
    }
}
