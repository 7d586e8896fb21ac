package de.dorrevia.mtext.editor.common;

/**
 * An MText exception.
 *
 * @dependencies none
 */
public class MTextCommonException extends Exception
{
    // ------------------------------------ instance variables

    /**
     * The localized message.
     */
    private final String mLocalizedMessage;

    // ------------------------------------ constructors

    /**
     * Creates a new instance.
     *
     * @param messageText exception message text.
     * @param localizedMessage localized message text
     * @param e The nested exception.
     */
    public MTextCommonException(String messageText, String localizedMessage, Throwable e)
    {
        // getMessage keeps messageText; the localized text is held separately for display.
        super(messageText, e);

        mLocalizedMessage = localizedMessage;
    }

    /**
     * Creates a new instance.
     *
     * @param messageText exception message text.
     * @param localizedMessage localized message text
     */
    public MTextCommonException(String messageText, String localizedMessage)
    {
        super(messageText);

        mLocalizedMessage = localizedMessage;
    }

    // ------------------------------------ public interface

    /*
     * Overridden to return a localized error description to be used in GUI.
     */
    @Override
    public String getLocalizedMessage()
    {
        // Returns the localized text even when it is null, never falling back to messageText.
        // Throwable.toString uses this method, so logs and stack traces show the localized text.
        return (mLocalizedMessage);
    }
}
