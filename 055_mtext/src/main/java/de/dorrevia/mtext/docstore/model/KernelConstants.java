/*
 * Collects the kernel's naming conventions: marker characters for variables, data providers and
 * models, separators, fixed model names, and helpers built on them. The case helpers map only
 * ASCII letters plus the umlauts ä, ö and ü, so their result does not depend on the default
 * locale. The library-name variant leaves umlauts alone. getModelName and getModelParameters split
 * a model line at its first ';'.
 */
package de.dorrevia.mtext.docstore.model;

public class KernelConstants {
    public static final String GROUP_FAVOURITES_FOLDER = "Group";
    public static final String PERSONAL_FAVOURITES_FOLDER = "Personal";

    /**
        Variable names start with a MTEXT_VARIABLE_NAME_CHAR;
    */
    public static final char MTEXT_VARIABLE_NAME_CHAR = '*';

    public static final char MTEXT_DATA_PROVIDER_NAME_CHAR = '$';
    public static final String MTEXT_DATA_PROVIDER_NAME_CHAR_S = "$";

    public static final char MTEXT_MODEL_CHAR = '#';
    public static final String MTEXT_MODEL_CHAR_S = "#";

    public static final String DONE_MODEL_NAME_PREFIX = MTEXT_MODEL_CHAR_S + "done.";

    public static final char MODEL_PARAMETER_SEPARATOR = ';';
    public static final String MODEL_PARAMETER_SEPARATOR_S = ";";
    public static final String MODEL_COLOR_RGB_SEPARATOR = "/";
    public static final char TAB_SEPARATOR = ';';
    public static final char MST_PATH_SEPARATOR_CHAR = '/';
    /**
     * The same '/' as a one-character String.
     */
    public static final String MST_PATH_SEPARATOR = new String(new char[] {MST_PATH_SEPARATOR_CHAR});

    public static final int MAX_LIB_DOCUMENT_NAME_LENGTH = 15;

    public static final String SGNEND = MTEXT_MODEL_CHAR_S + "SGNEND";
    public static final String DOCUMENT_DEFAULTS = MTEXT_MODEL_CHAR_S + "DOCUMENT_DEFAULTS";
    public static final String SGN_MODEL_NAME = "SGN";
    public static final String SGN_MODEL = MTEXT_MODEL_CHAR_S + SGN_MODEL_NAME;

    public static final int PGM_VARIABLE_TRUNCATE_LENGHT = 50;

    public static final String METADATA_ROOT_NODE_NAME = "Metadata";
    public static final String METADATA_PROPERTY_PREFIX = METADATA_ROOT_NODE_NAME + '.';

    /**
     * For a calling model ABC this gives "#done.ABC.", and formatOnCloseModelName then gives
     * "#done.ABC.onclose".
     */
    public static String formatDoneModelNamePrefix(String callingModel){
        return DONE_MODEL_NAME_PREFIX + callingModel + '.';
    }
    public static String formatOnCloseModelName(String callingModel){
        return formatDoneModelNamePrefix(callingModel) + "onclose";
    }

    public static char mtextUpperCaseChar(char c){
        if (c >= 'a' && c <= 'z') {
            // Shifts a lowercase ASCII letter by its offset from 'a'; for example, 'c' has offset
            // 2 and becomes 'C'.
            return (char)((c - 'a') + 'A');
        } else {
            // Only ä, ö and ü are mapped beyond ASCII. ß and other accented letters fall through
            // unchanged.
            switch(c){
                case '\u00e4' :
                    return '\u00c4';
                case '\u00f6' :
                    return '\u00d6';
                case '\u00fc' :
                    return '\u00dc';
            }
        }
        return c;
    }

    /**
     * Same as mtextUpperCaseChar but without the umlaut cases, so 'ä' stays 'ä'.
     */
    public static char mtextLibNameUpperCaseChar(char c){
        if (c >= 'a' && c <= 'z') {
            return (char)((c - 'a') + 'A');
        }
        return c;
    }

    public static char mtextLowerCaseChar(char c){
        if (c >= 'A' && c <= 'Z') {
            return (char)((c - 'A') + 'a');
        } else {
            switch(c){
                case '\u00c4' :
                    return '\u00e4';
                case '\u00d6' :
                    return '\u00f6';
                case '\u00dc' :
                    return '\u00fc';
            }
        }
        return c;
    }

    public static String mtextUpperCase(String s){
        int len = s.length();
        // Builds the result one char at a time so that every character goes through
        // mtextUpperCaseChar. A null s throws NullPointerException at length().
        StringBuffer result = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            result.append(mtextUpperCaseChar(c));
        }
        return result.toString();
    }

    /**
        Cuts off optional parameter part (extracts model name from modelLine)
    */
    public static String getModelName(String modelLine){
        int pos = modelLine.indexOf(KernelConstants.MODEL_PARAMETER_SEPARATOR);
        return (pos < 0) ? modelLine : modelLine.substring(0, pos);
    }

    public static String getModelParameters(String modelLine){
        int pos = modelLine.indexOf(KernelConstants.MODEL_PARAMETER_SEPARATOR);
        // Keeps the separator: "X;a;b" yields ";a;b" here, while getModelName yields "X". Without
        // a separator the result is empty.
        return (pos < 0) ? "" : modelLine.substring(pos);
    }

    /**
     * Lowercased with the default locale, unlike the fixed mtext case helpers.
     */
    public static final String METADATA_PROPERTY_PREFIX_LOWERCASE = (METADATA_PROPERTY_PREFIX).toLowerCase();
    public static final String SYSTEM_VARIABLE_PREFIX = "*MT-";
    public static final String METADATA_VARIABLE_PREFIX = SYSTEM_VARIABLE_PREFIX + METADATA_PROPERTY_PREFIX;
    /**
     * Accepts "*MT-" with M and T in either case. For example, "*mt-Metadata.x" passes, while
     * "*MT" (too short) and "#MT-" fail. Checking the length first keeps the charAt calls in
     * range.
     */
    public static boolean isSystemVariablePrefix(String value) {
        if(value.length() < SYSTEM_VARIABLE_PREFIX.length())
            return false;
        if(value.charAt(3) != '-')
            return false;
        if(value.charAt(0) != KernelConstants.MTEXT_VARIABLE_NAME_CHAR)
            return false;
        char char1 = value.charAt(1);
        if(char1 != 'M' && char1 != 'm')
            return false;
        char char2 = value.charAt(2);
        if(char2 != 'T' && char2 != 't')
            return false;
        return true;
    }
}
