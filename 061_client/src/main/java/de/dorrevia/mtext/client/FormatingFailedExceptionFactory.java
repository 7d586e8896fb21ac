/*
 * Turns the error set of a finished formatting task into a list of typed exceptions, one per
 * reported error except those classified as ABORTED_EXIT. The public getReasons picks the error
 * set and a printer name from the task result subtype. The private overload then walks every
 * PrintErrorResult, maps its error number to an MTextFormattingErrorType and builds the matching
 * exception. The small static helpers read the error value or command line of a single error and
 * parse it into variable names, return codes, numeric parameters or a program name with arguments,
 * falling back to defaults when parsing fails.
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
 * Factory class to create the correct Exception, when formatting of a document
 * failed.
 */
public class FormatingFailedExceptionFactory {

	public static Throwable getReason(TaskResult taskResult) {
		Throwable result = new Throwable();
		return result;
	}
	
	/**
	 * Returns the variable name reported with the error, i.e. its error value.
	 */
	public static String getVariableName(PrintErrorResult result) {

		String varName = result.getErrorValue();

		return varName;
	}

	/**
	 * Reads the error value of a not-found resource error; getReasons passes it on as the name of
	 * the missing included document or model.
	 */
	public static String getMissingDocumentName(PrintErrorResult result) {

		String docName = result.getErrorValue();

		return docName;
	}

	public static String getLibraryName(PrintErrorResult result) {

		String docName = result.getErrorValue();

		return docName;
	}

	/**
	 * Parses the whole error value as a decimal int; a null or non-numeric value such as "abc"
	 * throws NumberFormatException, which is logged and turned into -1.
	 */
	public static int getReturnCode(PrintErrorResult result) {
		try {
			String rcs = result.getErrorValue();
			int returnCode = Integer.parseInt(rcs);
			return returnCode;
		} catch (NumberFormatException ex) {
			Debug.reportException("Error parsing return code.", ex, 2);
			return -1;
		}
	}

	/**
	 * Splits the error value at commas and parses each part, so "7,1,5" gives {7, 1, 5}. A null
	 * value gives an empty array. A single part that fails to parse, such as " 1" with its leading
	 * space, makes the method log the failure and return an empty array instead of a partial
	 * result.
	 */
	public static int[] getParameterValues(PrintErrorResult result) {
		try {
			String vs = result.getErrorValue();
			if (vs != null) {
				String[] values = vs.split(",");
				int[] intValues = new int[values.length];
				for (int i = 0; i < values.length; i++) {
					intValues[i] = Integer.parseInt(values[i]);
				}
				return intValues;
			}
			return new int[0];
		} catch (NumberFormatException ex) {
			Debug.reportException("Error parsing return code.", ex, 2);
			return new int[0];
		}
	}

	/**
	 * Helper to store the results of the following parsing.
	 */
	private static class ProgramParameters {

		/**
		 * Immutable holder that lets getProgramNameAndParameters return the program name and its
		 * argument list together.
		 */
		private final String mProgramName;
		private final String[] mParameters;

		public ProgramParameters(String programName, String[] parameters) {
			mProgramName = programName;
			mParameters = parameters;
		}

		public String getProgramName() {
			return mProgramName;
		}

		public String[] getParameters() {
			return mParameters;
		}

	}

	/**
	 * Splits the command line of the error on spaces, with runs of spaces counting as one
	 * separator. The first token is skipped, the second becomes the program name and the rest
	 * become parameters, so "CMD prog a b" gives name "prog" and parameters {"a", "b"}. A line
	 * with only one token gives a null name and an empty parameter array.
	 */
	public static ProgramParameters getProgramNameAndParameters(PrintErrorResult result) {

		StringTokenizer tok = new StringTokenizer(result.getLine(), " ");

		int count = tok.countTokens();
		// Tokens are copied into an array first so that the name and the parameters can afterwards
		// be taken by position.
		String[] pgmResults = new String[count];
		int idx = 0;

		while (tok.hasMoreTokens()) {
			pgmResults[idx] = tok.nextToken();
			idx++;
		}

		String programName = null;
		if (count > 1) {
			programName = pgmResults[1];
		}

		String[] programParameters;
		if (count > 2) {
			int paramCount = count - 2;
			programParameters = new String[paramCount];
			for (int i = 0; i < paramCount; i++) {
				programParameters[i] = pgmResults[i + 2];
			}
		}
		else {
			programParameters = new String[0];
		}

		return new ProgramParameters(programName, programParameters);
	}

