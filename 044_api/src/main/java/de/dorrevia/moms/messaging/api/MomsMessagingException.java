/*
 * Checked exception for the messaging API. Each of its four constructors passes its message and
 * cause unchanged to the matching Exception constructor.
 */
package de.dorrevia.moms.messaging.api;

public class MomsMessagingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MomsMessagingException()
    {
        super();
    }

    public MomsMessagingException(String message)
    {
        super(message);
    }

    public MomsMessagingException(Throwable cause)
    {
        super(cause);
    }

    public MomsMessagingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
