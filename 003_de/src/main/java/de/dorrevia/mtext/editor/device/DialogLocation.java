package de.dorrevia.mtext.editor.device;

/**
 * Where a dialog is placed: relative to its parent window or on the screen.
 */
public enum DialogLocation
{
    ParentCenter, ParentTopLeft, ParentLeft, ParentTopRight, ParentRight,
    ScreenTopLeft, ScreenTopRight, ScreenBottomLeft, ScreenBottomRight, ScreenCenter;

    /**
     * Returns the names of all locations, in declaration order.
     *
     * @return the location names
     */
    public static String[] valueNames()
    {
        DialogLocation[] values = values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
        {
            result[i] = values[i].name();
        }
        return result;
    }
}