	/**
	 * Selects the error set by task result subtype and fills a new list from it. Any other
	 * subtype, or a result whose error set is null, yields an empty list; otherwise the raw list
	 * holds exception objects in the order the errors were reported.
	 */
	public static Collection getReasons(TaskResult taskResult, MTextImpl mtext) {

		ArrayList reasons = new ArrayList();

		// extract error set from result/op
		if( taskResult instanceof TaskResultPrintDocumentOp )
		{
			TaskResultPrintDocumentOp trPrintDoc = (TaskResultPrintDocumentOp) taskResult;
			String printerName = trPrintDoc.getPrinterName();
			PrintErrorResultSet resultSet = trPrintDoc.getErrorSet();
			
			getReasons(reasons, printerName, resultSet, mtext);
		} else if( taskResult instanceof TaskResultResolveDocumentOp)
		{
			TaskResultResolveDocumentOp trResolveDoc = (TaskResultResolveDocumentOp) taskResult;
			// Resolve results carry no printer, so their exceptions report the fixed name
			// "preview"; execute results below are handled the same way.
			String printerName = "preview";
			PrintErrorResultSet resultSet = trResolveDoc.getErrorSet();

			getReasons(reasons, printerName, resultSet, mtext);			
		} else if( taskResult instanceof TaskResultExecuteDocument) 
		{
			TaskResultExecuteDocument trExecuteDoc = (TaskResultExecuteDocument) taskResult;
			String printerName = "preview";
			PrintErrorResultSet resultSet = trExecuteDoc.getErrorSet();

			getReasons(reasons, printerName, resultSet, mtext);			
		}

		return reasons;
	}

