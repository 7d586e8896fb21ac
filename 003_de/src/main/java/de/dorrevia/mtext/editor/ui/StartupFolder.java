package de.dorrevia.mtext.editor.ui;

/**
 * The folder the document list shows first when the editor starts.
 */
public enum StartupFolder
{
    home, previous, postbox, groupbox;

    /**
     * Returns the names of all values, in declaration order.
     *
     * @return the value names
     */
    public static String[] names()
    {
        StartupFolder[] values = values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
        {
            result[i] = values[i].name();
        }
        return result;
    }
}
