package de.dorrevia.tools.util;

import de.dorrevia.mtext.util.StringUtilities;

public class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * 
     * @param text the text to concatenate. may be null.
     * @param newLineText the text to append as new line. may be null.
     * @return the newly created string
     */
    public static String concatNewLineText( String text,
                                            String newLineText )
    {
        // The "\n" is added only when text is not empty, e.g. ("a", "b") gives "a\nb".
        String delim = "";
        if (!StringUtilities.isEmpty( text ))
        {
            delim = "\n";
        }

        String result = (text == null ? "" : text) + delim + (newLineText == null ? "" : newLineText);
        return result;
    }

    /**
     * appends the new text as new line to the buffer.
     * 
     * @param buffer the buffer to append.
     * @param newLineText the text to append as new line. may be null.
     */
    public static void appendNewLineText( StringBuffer buffer,
                                          String newLineText )
    {
        // Uses the line separator from StringUtilities, unlike concatNewLineText, which always
        // uses "\n". An empty buffer gets no leading separator.
        int length = buffer.length();
        if (length > 0)
        {
            String lineSeparator = StringUtilities.getLineSeparator();
            buffer.append( lineSeparator );
        }

        if (newLineText != null)
        {
            buffer.append( newLineText );
        }
    }
}