	/**
	 * Appends one exception per error to the caller's list, so entries already in reasons stay in
	 * place ahead of the new ones.
	 */
	private static void getReasons(ArrayList reasons, String printerName, PrintErrorResultSet resultSet, MTextImpl mtext) {
		if( resultSet != null )
		{
			// @see MTextFormattingErrorType
			for (int i = 0; i < resultSet.getCount(); i++) {
				PrintErrorResult result = resultSet.getError(i);
				FormattingErrorLocation[] errorStack = extractErrorStack(result);

				int errorNumber = result.getErrorNumber();
				String message = result.getMessage();

				// The error number is used as an ordinal of MTextFormattingErrorType, so the order
				// of the enum constants must match the numbering in the error set. A number
				// outside 0 to values().length - 1, for example -1, stays UNKNOWN and yields a
				// PrintingFailedException.
				MTextFormattingErrorType[] values = MTextFormattingErrorType.values();
				MTextFormattingErrorType error = MTextFormattingErrorType.UNKNOWN;

				if (errorNumber >= 0 && errorNumber < values.length) {
					error = values[errorNumber];
				}

				switch (error) {
					case INVALID_VARIABLE_VALUE_ARITHMETIC:
						reasons.add(new VariableValueNotArithmeticException(message, printerName, errorStack, getVariableName(result)));
						break;
					case INVALID_VARIABLE_VALUE_NUMERIC:
						reasons.add(new VariableValueNotNumericException(message, printerName, errorStack, getVariableName(result)));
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
					case MODEL_MESSAGE:
						reasons.add(new ModelMessageException(message, printerName, errorStack, getVariableName(result)));
						// getVariableName will return errorValue....
						break;
					case PROGRAM_EXECUTION_FAILED:
						// The return code is parsed from the error value, while the program name
						// and parameters are parsed from the command line of the same error.
						int returnCode = getReturnCode(result);
						FormatingFailedExceptionFactory.ProgramParameters pp = getProgramNameAndParameters(result);
						reasons.add(new ProgramExecutionFailedException(message, printerName, errorStack, pp.getProgramName(), pp.getParameters(), returnCode ));
						break;
					case INVALID_VARIABLE_NAME:
						reasons.add(new InvalidVariableNameException(message, printerName, errorStack, getVariableName(result)));
						// getVariableName will return errorValue....
						break;
					case ABORTED_ERROR:
						reasons.add(new ForcedEndOfJobException(message, printerName, errorStack));
						break;
					case COLUMN_BREAK_IN_LAST_COLUMN:
						reasons.add(new DocumentStructureException(message, printerName, errorStack));
						break;
					case COLUMN_BREAK_NOT_IN_MULTICOLS:						
						reasons.add(new DocumentStructureException(message, printerName, errorStack));
						break;						
					// All these syntax-level error types produce the same InvalidCommandException,
					// which does not keep the specific error type.
					case INVALID_COMMAND:
					case INVALID_COMMAND_NESTING:
					case INVALID_MGRAF_COMMAND:
					case INVALID_PARAMETER_NUMBER:
					case INVALID_INTEGER_PARAMETER_VALUE:
					case INVALID_PARAMETER_VALUE:
					case FIELD_EVALUATION_FAILED:
					case CASE_EXPECTED:
					case CASE_WITHOUT_SWITCH:
					case CONSTANT_EXPRESSION_EXPECTED:
					case DUPLICATE_CASE:
					case DUPLICATE_CASE_DEFAULT:
					case CASE_AFTER_CASE_DEFAULT:
						reasons.add(new InvalidCommandException(message, printerName, errorStack));
						break;
					// A command line starting with ".INC" marks a failed include and gives
					// IncludedDocumentNotFoundException; any other line is treated as a missing
					// model. The prefix test is case-sensitive and runs on the raw line.
					case RESOURCE_NOT_FOUND:
						String missingDocumentName = getMissingDocumentName(result);
						String command = result.getLine();
						if (command.startsWith(".INC")) {
							reasons.add(new IncludedDocumentNotFoundException(message, printerName, errorStack,
									missingDocumentName));
						}
						else {
							reasons.add(new ModelNotFoundException(message, printerName, errorStack, missingDocumentName));
						}
						break;
					case INVALID_INCLUDE_DOCUMENT_PASSWORD:
						reasons.add(new IncludedDocumentInvalidPasswordException(message, printerName, errorStack));
						break;
					// An ABORTED_EXIT error adds no exception, so the list can end up shorter than
					// the number of errors in the set.
					case ABORTED_EXIT:
						break;
					case INFINITE_GOTO_LOOP:
						reasons.add(new InternalLimitReachedException(message, printerName, errorStack));
						break;
					case KERNEL_FAILURE:
					case NOT_IMPLEMENTED:
					case OCL_HANDLER_FAILURE:
					case BARCODE_ERROR:
						reasons.add(new InternalErrorException(message, printerName, errorStack));
						break;
					// This case and UNKNOWN build their exceptions without the error stack, unlike
					// the other cases.
					case POSTPROCESSOR_ERROR:
						reasons.add(new PhysicalPrintFailedException(message, printerName));
						break;
					// The nesting depth passed on is the number of resource stack entries of this
					// error.
					case INFINITE_MODEL_NESTING:
						reasons.add(new ModelNestingException(message, printerName, errorStack, errorStack.length));
						break;
					case BARCODE_ENGINE_INITIALIZATION_ERROR:
						reasons.add(new InternalLibraryNotFoundException(message, printerName, errorStack, "Barcode Library"));
						break;
					// Missing values default to 0: an error value of "7,1" gives wrong 7, min 1
					// and max 0, and an unparsable value gives 0 for all three.
					case VALUE_OUT_OF_RANGE:
						int[] errorValues = getParameterValues(result);
						int wrong = errorValues.length > 0 ? errorValues[0] : 0; 
						int min = errorValues.length > 1 ? errorValues[1] : 0;
						int max = errorValues.length > 2 ? errorValues[2] : 0; 
						reasons.add(new CommandParameterOutOfRangeException(message, printerName, errorStack, wrong, min, max));
						break;
					// The error value is split at every colon: the first part is the data model
					// resource and the second the node path, while further parts are dropped, so
					// "a:b:c" gives resource "a" and path "b". A null value leaves both null. The
					// provider wraps mtext so that the node can be loaded later through
					// DataModelNodeProviderImpl.getDataModelNode.
					case DATA_MODEL_NODE_VALIDATION_FAILED:
						String dataModelResource = null;
						String dataModelNodePath = null;

						String errorValue = result.getErrorValue();
						if (errorValue != null) // error value contains error details
						{
							String[] splitErrorValue = errorValue.split(":");

							if (splitErrorValue.length > 0)
								dataModelResource = splitErrorValue[0];

							if (splitErrorValue.length > 1)
								dataModelNodePath = splitErrorValue[1];
						}
						reasons.add(new DataModelNodeValidationFailedException(new DataModelNodeProviderImpl(mtext), 
								dataModelResource, dataModelNodePath, message, printerName, errorStack));
						break;
					// This exception is built from the error value, the message and the stack, but
					// takes no printer name.
					case VALIDATION_FAILED:
						reasons.add(new ValidationFailedException(result.getErrorValue(), result.getMessage(), errorStack));
						break;
					case TONIC_FORMATTER:
						reasons.add(new TonicFormattingFailedException(message, printerName, errorStack));
						break;
					case UNKNOWN:
						reasons.add(new PrintingFailedException(message, printerName));
						break;
					// Reached for any error type that has no case of its own above.
					default:
						reasons.add(new GenericFormattingFailedException(message, printerName, errorStack));
						break;
				}
			}
		}

		
	}
	
	/**
	 * Copies the resource stack of one error into FormattingErrorLocation objects in the same
	 * order, keeping the resource, line number and source line of each entry. An empty stack gives
	 * an empty array.
	 */
	private static FormattingErrorLocation[] extractErrorStack(PrintErrorResult result) {

		PrintErrorResult.ResourceStackEntry[] stack = result.getResourceStack();
		FormattingErrorLocation[] errorStack = new FormattingErrorLocation[stack.length];
		for (int i = 0; i < stack.length; i++) {
			errorStack[i] = new FormattingErrorLocation(stack[i].getResource(), stack[i].getLineNumber(), stack[i]
					.getSourceLine());
		}
		return errorStack;

	}

}
