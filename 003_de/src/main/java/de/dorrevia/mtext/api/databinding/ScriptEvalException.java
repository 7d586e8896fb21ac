/*
 * Carries script errors, each an ErrorInfo with message, node name, line, start and end offset and
 * severity. getMessage and getExceptions both render each ErrorInfo through its toString, so a
 * change to that format shows up in both.
 */
package de.dorrevia.mtext.api.databinding;

import java.text.MessageFormat;
import java.util.List;

public class ScriptEvalException extends Exception
{
	/**
	 * Type of the error.
	 * 
	 *
	 */
	public enum ErrorType {
		ERROR, 
		RUNTIME_ERROR,
		WARNING
	};
	
	/**
	 * Holds information about syntax error or runtime error.
	 *
	 */
	public static class ErrorInfo 
	{

		private final int mLineNumber;
		private final int mStartPosition;
		private final int mEndPosition;
		private final String mMessage;
		private final ErrorType mErrorType;
		private final String mNodeName;

		private String errorTypeToStr(ErrorType errorType)
		{
			switch (errorType) {
				case ERROR:
					return "Error";
				case RUNTIME_ERROR:
					return "Runtime error";
				case WARNING:
					return "Warning";
			}
			return "Error";
		}

		@Override
		public String toString()
		{ 
			final String msg = MessageFormat.format(
				"{0} when executing script for computed node ''{1}'': ''{2}'', line no: {3}, offset: {4}",
				errorTypeToStr(mErrorType), mNodeName, mMessage, mLineNumber, mStartPosition);

			return msg;
		}

		public String getNodeName()
		{
			return mNodeName;
		}

		/**
		 * Constructor for detailed error information bound to specific line, offset, error type or similar. 
		 * @param message the error message
		 */
		public ErrorInfo(
			final String message,
			final String nodeName, 
			final int lineNumber,
			final int startPosition, 
			final int endPosition,
			final ErrorType type) 
		{
			mNodeName = nodeName;
			mLineNumber = lineNumber;
			mStartPosition = startPosition;
			mEndPosition = endPosition;
			mMessage = message;
			mErrorType = type;
		}

		public int getLineNumber()
		{
			return mLineNumber;
		}
		
		public int getStartPosition()
		{
			return mStartPosition;
		}

		public int getEndPosition()
		{
			return mEndPosition;
		}

		public String getMessage()
		{
			return mMessage;
		}
		
		public ErrorType getErrorType()
		{
			return mErrorType;
		}

	}
	
	private List<ErrorInfo> mErrors;
	
	
	public String getMessage()
	{
		StringBuilder msg = new StringBuilder();
		msg.append("Runtime error: ");
		// Each record is wrapped in double quotes with no separator between records, and the
		// prefix reads "Runtime error: " whatever their types; the list must not be null.
		for (ErrorInfo info : mErrors) {
			msg.append("\"");
			msg.append(info.toString());
			msg.append("\"");
		}
		return msg.toString();
	}

	public List<ErrorInfo> getErrors() 
	{
		return mErrors;
	}
	
	public Exception[] getExceptions() 
	{
		// One plain Exception per record, in list order, carrying the same text as that record's
		// toString.
		Exception[] result = new Exception[mErrors.size()];
		int i = 0;
		for (ErrorInfo info : mErrors) {
			result[i++] = new Exception(info.toString());
		}
		return result;
	}
	
	public ScriptEvalException(String resourceName, List<ErrorInfo> errors)
	{
		mErrors = errors;
	}


}
