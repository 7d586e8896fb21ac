/*
 * Turns the error results of a print, resolve or execute task into API exception objects, one for
 * each reported error. The public getReasons picks a printer name and an error set from the
 * concrete task result type, then the private getReasons walks that set. For each error it builds
 * a location stack, maps the numeric error code onto MTextFormattingErrorType and switches on it
 * to choose the exception class. Small helpers read a result's error value or source line to fill
 * in details such as variable names, return codes, value ranges and program arguments. Every
 * method is static and no state is shared between calls.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.CommandParameterOutOfRangeException;
import de.dorrevia.mtext.api.DataModelNodeValidationFailedException;
import de.dorrevia.mtext.api.DocumentStructureException;
import de.dorrevia.mtext.api.ForcedEndOfJobException;
import de.dorrevia.mtext.api.FormattingErrorLocation;
import de.dorrevia.mtext.api.GenericFormattingFailedException;
import de.dorrevia.mtext.api.IncludedDocumentInvalidPasswordException;
import de.dorrevia.mtext.api.IncludedDocumentNotFoundException;
import de.dorrevia.mtext.api.InternalErrorException;
import de.dorrevia.mtext.api.InternalLibraryNotFoundException;
import de.dorrevia.mtext.api.InternalLimitReachedException;
import de.dorrevia.mtext.api.InvalidCommandException;
import de.dorrevia.mtext.api.InvalidVariableNameException;
import de.dorrevia.mtext.api.ModelMessageException;
import de.dorrevia.mtext.api.ModelNestingException;
import de.dorrevia.mtext.api.ModelNotFoundException;
import de.dorrevia.mtext.api.PhysicalPrintFailedException;
import de.dorrevia.mtext.api.PrintingFailedException;
import de.dorrevia.mtext.api.ProgramExecutionFailedException;
import de.dorrevia.mtext.api.TonicFormattingFailedException;
import de.dorrevia.mtext.api.ValidationFailedException;
import de.dorrevia.mtext.api.VariableValueEmptyException;
import de.dorrevia.mtext.api.VariableValueNotArithmeticException;
import de.dorrevia.mtext.api.VariableValueNotDateException;
import de.dorrevia.mtext.api.VariableValueNotEuropeanDateException;
import de.dorrevia.mtext.api.VariableValueNotInListException;
import de.dorrevia.mtext.api.VariableValueNotNumericException;
import de.dorrevia.mtext.api.VariableValueNotPrinterNameException;
import de.dorrevia.mtext.api.VariableValueNotTimeException;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.PrintErrorResult;
import de.dorrevia.mtext.clientserver.PrintErrorResultSet;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultExecuteDocument;
import de.dorrevia.mtext.clientserver.TaskResultPrintDocumentOp;
import de.dorrevia.mtext.clientserver.TaskResultResolveDocumentOp;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

/**
 * Generates the correct exception for an error.
 */
public class FormatingFailedExceptionFactory
{
    /**
     * Get the reason for the error.
     * @param taskResult source
     * @return reason
     */
    public static Throwable getReason(final TaskResult taskResult)
    {
        Throwable result = new Throwable();

        return result;
    }

    /**
     * Extracts the variable name from a locate error result.
     * @param result result
     * @return name
     */
    public static String getVariableName(final PrintErrorResult result)
    {
        // The error value is returned exactly as the result holds it; the switch in getReasons
        // passes it as the variable name for the variable-value cases and for MODEL_MESSAGE.
        String varName = result.getErrorValue();
        return varName;
    }

    /**
     * Extracts the missing document name from a locate error result.
     * @param result result
     * @return name
     */
    public static String getMissingDocumentName(final PrintErrorResult result)
    {
        // This is the same raw error value; the RESOURCE_NOT_FOUND case uses it as the name of
        // either a missing included document or a missing model.
        String docName = result.getErrorValue();
        return docName;
    }

    /**
     * Extracts a library name from a locate error result.
     * @param result result
     * @return name
     */
    public static String getLibraryName(final PrintErrorResult result)
    {
        // The raw error value is returned unchanged, with no parsing.
        String docName = result.getErrorValue();
        return docName;
    }

