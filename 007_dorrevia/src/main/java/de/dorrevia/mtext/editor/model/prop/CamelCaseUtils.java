package de.dorrevia.mtext.editor.model.prop;

/**
 * Converts enum constant names (FOOT_NOTE) to the camel case form written in documents (FootNote)
 * and back.
 */
public final class CamelCaseUtils
{
    private CamelCaseUtils()
    {
    }

    /**
     * Converts an upper case name with underscores to camel case, for example "NEXT_PAGE" to
     * "NextPage".
     */
    public static String toCamelCase(String name)
    {
        StringBuilder result = new StringBuilder(name.length());
        toCamelCase(result, name);
        return result.toString();
    }

    /**
     * Appends the camel case form of the name to the builder.
     */
    public static void toCamelCase(StringBuilder result, String name)
    {
        boolean wordStart = true;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c == '_')
            {
                wordStart = true;
            }
            else
            {
                result.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
                wordStart = false;
            }
        }
    }

    /**
     * Converts a camel case name to the upper case name with underscores, for example "NextPage"
     * to "NEXT_PAGE".
     */
    public static String fromCamelCase(String camelCase)
    {
        StringBuilder result = new StringBuilder(camelCase.length() + 4);
        for (int i = 0; i < camelCase.length(); i++)
        {
            char c = camelCase.charAt(i);
            if (i > 0 && Character.isUpperCase(c))
            {
                result.append('_');
            }
            result.append(Character.toUpperCase(c));
        }
        return result.toString();
    }
}
