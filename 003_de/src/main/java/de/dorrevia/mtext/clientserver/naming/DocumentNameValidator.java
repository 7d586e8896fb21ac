package de.dorrevia.mtext.clientserver.naming;

import de.dorrevia.mtext.resource.DocumentName;

/**
 * Static checks for document, model and project names. Which characters are allowed is decided by
 * DocumentName.isAllowedCharacter.
 */
public class DocumentNameValidator {

    /**
     * Checks if the given string begins with the model token; in order to determine if the string is a model name and
     * not a valid name of a data out document. If the parameter for the docName is null, the return value will be
     * false.
     * 
     * @param docName
     *            the document name to check
     * @return TRUE if the qualifier for the model name is contained in the docName; FALSE if the doc name is not a
     *         valid model name or null.
     */
    public static boolean isModelName(String docName) {
        if (docName == null || docName.length() == 0) {
            return false;
        }

        // A leading '#' marks a model name; the rest of the name is not checked here.
        if (docName.charAt(0) == '#') {
            return true;
        }
        return false;
    }

    /**
     * @param modelAllowed
     *            [in] flag whether to allow the model token
     */
    public static boolean isValidDocumentName(String name, boolean modelAllowed) {
        return isValidDocumentNameInternal(name, false, modelAllowed);
    }

    private static boolean isValidDocumentNameInternal(String name, boolean pathDelimiterAllowed,
        boolean modelTokenAllowed) {
        return isValidDocumentNameInternal(name, pathDelimiterAllowed, modelTokenAllowed, true);
    }

    private static boolean isValidDocumentNameInternal(String name, boolean pathDelimiterAllowed,
        boolean modelTokenAllowed, boolean checkLength) {
        if (name == null) {
            return false;
        }

        int length = name.length();
        // The model token does not count toward the length, so '#' followed by 128 characters
        // still passes the length test.
        if (modelTokenAllowed && name.length() > 0 && name.charAt(0) == '#') {
            --length;
        }

        // if the path is allowed in the name, the length of the after path following subname has to be checked:
        if (pathDelimiterAllowed) {
            int pathEnd = name.lastIndexOf('\\');
            if (pathEnd > -1) {
                // When paths are allowed, only the part after the last backslash is counted, so
                // "a\b\name" has length 4. A trailing backslash gives 0, which fails when the
                // length is checked.
                length = name.length() - pathEnd - 1;
            }
        }

        // Valid lengths are 1 to 128 characters. With checkLength false, an empty name passes
        // because the loop below has nothing to test.
        if (checkLength && (length < 1 || length > 128)) {
            return false;
        }

        for (int idx = 0; idx < name.length(); ++idx) {
            char c = name.charAt(idx);

            if (!(DocumentName.isAllowedCharacter(pathDelimiterAllowed, modelTokenAllowed, c))) {
                return false;
            }
        }

        return true;
    }

    public static String makeValidDocumentName(String name, char replaceCharacter) {
        // name must not be null. Passing (char) 0 drops disallowed characters; any other
        // replacement character keeps the length unchanged.
        StringBuilder result = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!DocumentName.isAllowedCharacter(false, false, c)) {
                if ((char) 0 != replaceCharacter) {
                    result.append(replaceCharacter);
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /*
     * ------------------------------------------------------------- Checks, which throw an exception
     * -------------------------------------------------------------
     */

    /**
     * Throws an IllegalArgumentException if the model-name is illegal ( = has illegal characters )
     */
    public static void checkIllegalModelName(String text) throws IllegalArgumentException {
        // Same rule as checkIllegalDocumentName: no path, no model token, length 1 to 128.
        if (!isValidDocumentNameInternal(text, false, false)) {
            throw new IllegalArgumentException("Illegal model name.");
        }
    }

    /**
     * Throws an IllegalArgumentException if the document name is illegal ( = has illegal characters or is null )
     */
    public static void checkIllegalDocumentName(String text) throws IllegalArgumentException {
        if (!isValidDocumentNameInternal(text, false, false)) {
            throw new IllegalArgumentException("Illegal document/model name (" + text + ")");
        }
    }

    /**
     * Throws an IllegalArgumentException if the modelname is illegal ( = has illegal characters )
     * 
     * special for export/import: Model Reference may contain path names
     */
    public static void checkIllegalModelReference(String text) throws IllegalArgumentException {
        if (!isValidDocumentNameInternal(text, true, false)) {
            throw new IllegalArgumentException("Illegal model reference (" + text + ")");
        }
    }

    /**
     * Throws an IllegalArgumentException if the full document name is illegal ( = has illegal characters or is null );
     * a path and the model token are allowed, the length is not checked.
     */
    public static void checkIllegalFullDocumentName(String text) throws IllegalArgumentException {
        // Length is not checked, so an empty string passes. A path and a leading '#' are accepted.
        if (!isValidDocumentNameInternal(text, true, true, false)) {
            throw new IllegalArgumentException("Illegal document/model name.");
        }
    }

    /**
     * Throws an IllegalArgumentException if the project name is illegal (is null or is the empty String )
     */
    public static void checkIllegalProjectName(String name) throws IllegalArgumentException {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Illegal project name.");
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} if the string is longer than the given maximum length, or if the
     * string is null.
     * 
     * @param str
     *            string to check
     * @param maxLen
     *            maximum length
     * @throws IllegalArgumentException
     */
    public static void checkStringLength(String str, int maxLen) throws IllegalArgumentException {
        // Null is rejected before the length test. Length counts UTF-16 chars, not code points.
        checkStringNotNull(str);
        if (str.length() > maxLen) {
            throw new IllegalArgumentException("Illegal argument: too long.");
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} if the string is null.
     * 
     * @param value
     *            value to check
     * @throws IllegalArgumentException
     */
    public static void checkStringNotNull(String value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("Argument value is null.");
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} if the string is null or contains non-printable characters.
     * 
     * @param text
     *            [in] The text to check.
     * @param allowTab
     *            [in] TRUE = do NOT throw an {@link IllegalArgumentException} if a tabulator could be found.
     */
    public static void checkContainsFirstAsciiChars(String text, boolean allowTab) {
        if (text == null) {
            throw new IllegalArgumentException("Argument text is null");
        }
        int length = text.length();
        for (int index = 0; index < length; index++) {
            char character = text.charAt(index);
            // Characters below the space character are rejected. Tab is let through only when
            // allowTab is set.
            if ((character < ' ' || character > 0xFFFF) && !(allowTab && character == '\t')) {
                throw new IllegalArgumentException("Illegal argument: \"" + text + "\" contains an illegal character.");
            }
        }
    }
}