    /**
     * Get the return code from a result.
     * @param result result
     * @return return code, -1 if it cannot be parsed
     */
    public static int getReturnCode(final PrintErrorResult result)
    {
        // The whole error value must be a plain decimal integer, for example "3" gives 3. A value
        // with spaces such as " 3", or a null value, makes Integer.parseInt throw
        // NumberFormatException.
        try
        {
            String rcs = result.getErrorValue();
            int returnCode = Integer.parseInt(rcs);
            return returnCode;
        }
        catch (NumberFormatException ex)
        {
            // The failure is only reported through Debug, and control falls through to -1, so
            // callers always get a number and never an exception.
            Debug.reportException("Error parsing return code.", ex, 2);
        }
        return -1;
    }

    /**
     * Parameter values.
     * @param result source
     * @return values
     */
    public static int[] getParameterValues(final PrintErrorResult result)
    {
        // The error value is read as comma-separated integers, for example "7,1,5" gives {7, 1,
        // 5}. No trimming is done, so "7, 1" fails on " 1". Trailing empty parts are dropped by
        // split, so "7,1," gives {7, 1}.
        try
        {
            String vs = result.getErrorValue();
            if (vs != null)
            {
                String[] values = vs.split(",");
                int[] intValues = new int[values.length];
                for (int i = 0; i < values.length; i++)
                {
                    intValues[i] = Integer.parseInt(values[i]);
                }
                return intValues;
            }
            else {
                // A null error value gives an empty array, the same as a parse failure, so callers
                // must check the length before indexing.
                return new int[0];
            }
        }
        catch (NumberFormatException ex)
        {
            // One unparsable entry throws away every value parsed before it, and the method
            // returns an empty array instead of a partial one.
            Debug.reportException("Error parsing return code.", ex, 2);
        }
        return new int[0];
    }

    /**
     * Program name and parameters.
     */
    private static class ProgramParameters
    {
        /**
         * Constructor.
         * @param programName name
         * @param parameters parameters
         */
        public ProgramParameters(final String programName, final String[] parameters)
        {
            // The array is stored as given, not copied, so the caller's array and getParameters
            // refer to the same object.
            mProgramName = programName;
            mParameters = parameters;
        }

        /**
         * Get program name.
         * @return Name
         */
        public String getProgramName()
        {
            return mProgramName;
        }

        /**
         * Returns the stored array itself; it is never null when built by
         * getProgramNameAndParameters, because that method passes an empty array when there are no
         * parameters.
         */
        public String[] getParameters()
        {
            return mParameters;
        }

        private final String mProgramName;
        private final String[] mParameters;
    }

    /**
     * Program name and parameters.
     * @param result result
     * @return values
     */
    public static ProgramParameters getProgramNameAndParameters(final PrintErrorResult result)
    {
        // The source line is split on spaces, and runs of spaces give no empty tokens. Token 0 is
        // skipped, token 1 becomes the program name and the rest become parameters. For example "X
        // prog a b" gives name "prog" and parameters {"a", "b"}.
        StringTokenizer tok = new StringTokenizer(result.getLine(), " ");
        int count = tok.countTokens();
        String[] pgmResults = new String[count];
        int idx = 0;
        while (tok.hasMoreTokens())
        {
            pgmResults[idx] = tok.nextToken();
            idx++;
        }

        String programName = null;
        // With fewer than two tokens there is no program name, and it stays null.
        if (count > 1)
        {
            programName = pgmResults[1];
        }

        String[] programParameters;
        // With fewer than three tokens the parameters are an empty array rather than null.
        // Otherwise tokens from index 2 onward are copied in order, so 4 tokens give 2 parameters.
        if (count > 2)
        {
            int paramCount = count - 2;
            programParameters = new String[paramCount];
            for (int i = 0; i < paramCount; i++)
            {
                programParameters[i] = pgmResults[i + 2];
            }
        }
        else
        {
            programParameters = new String[0];
        }

        return new ProgramParameters(programName, programParameters);
    }

