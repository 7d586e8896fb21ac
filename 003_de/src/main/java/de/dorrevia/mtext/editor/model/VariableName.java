package de.dorrevia.mtext.editor.model;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents the name of a variable within MText markup language.
 *
 */
public class VariableName implements Comparable<VariableName>
{
// CLASS CONSTANTS

    static final int NORMALIZED_INDEX_LENGTH = 6;
    
    /**
     * Prefix of ordinary variable names; factories add it to names that start with neither prefix.
     */
    public static final String VARIABLE_NAME_PREFIX = "*";

    /**
     * Prefix of data provider names such as "$AppConfig.Text".
     */
    public static final String DATA_PROVIDER_NAME_PREFIX = "$";
    
    /** How are variable names compared: case sensitive (e.g. *Var1 would be different from *var1) */
    public static boolean CASE_SENSITIVE = false;

    /**
     * Cache of interned instances, so equal input returns the same object and identity checks like
     * isPageNumber work. Keys are uppercased unless CASE_SENSITIVE is set. CASE_SENSITIVE is read
     * only when an entry is first created, so cached instances keep the form they were built with.
     * Shown code only adds entries.
     */
    private static final ConcurrentHashMap<String,VariableName> mVariableMap = 
        new ConcurrentHashMap<String,VariableName>();

// CLASS METHODS ( FACTORY METHODS )

    public static VariableName newVariableName(String name, int index) {
        // Left-pads the index with zeros to NORMALIZED_INDEX_LENGTH digits, e.g. 42 becomes
        // "000042". Values with six or more digits are used unchanged.
        StringBuffer indexValue = new StringBuffer();
        String idx = Integer.toString(index);
        for (int i=idx.length(); i<NORMALIZED_INDEX_LENGTH; i++) {
            indexValue.append("0");
        }
        indexValue.append(idx);
                
        return newVariableName(name, indexValue.toString());
    }

    public static VariableName newVariableName(String name, String index) {
        // A null index is treated as "not indexed".
        if (index == null) index = "";
        if (!name.startsWith(VARIABLE_NAME_PREFIX) && !name.startsWith(DATA_PROVIDER_NAME_PREFIX)) 
            name = VARIABLE_NAME_PREFIX + name;
        // The key has no closing parenthesis, e.g. "*Var1" with index "000003" gives
        // "*Var1(000003", uppercased unless CASE_SENSITIVE.
        String hashKey = index.length() == 0 ? name : name + "(" + index;
        if (!CASE_SENSITIVE) hashKey = hashKey.toUpperCase();

        VariableName result = mVariableMap.get(hashKey);
        if (result == null) {
            if (CASE_SENSITIVE) {
                String originalName = index.length() == 0 ? name : hashKey + ")";
                // Name and index are stored uppercased even in case sensitive mode; only the
                // original name keeps its case.
                result = new CaseSensitiveVariableName(originalName, name.toUpperCase(), index.toUpperCase());
            } else {
                result = new VariableName(name.toUpperCase(), index.toUpperCase());
            }
            mVariableMap.put(hashKey, result);
        }
        return result;
    }
    
    /**
     * Data provider names are cached under their exact spelling, so "$cfg" and "$CFG" get separate
     * entries. Both get the name "$CFG" and compare equal.
     */
    public static VariableName newDataProviderName(String name) {
        if (!name.startsWith(DATA_PROVIDER_NAME_PREFIX)) 
            name = DATA_PROVIDER_NAME_PREFIX + name;

        // Ignore dots at the end of the variable name
        boolean period = false;
        // Strips trailing dots only, e.g. "$Cfg.Text.." becomes "$Cfg.Text". A name of the prefix
        // followed only by dots is reduced to "$".
        for (int i=name.length()-1; i >= 0; i--) {
            if (name.charAt(i) == '.') {
                period = true;
            } else if (period) {
                name = name.substring(0, i + 1);
                break;
            } else {
                break;
            }
        }

        String hashKey = name;

        VariableName result = mVariableMap.get(hashKey);
        if (result == null) {
            // Only the data provider part (up to the first dot) is uppercased,
            // the path behind it keeps its case.
            int idx = name.indexOf(".");
            String upperCaseName;
            if (idx == -1) {
                upperCaseName = name.toUpperCase();
            } else {
                // For example "$cfg.Path" becomes "$CFG.Path".
                upperCaseName = name.substring(0, idx).toUpperCase() + name.substring(idx);
            }

            if (CASE_SENSITIVE) {
                result = new CaseSensitiveVariableName(name, upperCaseName, "");
            } else {
                result = new VariableName(upperCaseName, "");
            }
            mVariableMap.put(hashKey, result);
        }
        return result;
    }

