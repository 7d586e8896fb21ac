package de.dorrevia.mtext.editor.model;

/**
 * The way the space covered by a tab stop is underlined. DEFAULT follows the underline of the
 * text; the others force their own pattern.
 */
public enum UnderlineStyle
{
    DEFAULT, LINE, DOUBLE, DOTS, STARSLEFT, STARSRIGHT;

    /**
     * Returns the names of all styles, in declaration order.
     *
     * @return the style names
     */
    public static String[] names()
    {
        UnderlineStyle[] values = values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
        {
            result[i] = values[i].name();
        }
        return result;
    }
}