    /**
     * Get the corresponding formatting failed exceptions.
     * @param taskResult task result
     * @param mtext M/Text instance
     * @return Exception instances
     */
    public static Collection getReasons(final TaskResult taskResult, final MTextImpl mtext)
    {
        // The raw list collects exception objects in error-set order. A task result of any other
        // type adds nothing, so an empty list is returned.
        ArrayList reasons = new ArrayList();

        String printerName;
        PrintErrorResultSet resultSet;

        // is it a print document op
        if (taskResult instanceof TaskResultPrintDocumentOp)
        {
            TaskResultPrintDocumentOp trPrintDoc = (TaskResultPrintDocumentOp)taskResult;
            printerName = trPrintDoc.getPrinterName();
            resultSet = trPrintDoc.getErrorSet();
            getReasons(reasons, printerName, resultSet, mtext);
        }
        else if (taskResult instanceof TaskResultResolveDocumentOp)
        {
            TaskResultResolveDocumentOp trResolveDoc = (TaskResultResolveDocumentOp)taskResult;
            // Resolve and execute results carry no printer, so the literal "preview" is passed in
            // the printer-name slot of every exception they produce.
            printerName = "preview";
            resultSet = trResolveDoc.getErrorSet();
            getReasons(reasons, printerName, resultSet, mtext);
        }
        else if (taskResult instanceof TaskResultExecuteDocument)
        {
            TaskResultExecuteDocument trExecuteDoc = (TaskResultExecuteDocument)taskResult;
            printerName = "preview";
            resultSet = trExecuteDoc.getErrorSet();
            getReasons(reasons, printerName, resultSet, mtext);
        }

        return reasons;
    }

