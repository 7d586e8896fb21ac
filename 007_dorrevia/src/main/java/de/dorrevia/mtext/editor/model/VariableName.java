package de.dorrevia.mtext.editor.model;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class represents a name of a variable. A variable can have a simple or a complex structure. Complex variables have an index. The
 * index determines the member.
 * 
 * <p>In order to create new instances of this class {@link #newVariableName(String, String) newVariableName(String, String)} and
 * {@link #newDataProviderName(String) newDataProviderName(String)} must be used.</p>
 * 
 */
public class VariableName implements Comparable<VariableName> {

    /**
     * The length of an index if it is normalized.
     */
    static final int NORMALIZED_INDEX_LENGTH = 6;

    /**
     * The variable name prefix.
     */
    public static final String VARIABLE_NAME_PREFIX = "*";

    /**
     * The data provider name prefix.
     */
    public static final String DATA_PROVIDER_NAME_PREFIX = "$";

    /**
     * The empty string.
     */
    private static final String EMPTY_STRING = "";

    /**
     * The data provider path delimiter.
     */
    private static final String DATA_PROVIDER_PATH_DELIMITER = ".";

    /**
     * The name of the variable name.
     */
    private final String mName;

    /**
     * The index of the variable name.
     */
    private final String mIndex;

    /**
     * Determines whether this class will create variable names with exact case matching or not.
     */
    public static boolean CASE_SENSITIVE = false;

    /**
     * The map to search for already existing variables.
     */
    private final static ConcurrentHashMap<String, VariableName> mVariableMap = new ConcurrentHashMap<String, VariableName>();

    /**
     * Creates a new VariableName with the passed name and index.
     * 
     * @param name the name of the variable
     * @param index the index to use
     */
    public static VariableName newVariableName(String name, int index) {
        // Pads the index with leading zeros to six characters, e.g. 42 → "000042", so a member
        // always gets the same cache key. Seven-digit indexes stay unpadded, and a negative index
        // is padded in front of its sign: -5 → "0000-5".
        StringBuffer indexValue = new StringBuffer();
        String idx = Integer.toString(index);
        for (int i = idx.length(); i < NORMALIZED_INDEX_LENGTH; ++i) {
            indexValue.append("0");
        }
        indexValue.append(idx);

        return newVariableName(name, indexValue.toString());
    }

    /**
     * Creates a new VariableName with the passed name, the name can contain an index but in this case the index parameter musst be an
     * empty string.
     * 
     * @param name the name of the variable
     * @param index the index to use
     * @throws NullpointerException if the name is null. If the index equals null an empty string is used.
     */
    public static VariableName newVariableName(String name, String index) {
        // Passing null values is not allowed
        if (index == null) {
            // A null index means no index. A null name throws NullPointerException at startsWith.
            index = EMPTY_STRING;
        }

        // The name can also be a data provider name, in this case the name is NOT wrapped
        if (!name.startsWith(VARIABLE_NAME_PREFIX) && !name.startsWith(DATA_PROVIDER_NAME_PREFIX)) {
            name = VARIABLE_NAME_PREFIX + name;
        }

        // The key is the name, plus "(" and the index when indexed, upper-cased unless
        // CASE_SENSITIVE. Example: "*abc" with index "1" → "*ABC(1".
        String hashKey;
        if (index.length() == 0) {
            hashKey = name;
        } else {
            hashKey = name + "(" + index;
        }
        if (!CASE_SENSITIVE) {
            hashKey = hashKey.toUpperCase();
        }

        // Instances are shared per key, which is why isPageNumber can compare by identity.
        VariableName result = mVariableMap.get(hashKey);
        if (result == null) {
            // Prepare the name here to avoid "post-calculation" after the variable was created
            if (CASE_SENSITIVE) {
                String originalName;
                if (index.length() == 0) {
                    originalName = name;
                } else {
                    // Keeps the spelling as entered, e.g. "*Abc(x1)". The stored name and index
                    // are upper-cased in both modes.
                    originalName = hashKey + ")";
                }
                result = new CaseSensitiveVariableName(originalName, name.toUpperCase(), index.toUpperCase());
            } else {
                result = new VariableName(name.toUpperCase(), index.toUpperCase());
            }

            mVariableMap.put(hashKey, result);
        }

        return result;
    }

    /**
     * Creates a new <code>VariableName</code> for the passed name. The passed name must be a DataProvider name. A DataProvider name
     * starts with $.
     * 
     * @param name the name with the $ as first character
     * @return the <code>VariableName</code> for this name
     * @throws NullPointerException if the passed name is null
     */
    public static VariableName newDataProviderName(String name) {
        // A missing '$' is added, then trailing '.' are stripped: "$a.b.." → "$a.b", and "$..." →
        // "$".
        if (!name.startsWith(DATA_PROVIDER_NAME_PREFIX)) {
            name = DATA_PROVIDER_NAME_PREFIX + name;
        }

        // Do not allow paths with '.' at the end, trailing delimiters are removed here
        boolean period = false;
        for (int i = name.length() - 1; i >= 0; --i) {
            if (name.charAt(i) == DATA_PROVIDER_PATH_DELIMITER.charAt(0)) {
                period = true;
                continue;
            }
            if (period) {
                // Strip the trailing delimiters
                name = name.substring(0, i + 1);
            }
            break;
        }

        // Data provider keys are never upper-cased. Names that differ only in case therefore get
        // separate instances, even though their first segment is stored upper-cased.
        String hashKey = name;
        VariableName result = mVariableMap.get(hashKey);
        if (result == null) {
            int idx = name.indexOf(DATA_PROVIDER_PATH_DELIMITER);
            String upperCaseName;
            if (idx == -1) {
                upperCaseName = name.toUpperCase();
            } else {
                // It is only allowed to make the first part UpperCase, the rest must be case sensitive
                upperCaseName = name.substring(0, idx).toUpperCase() + name.substring(idx);
            }
            if (CASE_SENSITIVE) {
                result = new CaseSensitiveVariableName(name, upperCaseName, EMPTY_STRING);
            } else {
                result = new VariableName(upperCaseName, EMPTY_STRING);
            }

            mVariableMap.put(hashKey, result);
        }

        return result;
    }

    /**
     * Creates the name of a local variable.
     * 
     * @param localVariable the identifier of the variable
     * @return the created variable name
     */
    public static VariableName newVariableName(int localVariable) {
        // Example: 3 → "*03", 30 → "*30".
        return newVariableName(formatLocalVariableName(localVariable), EMPTY_STRING);
    }

    /**
     * Creates a VariableName with the passed parameters. The name contains the leading prefix.
     * 
     * @param name the name of the variable
     * @param index the index to compute
     */
    private VariableName(String name, String index) {
        mName = name;
        mIndex = index;
    }

    /**
     * Creates a <code>String</code> which contains the name for a local variable with the passed identifer.
     * 
     * @param variable the identifier of the local variable
     * @return the local variable name
     */
    static String formatLocalVariableName(int variable) {
        // Values 0 to 25 get two digits with a leading zero; all others are written as is, e.g. 7
        // → "*07", 26 → "*26", 100 → "*100".
        switch (variable) // a local variable with one leading zero
        {
            case 0:
                return VARIABLE_NAME_PREFIX + "00";
            case 1:
                return VARIABLE_NAME_PREFIX + "01";
            case 2:
                return VARIABLE_NAME_PREFIX + "02";
            case 3:
                return VARIABLE_NAME_PREFIX + "03";
            case 4:
                return VARIABLE_NAME_PREFIX + "04";
            case 5:
                return VARIABLE_NAME_PREFIX + "05";
            case 6:
                return VARIABLE_NAME_PREFIX + "06";
            case 7:
                return VARIABLE_NAME_PREFIX + "07";
            case 8:
                return VARIABLE_NAME_PREFIX + "08";
            case 9:
                return VARIABLE_NAME_PREFIX + "09";
            case 10:
                return VARIABLE_NAME_PREFIX + "10";
            case 11:
                return VARIABLE_NAME_PREFIX + "11";
            case 12:
                return VARIABLE_NAME_PREFIX + "12";
            case 13:
                return VARIABLE_NAME_PREFIX + "13";
            case 14:
                return VARIABLE_NAME_PREFIX + "14";
            case 15:
                return VARIABLE_NAME_PREFIX + "15";
            case 16:
                return VARIABLE_NAME_PREFIX + "16";
            case 17:
                return VARIABLE_NAME_PREFIX + "17";
            case 18:
                return VARIABLE_NAME_PREFIX + "18";
            case 19:
                return VARIABLE_NAME_PREFIX + "19";
            case 20:
                return VARIABLE_NAME_PREFIX + "20";
            case 21:
                return VARIABLE_NAME_PREFIX + "21";
            case 22:
                return VARIABLE_NAME_PREFIX + "22";
            case 23:
                return VARIABLE_NAME_PREFIX + "23";
            case 24:
                return VARIABLE_NAME_PREFIX + "24";
            case 25:
                return VARIABLE_NAME_PREFIX + "25";
            default: // a local variable without leading zeros
                StringBuffer result = new StringBuffer(4);
                result.append(VARIABLE_NAME_PREFIX).append(variable);
                return result.toString();
        }
    }

    /**
     * Gets the name of this variable. The name of a variable always starts with the VARIABLE_NAME_PREFIX ("*"). Data provider names
     * starts with "$" therefore we can distinguish between normal variables and data provider names.
     * 
     * @return The name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the variable name as it was entered by the user.
     */
    public String getOriginalName() {
        return toMTextString();
    }

    /**
     * Returns the numeric part of a name for a variable as an integer. If the index is set or the name has more than three characters
     * the invalid value -1 is returned. The leading * for names of variables is ignored. So *0 or *5 returns the values 0 and 5. The
     * name of a variable must be in the range from 0 to 99.
     * 
     * @return the numeric part of the name
     */
    public int getNumericName() {
        // For indexed variables the interpretation of the name is not allowed
        if ((mIndex != null) && (mIndex.length() > 0)) {
            return -1;
        }

        // Names longer than three characters are not numeric
        if (mName.length() > 3) {
            return -1;
        }

        // The number is running from 0 to a maximum of 99
        int result = 0;
        // Starts at 1 to skip the prefix, which is not checked, so "$12" also gives 12. With the
        // length limit at most two digits are read: "*05" → 5, and "*" alone → 0.
        for (int i = 1; i < mName.length(); ++i) {
            char c = mName.charAt(i);
            if ((c < '0') || (c > '9')) {
                return -1;
            }

            result = 10 * result + (c - '0');
        }

        return result;
    }

    /**
     * Determines whether this variable name is a simple numeric name greater than zero.
     */
    public boolean isNumericName() {
        // Zero and the bare prefix both give 0, so neither counts as a numeric name here.
        return getNumericName() > 0;
    }

    /**
     * Gets the index of this variable name.
     * 
     * @return The index.
     */
    public String getIndex() {
        return mIndex;
    }

    /**
     * Gets the name of the variable preprocessed for the using in inline fields or in methods of the EditSet interface. The return
     * value contains the name and the index with parameters resolved and is instantly ready for using as a parameter in a method call.
     * 
     * @param values the variable values to use
     * @param documentPosition the position in the document to get the values from
     * @param parent the parent object to find fields with the passed names from
     * @return the name of the variable
     */
    public String getResolvedName(VariableValues values, int documentPosition, AbstractDocumentPart parent) {
        return getResolvedName(values, documentPosition, parent, true);
    }

    /**
     * Gets the name of the variable preprocessed for the using in inline fields or in methods of the EditSet interface. The return
     * value contains the name and the index with parameters resolved and is instantly ready for using as a parameter in a method call.
     * 
     * @param values the variable values to use
     * @param documentPosition the position in the document to get the values from
     * @param parent the parent object to find fields with the passed names from
     * @param normalizeIndex True if the index is to be normalized, otherwise false if the index must be used as is
     * @return the name of the variable
     */
    public String getResolvedName(VariableValues values, int documentPosition, AbstractDocumentPart parent, boolean normalizeIndex) {
        // Data provider names resolve every embedded variable, including the index. Indexed
        // variables resolve only their index. Plain names are returned unchanged.
        if (isDataProviderName()) {
            // For data provider names resolve alls variables including the index
            return EditSet.resolveVariables(values, values.getDataProviderManager(), MTextCommand.UNKNOWN, mName,
                    documentPosition, EditSet.ResolveVariableOption.RESOLVE_ALL_VARIABLES, null);
        } else if ((mIndex != null) && !EMPTY_STRING.equals(mIndex)) {
            StringBuilder result = new StringBuilder(mName);
            try {
                // Resolve the special index variable to the corresponding value
                EditSet.resolveVariableIndex(values, documentPosition, parent, EMPTY_STRING, mIndex, result, normalizeIndex);
            } catch (InvalidVariableNameException e) {
                // An index that cannot be resolved falls back to the zero index at normalized
                // width.
                result.append("(000000)");
            } catch (FieldEvaluationException e) {
                result.append("(000000)");
            }

            return result.toString();
        } else {
            return mName;
        }
    }

    /**
     * Gets the name of the variable in a MText format. An index is appended in parentheses.
     * 
     * @return the name in a valid MText format
     */
    public String toMTextString() {
        // Example: name "*ABC" with index "1" → "*ABC(1)".
        if ((mIndex == null) || (mIndex.length() == 0)) {
            return mName;
        } else {
            StringBuffer result = new StringBuffer(mName);
            result.append('(');
            result.append(mIndex);
            result.append(')');

            return result.toString();
        }
    }

    /**
     * Gets the name of the variable as it was entered by the user.
     */
    public String toOriginalMTextString() {
        // The original name already includes the index, if any.
        return getOriginalName();
    }

    /**
     * Gets this variable name as a string to display in a view. Variables internally have a leading "*" or "$" character which is
     * removed for the view.
     * 
     * @return The string to display in the view.
     */
    public String toViewString() {
        // Uses the original spelling and removes only one leading prefix character: "*Abc" →
        // "Abc".
        String str = getOriginalName();
        if (str.startsWith(VARIABLE_NAME_PREFIX) || str.startsWith(DATA_PROVIDER_NAME_PREFIX)) {
            str = str.substring(1);
        }
        return str;
    }

    /**
     * Returns the string representation of this object in a MText format.
     */
    @Override
    public String toString() {
        return toMTextString();
    }

    /**
     * Overrides equals(Object) for comparing VariableName objects based on their string representation. The string representation of a
     * variable name is in a format that is similarly to MText.
     */
    @Override
    public boolean equals(Object obj) {
        // Compares the upper-cased name and index, so two case-sensitive names that differ only in
        // spelling are equal. Use equalsOriginal to tell them apart.
        if (obj == null) {
            return false;
        }
        if (obj instanceof VariableName) {
            return toString().equals(obj.toString());
        } else {
            // Always false here, because obj is not a VariableName and Object.equals compares
            // identity.
            return super.equals(obj);
        }
    }

    /**
     * Determines whether this object is considered to be equal to another object by comparing the VariableName objects on their
     * original string representation.
     * 
     * @see #getOriginalName()
     * @param obj the other object
     * @return True if the two objects are considered equal, otherwise false
     */
    public boolean equalsOriginal(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof VariableName) {
            return getOriginalName().equals(((VariableName) obj).getOriginalName());
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Returns the hash code, based on the hashcode of mName and mIndex.
     */
    @Override
    public int hashCode() {
        // The factory methods in this class always pass a non-null index, using "" when there is
        // none.
        return mName.hashCode() + 31 * mIndex.hashCode();
    }

    @Override
    public int compareTo(VariableName varName) {
        // Orders by name only, so "*A(1)" and "*A(2)" compare as 0 although they are not equal.
        if (mName == null) {
            return -1;
        }
        return mName.compareTo(varName.mName);
    }

    /**
     * Returns a flag indicating this is an indexed variable.
     * 
     * @return True if the variable is indexed, otherwise false
     */
    public boolean isIndexed() {
        return (mIndex != null) && (mIndex.length() > 0);
    }

    /**
     * Returns a flag indicating this is an empty variable.
     * 
     * @return True if the variable is empty, otherwise false
     */
    public boolean isEmpty() {
        if (mName == null) {
            return true;
        }
        // A name consisting only of the prefix, such as "*" or "$", counts as empty.
        return mName.length() < 2;
    }

    /**
     * Flag indicating that this is a name for a DataProvider. The first character of the name must be a DATA_PROVIDER_NAME_PREFIX
     * ("$").
     * 
     * @return True if the name is a DataProvider object otherwise false.
     */
    public boolean isDataProviderName() {
        return mName.startsWith(DATA_PROVIDER_NAME_PREFIX);
    }

    /**
     * Holds the spelling as entered for display and equalsOriginal. The inherited name and index
     * stay upper-cased for lookups and equals.
     */
    static class CaseSensitiveVariableName extends VariableName {
        private final String mOriginalName;

        CaseSensitiveVariableName(String originalName, String name, String index) {
            super(name, index);
            mOriginalName = originalName;
        }

        @Override
        public String getOriginalName() {
            return mOriginalName;
        }
    }

    /**
     * Determines whether this is the special variable for the page number.
     */
    public boolean isPageNumber() {
        // Identity comparison; this relies on instances being shared through the cache.
        return (this == CommandList.PAGE_NUM_VARIABLE) || (this == CommandList.PAGE_NUM99_VARIABLE);
    }

    /**
     * Gets the flag indicating this is an internal system variable, whose name starts with <code>*MT-</code>.
     * 
     * @return True indicates that this is an internal system variable
     */
    public boolean isSystemVariableName() {
        // The name is stored upper-cased, so a name entered as "*mt-x" also matches.
        return mName.startsWith("*MT-");
    }
}
