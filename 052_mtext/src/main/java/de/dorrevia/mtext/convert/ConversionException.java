/*
 * An IOException whose message also carries the text of MText format errors given as its cause, so
 * code that shows only getMessage still sees each underlying format problem.
 */
package de.dorrevia.mtext.convert;

import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MultipleFormatExceptions;

import java.io.IOException;

public class ConversionException extends IOException
{
    public ConversionException()
    {
        super();
    }

    public ConversionException(String message)
    {
        super(message);
    }

    public ConversionException(String message, Throwable cause)
    {
        super(message);
        // The superclass constructor leaves the cause unset, so initCause can set it here;
        // Throwable allows this only once, and a second initCause on this instance throws
        // IllegalStateException.
        initCause(cause);
    }

    public String getMessage()
    {
        String message = super.getMessage();
        // A null base message becomes empty, so a lone format error yields text that starts with
        // CRLF.
        StringBuilder result = new StringBuilder(message == null ? "" : message);
        Throwable cause = getCause();
        if (cause instanceof MultipleFormatExceptions)
        {
            MultipleFormatExceptions mfe = (MultipleFormatExceptions) cause;
            // Each error goes on its own CRLF-separated line after the base message, which may be
            // empty.
            for (int i = 0; i < mfe.getErrors().size(); i++)
            {
                MTextFormatException fmtErr = mfe.getErrors().get(i);
                result.append("\r\n");
                result.append(fmtErr.toString());
            }
        }
        else if (cause instanceof MTextFormatException)
        {
            result.append("\r\n");
            result.append(cause.toString());
        }
        
        // Any other cause, or none, leaves the base message as it is, except that a null message
        // is returned as an empty string rather than null.
        return result.toString();
    }
}