    /**
     * The number becomes a name through formatLocalVariableName, e.g. 7 gives "*07".
     */
    public static VariableName newVariableName(int localVariable) {
        return newVariableName(formatLocalVariableName(localVariable), "");
    }

// ATTRIBUTES
    private final String mName;
    private final String mIndex;
    
    private VariableName(String name, String index) {
        mName = name;
        mIndex = index;
    }
    
    /**
     * Values 0 to 25 come from the table and other values are appended as they are, so 0 to 99
     * always give two digits ("*03", "*42"). 100 gives "*100" and -5 gives "*-5".
     */
    static String formatLocalVariableName(int variable)
    {
        switch (variable) {
        case 0:  return "*00";
        case 1:  return "*01";
        case 2:  return "*02";
        case 3:  return "*03";
        case 4:  return "*04";
        case 5:  return "*05";
        case 6:  return "*06";
        case 7:  return "*07";
        case 8:  return "*08";
        case 9:  return "*09";
        case 10:  return "*10";
        case 11:  return "*11";
        case 12:  return "*12";
        case 13:  return "*13";
        case 14:  return "*14";
        case 15:  return "*15";
        case 16:  return "*16";
        case 17:  return "*17";
        case 18:  return "*18";
        case 19:  return "*19";
        case 20:  return "*20";
        case 21:  return "*21";
        case 22:  return "*22";
        case 23:  return "*23";
        case 24:  return "*24";
        case 25:  return "*25";
        }
        
        StringBuffer result = new StringBuffer(4);
        result.append("*");
        result.append(variable);
        return result.toString();
    }

    public String getName() {
        return mName;
    }

    public String getOriginalName() {
        return toMTextString();
    }

    /** Returns the numeric name of this variable (e.g. "*99"), but only if this variable is not indexed.
     * The numeric name is returned as an integer value, e.g. "*42" returns 42, "*0" returns 0, and so on.<br/>
     * If the variable name is not numeric or is indexed (e.g. "*Var1(3)"), -1 is returned.
     * @return Numeric name
     * @see #getOriginalName()
     * @see #isNumericName()
     */
    public int getNumericName() {
        if (mIndex != null && mIndex.length() > 0) return -1;
        
        // Prefix plus at most two digits, so "*100" gives -1. The prefix character itself is not
        // checked, so "$12" gives 12, and a bare "*" gives 0.
        if (mName.length() > 3) {
            // At most two digits behind the prefix
            return -1;
        }
        
        int result = 0;
        for (int i = 1; i < mName.length(); i++) {
            char c = mName.charAt(i);
            if (c < '0' || c > '9') {
                // No numeric variable => return "no numeric variable"
                return -1;
            }
            // For "*42" this is 4 * 10 + 2 = 42.
            result = result * 10 + (c - '0');
        }
        return result;
    }
    
    /** Returns <code>true</code> if this variable is numeric with a value greater than zero.
     * @return <code>true</code> for a numeric variable, <code>false</code> otherwise.
     * @see #getNumericName()
     */
    public boolean isNumericName() {
        // Zero does not count, so "*0" and "*00" return false.
        if (getNumericName() > 0) return true;
        return false;
    }
    
    public String getIndex() {
        return mIndex;
    }

    
    /**
     * Resolves the variable name with a normalized index.
     * @param values Currently valid variable values
     * @see #getResolvedName(VariableValues, int, AbstractDocumentPart, boolean)
     * @return The resolved variable name.
     */
    public String getResolvedName(VariableValues values, int documentPosition,
        AbstractDocumentPart parent)
    {
        return getResolvedName(values, documentPosition, parent, true);
    }
    
    /** Resolves the variables name i.e. a variable like *Product(010020) will return
     * an indexed variables name with the resolved index. With normalizeIndex=false,
     * the indices are not normalized.<br/>
     * If the index cannot be resolved, the index "(000000)" is appended.
     * @param values Currently valid variable values
     * @see #getResolvedName(VariableValues, int, AbstractDocumentPart)
     * @return The resolved variables name.
     */
    public String getResolvedName(VariableValues values, 
            int documentPosition,
            AbstractDocumentPart parent,
            boolean normalizeIndex)
    {
        // data provider names are returned with all variables resolved
        if (isDataProviderName()) {
            // Data provider names carry no index (the factory passes ""), so the whole name is
            // resolved in one go.
            return EditSet.resolveVariables(values, values.getDataProviderManager(), 
                MTextCommand.UNKNOWN, mName, documentPosition, 
                EditSet.ResolveVariableOption.RESOLVE_ALL_VARIABLES, null);
        }
        
        // normal variable with or without an index
        if (mIndex == null || "".equals(mIndex)) return mName;
        // On either exception below, a zero index of NORMALIZED_INDEX_LENGTH digits is appended.
        StringBuilder result = new StringBuilder(mName);
        try {
            EditSet.resolveVariableIndex(values, documentPosition, parent, "", 
                mIndex, result, normalizeIndex);
        } catch (InvalidVariableNameException e) {
            // Invalid variable name in the index: use a zero index
            result.append("(000000)");
        } catch (FieldEvaluationException e) {
            // Evaluation failed: use a zero index
            result.append("(000000)");
        }
        return result.toString();
    }
    
