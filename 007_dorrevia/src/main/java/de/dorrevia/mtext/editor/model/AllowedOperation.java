package de.dorrevia.mtext.editor.model;

/**
 * An operation that stays allowed inside protected content (the allow= clause of .PRO ON).
 */
public enum AllowedOperation
{
    EXPLAIN, ATTACHMENTS;

    /**
     * Returns the names of all operations, in declaration order.
     *
     * @return the operation names
     */
    public static String[] names()
    {
        AllowedOperation[] values = values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
        {
            result[i] = values[i].name();
        }
        return result;
    }
}
