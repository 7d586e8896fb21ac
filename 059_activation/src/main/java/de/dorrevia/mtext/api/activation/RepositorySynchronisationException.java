/*
 * Describes a synchronization failure through strings rather than a cause: the failing exception's
 * class name, plain and localized messages, and the stack trace lines.
 */
package de.dorrevia.mtext.api.activation;

import java.util.List;

@SuppressWarnings("serial")
public class RepositorySynchronisationException
        extends LocalizedException
{
    private final List<String> mSourceStackTrace;
    private final String mExceptionClass;

    public String getExceptionClass()
    {
        return mExceptionClass;
    }

    public List<String> getSourceStackTrace() {
        return mSourceStackTrace;
    }

    public RepositorySynchronisationException(String exceptionClass, String message, String localizedMessage, List<String> sourceStackTrace)
    {
        super(message, localizedMessage);
        mSourceStackTrace = sourceStackTrace;
        mExceptionClass = exceptionClass;
    }

    @Override
    public String toString()
    {
        // The output is the class name, then ": ", then each trace line ending in a newline. The
        // message is left out, and a null list throws NullPointerException.
        StringBuilder result = new StringBuilder(mExceptionClass);
        result.append(": ");

        for (var line : mSourceStackTrace) {
            result.append(line);
            result.append("\n");
        }

        return result.toString();
    }
}
