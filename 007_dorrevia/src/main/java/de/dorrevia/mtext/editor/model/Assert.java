package de.dorrevia.mtext.editor.model;

/**
 * Checks of conditions that the model code relies on.
 */
public final class Assert
{
    private Assert()
    {
    }

    /**
     * @throws IllegalStateException with the message if the object is null
     */
    public static void notNull(Object object, String message)
    {
        if (object == null)
        {
            throw new IllegalStateException(message);
        }
    }
}
