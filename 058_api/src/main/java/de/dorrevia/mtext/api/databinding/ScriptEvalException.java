/*
 * Collects one or more script errors into a single checked exception. Each error is an ErrorInfo
 * with a message, node name, line, start and end offsets and an ErrorType. getMessage joins the
 * formatted text of every entry, each in quotes, after "Runtime error: ". getExceptions turns each
 * entry into a plain Exception that carries the same text.
 */
package de.dorrevia.mtext.api.databinding;

import java.text.MessageFormat;
import java.util.List;

public class ScriptEvalException extends Exception
{
    public enum ErrorType
    {
        ERROR,
        RUNTIME_ERROR,
        WARNING
    }
    
    public static class ErrorInfo
    {
        private final int      mLineNumber;
        private final int      mStartPosition;
        private final int      mEndPosition;
        private final String   mMessage;
        private final ErrorType mErrorType;

        private  final String mNodeName;

        /**
         * Maps each type to its label; the return after the switch is reached only by a value that
         * no case names.
         */
        private String errorTypeToStr(ErrorType errorType)
        {
            switch (errorType) {
                case ERROR         : return "Error";
                case RUNTIME_ERROR : return "Runtime error";
                case WARNING       : return "Warning";
            }
            return "Error";
        }

        @Override
        public String toString()
        {
            String msg = MessageFormat.format(
                    "{0} when executing script for computed node ''{1}'': ''{2}'', line no: {3}, offset: {4}",
                    errorTypeToStr(mErrorType),
                    mNodeName,
                    mMessage,
                    mLineNumber,
                    mStartPosition);

            return msg;
        }

        public String getNodeName()
        {
            return mNodeName;
        }

        public ErrorInfo(String message, String nodeName, int lineNumber, int startPosition, int endPosition,
                ErrorType type )
        {
            mNodeName = nodeName;
            mLineNumber    = lineNumber;
            mStartPosition = startPosition;
            mEndPosition   = endPosition;
            mMessage       = message;
            mErrorType     = type;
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
    
    @Override
    public String getMessage()
    {
        // Example: two errors give Runtime error: "Error when ...""Warning when ...", with no
        // separator between the quoted entries.
        StringBuilder msg = new StringBuilder("Runtime error: ");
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
        // Builds one Exception per error in list order, each carrying the text of
        // ErrorInfo.toString.
        Exception[] result = new Exception[mErrors.size()];
        int i = 0;
        for (ErrorInfo info : mErrors) {
            result[i++] = new Exception(info.toString());
        }
        return result;
    }
    
    /**
     * The list is stored as given, not copied, and getErrors returns it. No message is passed to
     * the superclass, so the text comes only from the getMessage override.
     */
    public ScriptEvalException(String resourceName, List<ErrorInfo> errors)
    {
        mErrors = errors;
    }
}