    public String toMTextString() {
        // For example "*VAR1" with index "000003" gives "*VAR1(000003)".
        if (mIndex == null || mIndex.length() == 0) return mName;
        
        StringBuffer result = new StringBuffer(mName);
        result.append('(');
        result.append(mIndex);
        result.append(')');
        return result.toString();
    }
    
    /** Returns the original representation of the variable (either exactly as found in the MText
     * markup or normalized).
     * @return Variable name exactly as found in the MText markup string.
     * @see #CASE_SENSITIVE
     */
    public String toOriginalMTextString() {
        // The original name already includes the index, if any.
        return getOriginalName();
    }

    /** Returns the original variable name without its '*' or '$' prefix (e.g. "ArtNo2")
     * @return Variable name without prefix
     * @see #getOriginalName()
     */
    public String toViewString() {
        String originalName = getOriginalName();
        if (originalName.startsWith(VARIABLE_NAME_PREFIX) 
                || originalName.startsWith(DATA_PROVIDER_NAME_PREFIX)) {
            // Removes only the first character, so "**A" gives "*A".
            originalName = originalName.substring(1);
        }
        return originalName;
    }


    @Override
    public String toString() {
        return toMTextString();
    }


    /**
     * Compares the uppercased name and index, so case sensitive instances that differ only in case
     * are equal. Use equalsOriginal to tell them apart.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof VariableName) {
            // Compare by name and index, not by identity
            return toString().equals(obj.toString());
        }
        // obj is not a VariableName here, so identity comparison always returns false.
        return super.equals(obj);
    }
    
    /** Tests if the original representation of both variable names are equal (to take
     * the <code>CASE_SENSITIVE</code> flag into account).
     * @param obj Variable name to compare
     * @return <code>true</code> if both variable names are equal when taking the
     * <code>CASE_SENSITIVE</code> flag into account, <code>false</code> otherwise.
     * @see #CASE_SENSITIVE
     * @see #equals(Object)
     */
    public boolean equalsOriginal(Object obj) {
        if (obj == null) return false;
        if (obj instanceof VariableName) {
            // Compare by original name, not by identity
            return getOriginalName().equals(((VariableName) obj).getOriginalName());
        }
        return super.equals(obj);
    }
    

    @Override
    public int hashCode() {
        // Derived from the same fields as equals. The factories never store a null index, so this
        // does not throw.
        return mName.hashCode() + 31 * mIndex.hashCode();
    }

    /**
     * Only names are compared, so "*A(1)" and "*A(2)" compare as 0 although equals returns false.
     */
    public int compareTo(VariableName varName) {
        if (mName == null) return -1;
        return mName.compareTo(varName.mName);
    }

    
    public boolean isIndexed() {
        if (mIndex != null && mIndex.length() > 0) return true;
        return false;
    }

    public boolean isEmpty() {
        if (mName == null) return true;
        // A name that is only the prefix, e.g. "*" or "$", counts as empty.
        if (mName.length() < 2) return true;
        return false;
    }
    
    /** Returns <code>true</code> if this variable is a data provider name
     * (e.g. "$AppConfig.Text"), returns <code>false</code> otherwise (e.g. "*Variable1").
     * Only the data provider part of the name is normalized to upper case, the
     * path expression within the data provider keeps its case.
     * @return <code>true</code> if this variable is a data provider name,
     * <code>false</code> for a normal variable name.
     */
    public boolean isDataProviderName() {
        return mName.startsWith(DATA_PROVIDER_NAME_PREFIX);
    }
    
    /**
     * Keeps the spelling exactly as given for getOriginalName. Comparisons through equals still
     * use the uppercased name.
     */
    static class CaseSensitiveVariableName extends VariableName
    {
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

    public boolean isPageNumber() {
        // Identity comparison; it only holds for instances obtained from the cache.
        if (this == CommandList.PAGE_NUM_VARIABLE
                || this == CommandList.PAGE_NUM99_VARIABLE) return true;
        return false;
    }
    
    
    /**
     * Works on the uppercased name, so "*mt-x" is stored as "*MT-X" and matches.
     */
    public boolean isSystemVariableName() {
        // Return true, if the name starts with "*MT-" (this is why we need a normalized
        // variable name)
        return mName.startsWith("*MT-");
    }
}
