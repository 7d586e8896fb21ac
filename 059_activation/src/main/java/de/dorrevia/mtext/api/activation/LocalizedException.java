/*
 * An MText exception that keeps a separately supplied localized message. getLocalizedMessage
 * returns that message instead of the plain message passed to the superclass.
 */
package de.dorrevia.mtext.api.activation;

import de.dorrevia.mtext.api.MTextException;

public abstract class LocalizedException
        extends MTextException
{
    private final String mLocalizedMessage;

    public LocalizedException(String message, String localizedMessage)
    {
        super(message);
        mLocalizedMessage = localizedMessage;
    }

    public LocalizedException(String message, String localizedMessage, Throwable cause)
    {
        super(message, cause);
        mLocalizedMessage = localizedMessage;
    }

    @Override
    public String getLocalizedMessage()
    {
        // This may be null if none was passed, and getMessage is unaffected.
        return mLocalizedMessage;
    }
}