    /**
     * Get the exception reasons from the error result set.
     *
     * @param reasons reason list to append to
     * @param printerName printer name
     * @param resultSet result set
     * @param mtext M/Text instance
     */
    private static void getReasons(final ArrayList reasons, final String printerName, final PrintErrorResultSet resultSet,
                              final MTextImpl mtext)
    {
        // A null error set adds nothing to the list.
        if (resultSet != null)
        {
            for (int i = 0; i < resultSet.getCount(); i++)
            {
                PrintErrorResult result = resultSet.getError(i);
                // The location stack is built for every error before the switch, even for the
                // cases whose exception does not take it.
                FormattingErrorLocation[] errorStack = extractErrorStack(result);

                int errorNumber = result.getErrorNumber();
                String message = result.getMessage();

                // convert to enum type
                MTextFormattingErrorType[] values = MTextFormattingErrorType.values();
                // The error number is used as an enum ordinal, so the order of
                // MTextFormattingErrorType constants must match the numbering in the results. A
                // negative number, or one equal to or above the constant count, falls back to
                // UNKNOWN.
                MTextFormattingErrorType error = MTextFormattingErrorType.UNKNOWN;
                if (errorNumber >= 0 && errorNumber < values.length)
                {
                    error = values[errorNumber];
                }

                // Each case adds at most one exception, so the list has at most
                // resultSet.getCount() entries.
                switch (error)
                {
                    case UNKNOWN:
                        // Unmapped error numbers become a PrintingFailedException that carries
                        // only the message and printer name, with no location stack.
                        reasons.add(new PrintingFailedException(message, printerName));
                        break;
                    case INFINITE_GOTO_LOOP:
                        reasons.add(new InternalLimitReachedException(message, printerName, errorStack));
                        break;
                    case INVALID_COMMAND:
                    case INVALID_COMMAND_NESTING:
                    case INVALID_MGRAF_COMMAND:
                    case INVALID_PARAMETER_NUMBER:
                    case INVALID_PARAMETER_VALUE:
                    case INVALID_INTEGER_PARAMETER_VALUE:
                    case FIELD_EVALUATION_FAILED:
                    case CASE_WITHOUT_SWITCH:
                    case CASE_EXPECTED:
                    case DUPLICATE_CASE:
                    case DUPLICATE_CASE_DEFAULT:
                    case CONSTANT_EXPRESSION_EXPECTED:
                    case CASE_AFTER_CASE_DEFAULT:
                        reasons.add(new InvalidCommandException(message, printerName, errorStack));
                        break;
                    case COLUMN_BREAK_NOT_IN_MULTICOLS:
                    case COLUMN_BREAK_IN_LAST_COLUMN:
                        reasons.add(new DocumentStructureException(message, printerName, errorStack));
                        break;
                    case INVALID_VARIABLE_NAME:
                        reasons.add(new InvalidVariableNameException(message, printerName, errorStack, getVariableName(result)));
                        break;
                    case ABORTED_ERROR:
                        reasons.add(new ForcedEndOfJobException(message, printerName, errorStack));
                        break;
                    case KERNEL_FAILURE:
                    case OCL_HANDLER_FAILURE:
                    case NOT_IMPLEMENTED:
                        reasons.add(new InternalErrorException(message, printerName, errorStack));
                        break;
                    case POSTPROCESSOR_ERROR:
                        // Like UNKNOWN, this exception is built without the location stack.
                        reasons.add(new PhysicalPrintFailedException(message, printerName));
                        break;
                    case INVALID_VARIABLE_VALUE_NUMERIC:
                        reasons.add(new VariableValueNotNumericException(message, printerName, errorStack, getVariableName(result)));
                        break;
                    case INVALID_VARIABLE_VALUE_ARITHMETIC:
                        reasons.add(new VariableValueNotArithmeticException(message, printerName, errorStack, getVariableName(result)));
                        break;
                    case INVALID_VARIABLE_VALUE_MANDATORY:
                        reasons.add(new VariableValueEmptyException(message, printerName, errorStack, getVariableName(result)));
                        break;
                    case INVALID_VARIABLE_VALUE_DATE:
                        reasons.add(new VariableValueNotDateException(message, printerName, errorStack, getVariableName(result)));
                        break;
                    case INVALID_VARIABLE_VALUE_EURO_DATE:
                        reasons.add(new VariableValueNotEuropeanDateException(message, printerName, errorStack, getVariableName(result)));
                        break;
                    case INVALID_VARIABLE_VALUE_TIME:
                        reasons.add(new VariableValueNotTimeException(message, printerName, errorStack, getVariableName(result)));
                        break;
                    case INVALID_VARIABLE_VALUE_PRINTER:
                        reasons.add(new VariableValueNotPrinterNameException(message, printerName, errorStack, getVariableName(result)));
                        break;
                    case INVALID_VARIABLE_VALUE_LIST:
                        reasons.add(new VariableValueNotInListException(message, printerName, errorStack, getVariableName(result)));
                        break;
                    case INFINITE_MODEL_NESTING:
                        // The nesting depth passed to the exception is the number of stack
                        // entries, for example 5 nested resources give 5.
                        reasons.add(new ModelNestingException(message, printerName, errorStack, errorStack.length));
                        break;
                    case MODEL_MESSAGE:
                        reasons.add(new ModelMessageException(message, printerName, errorStack, getVariableName(result)));
                        break;
                    case PROGRAM_EXECUTION_FAILED:
                        // Two helpers read the same result in different ways: the return code
                        // comes from the error value and the program details come from the source
                        // line. An unparsable code arrives as -1.
                        int returnCode = getReturnCode(result);
                        ProgramParameters pp = getProgramNameAndParameters(result);
                        reasons.add(new ProgramExecutionFailedException(message, printerName, errorStack, pp.getProgramName(),
                                                                        pp.getParameters(), returnCode));
                        break;
                    case RESOURCE_NOT_FOUND:
                        // hack to distinguish missing included document and missing model.
                        String missingDocumentName = getMissingDocumentName(result);
                        String command = result.getLine();
                        // The prefix test is case-sensitive, so only a line starting with exactly
                        // ".INC" yields an included-document error; every other line is treated as
                        // a missing model.
                        if (command.startsWith(".INC"))
                        {
                            reasons.add(new IncludedDocumentNotFoundException(message, printerName, errorStack,
                                                                              missingDocumentName));
                        }
                        else
                        {
                            reasons.add(new ModelNotFoundException(message, printerName, errorStack, missingDocumentName));
                        }
                        break;
                    case BARCODE_ERROR:
                        reasons.add(new InternalErrorException(message, printerName, errorStack));
                        break;
                    case BARCODE_ENGINE_INITIALIZATION_ERROR:
                        // The library name is a fixed text and does not come from the result.
                        reasons.add(new InternalLibraryNotFoundException(message, printerName, errorStack, "Barcode Library"));
                        break;
                    // Adding nothing here means the list can be shorter than the error count, and
                    // a set made only of these errors yields an empty list.
                    case ABORTED_EXIT:
                        // ignore this one.
                        break;
                    case INVALID_INCLUDE_DOCUMENT_PASSWORD:
                        reasons.add(new IncludedDocumentInvalidPasswordException(message, printerName, errorStack));
                        break;
                    case VALUE_OUT_OF_RANGE:
                        // Missing positions default to 0. For example "7,1,5" gives wrong 7, min
                        // 1, max 5; "7" gives 7, 0, 0; a parse failure gives 0, 0, 0.
                        int[] errorValues = getParameterValues(result);
                        int wrong = (errorValues.length > 0) ? errorValues[0] : 0;
                        int min = (errorValues.length > 1) ? errorValues[1] : 0;
                        int max = (errorValues.length > 2) ? errorValues[2] : 0;
                        reasons.add(new CommandParameterOutOfRangeException(message, printerName, errorStack, wrong, min, max));
                        break;
                    case DATA_MODEL_NODE_VALIDATION_FAILED:
                        String dataModelResource = null;
                        String dataModelNodePath = null;

                        // The error value is split at colons into resource and node path. For
                        // example "res:/a/b" gives "res" and "/a/b", and any part after a second
                        // colon is dropped. A null value leaves both null.
                        String errorValue = result.getErrorValue();
                        if (errorValue != null)
                        {
                            String[] splitErrorValue = errorValue.split(":");
                            if (splitErrorValue.length > 0)
                            {
                                dataModelResource = splitErrorValue[0];
                            }
                            if (splitErrorValue.length > 1)
                            {
                                dataModelNodePath = splitErrorValue[1];
                            }
                        }
                        // This is the only case that uses the mtext instance, which is wrapped in
                        // a DataModelNodeProviderImpl for the exception.
                        reasons.add(new DataModelNodeValidationFailedException(new DataModelNodeProviderImpl(mtext),
                                                                               dataModelResource, dataModelNodePath, message,
                                                                               printerName, errorStack));
                        break;
                    case TONIC_FORMATTER:
                        reasons.add(new TonicFormattingFailedException(message, printerName, errorStack));
                        break;
                    case VALIDATION_FAILED:
                        // Unlike the other cases, this exception takes the error value and message
                        // but not the printer name.
                        reasons.add(new ValidationFailedException(result.getErrorValue(), result.getMessage(), errorStack));
                        break;
                    default:
                        // Enum constants without a case of their own end here and become a generic
                        // formatting exception that keeps the message and the stack.
                        reasons.add(new GenericFormattingFailedException(message, printerName, errorStack));
                        break;
                }
            }
        }
    }

    /**
     * Get the error stack from a result.
     * @param result error result
     * @return error stack
     */
    private static FormattingErrorLocation[] extractErrorStack(final PrintErrorResult result)
    {
        // Each resource stack entry is copied in order into a location with its resource, line
        // number and source line, so the result has the same length and order as the stack.
        PrintErrorResult.ResourceStackEntry[] stack = result.getResourceStack();
        FormattingErrorLocation[] errorStack = new FormattingErrorLocation[stack.length];
        for (int i = 0; i < stack.length; i++)
        {
            errorStack[i] = new FormattingErrorLocation(stack[i].getResource(), stack[i].getLineNumber(),
                                                        stack[i].getSourceLine());
        }
        return errorStack;
    }
}
