/*
 * Two escaping helpers: escape produces XML text, and escapeJavaScriptConstant produces content
 * for a quoted JavaScript string. Both build their output lazily. No StringBuilder is created
 * until the first character that needs escaping, and the input object itself is returned when
 * nothing changes.
 */
package de.dorrevia.mtext.tonic.utils.shared;

public class EscapeUtil {

    private EscapeUtil() {
        // utility class.
    }

    /**
     * Escapes the given input for use in XML.
     *
     * @param input
     *     the input to be escaped.
     * @param attribute
     *     whether double quotes are escaped as well.
     *
     * @return
     *     the escaped result.
     */
    public static String escape(String input, boolean attribute) {
        // A null input gives an empty string, whereas escapeJavaScriptConstant returns null for
        // null.
        if (input == null) {
            return "";
        }
        // Assume xml:space="default" and escape the tab character.
        StringBuilder output = null;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            String escapedChar = null;
            switch (c) {
                case '<':
                    escapedChar = "&lt;";
                    break;
                case '>':
                    escapedChar = "&gt;";
                    break;
                case '&':
                    escapedChar = "&amp;";
                    break;
                // When attribute is false, escapedChar stays null and the double quote is copied
                // as is.
                case '"':
                    if (attribute) {
                        escapedChar = "&quot;";
                    }
                    break;
                case '\t':
                    escapedChar = "&#x9;";
                    break;
            }
            if (escapedChar != null) {
                // On the first escape, the unchanged prefix is copied in one step. For "a<b" at
                // i=1, the builder receives "a", then "&lt;", and then 'b' through the else
                // branch, giving "a&lt;b".
                if (output == null) {
                    output = new StringBuilder(input.length());
                    output.append(input.substring(0, i));
                }
                output.append(escapedChar);
            } else if (output != null) {
                output.append(c);
            }
        }
        // If no character needed escaping, output is still null and the same input instance comes
        // back.
        return output == null ? input : output.toString();
    }

    public static String escapeJavaScriptConstant(String str) {
        if (str == null) {
            return null;
        }
        final int len = str.length();
        StringBuilder out = null;
        int prev = 0;
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (c == '\'' || c == '"' || c == '\\' || c == '>' || c == '<') {
                out = prepareResult(str, out, prev, i);
                switch (c) {
                    case '>':
                        out.append("u003E");
                        break;
                    case '<':
                        out.append("u003C");
                        break;
                    default:
                        out.append(c);
                        break;
                }
                // prev marks where the next unescaped run starts. For "a'b", the output is "a\'"
                // after i=1, with prev=2.
                prev = i + 1;
            }
        }
        if (out != null) {
            // This copies the tail after the last escaped character, turning "a\'" into "a\'b".
            if (prev < len) {
                out.append(str.substring(prev));
            }
            return out.toString();
        }
        return str;
    }

    /**
     * The builder is created on the first call only. The caller must store the returned reference,
     * because out may be a new instance.
     */
    private static StringBuilder prepareResult(String str, StringBuilder out, int prev, int i) {
        if (out == null) {
            out = new StringBuilder(str.length());
        }
        if (i > prev) {
            out.append(str.substring(prev, i));
        }
        out.append('\\');
        return out;
    }
}
