package de.dorrevia.mtext.util.dom;

import java.util.regex.Pattern;

/**
 * A class that provdes methods that convert a given string into a name that is 
 * compatible with the internal MTDM Data Model naming rules or can compare a 
 * given string with such a name.
 */
public class DataModelNodeNameMatcher {
    /** Characters not allowed in variable names. */
    public static final String VARNAME_TERM_CHAR_WITHOUTDOT =
        " ,*<>){[]}!?\"+-:;/%=^'`&;\t\u00A0";
    
    /** Characters not allowed in variable names. */
    public static final String VARNAME_TERM_CHAR = 
        " ,*<>){[]}!?\"+-:;/%=^'`&;\t\u00A0.";
    
    /** Pattern for variable name characters. */
    private static final Pattern TERM_CHAR_PATTERN_WITHOUTDOT;

    /** Pattern for variable name characters. */
    private static final Pattern TERM_CHAR_PATTERN;

    static {
    	// \t, [, ], ^ and - are escaped because they are special inside a character class. Left as
    	// is, "+-:" would form a range from '+' to ':' that also matches digits and '.'.
    	TERM_CHAR_PATTERN_WITHOUTDOT = Pattern.compile("[" +
    				VARNAME_TERM_CHAR_WITHOUTDOT
    				 .replace("\t", "\\t")
    				 .replace("[", "\\[")
    				 .replace("]", "\\]")
    				 .replace("^", "\\^")
    				 .replace("-", "\\-") +
    				"]");

    	// Same as above, but this set also contains '.'.
    	TERM_CHAR_PATTERN = Pattern.compile("[" +
    				VARNAME_TERM_CHAR
    				 .replace("\t", "\\t")
    				 .replace("[", "\\[")
    				 .replace("]", "\\]")
    				 .replace("^", "\\^")
    				 .replace("-", "\\-") +
    				"]");    	
    }
    
    /**
     * Convert a given sourceNodeName into a name that is compatible
     * with the MTDM naming rules for names (this implementation allows dots).  
     * 
     * @param sourceNodeName The sourceNodeName to convert.
     * @return The converted sourceNodeName.
     */
    public static String toDataModelNodeNameWithoutDot(String sourceNodeName) {
        // This pattern lacks '.', so dots survive: "a.b c" becomes "a.b_c".
        return TERM_CHAR_PATTERN_WITHOUTDOT.matcher(sourceNodeName).replaceAll("_");
    }      
    /**
     * Convert a given sourceNodeName into a name that is compatible
     * with the MTDM naming rules for names (this implementation does not allow dots).  
     * 
     * @param sourceNodeName The sourceNodeName to convert.
     * @return The converted sourceNodeName.
     */
    public static String toDataModelNodeNameWithDot(String sourceNodeName) {
        // This pattern includes '.', so "a.b c" becomes "a_b_c".
        return TERM_CHAR_PATTERN.matcher(sourceNodeName).replaceAll("_");
    }
    
    /**
     * Convert a given sourceNodeName into a name that is compatible
     * with the MTDM naming rules for names (this implementation does not allow dots).
     * Namespace prefixes in the sourceNodeName are removed from the datamodel 
     * element name.
     * 
     * @param sourceNodeName The sourceNodeName to convert.
     * @return The converted sourceNodeName.
     */
    public static String toDataModelNodeName(String sourceNodeName) {
    	return toDataModelNodeName(sourceNodeName, true);
    }   
    
    /**
     * Convert a given sourceNodeName into a name that is compatible with the
     * MTDM naming rules for names (this implementation does not allow dots). Namespace
     * prefixes in the sourceNodeName are removed from the datamodel element
     * name, if this is requested.
     * 
     * @param sourceNodeName
     *            The sourceNodeName to convert.
     * @param removeNamespacePrefix
     *            Delete namespace prefixes from XML tags.
     * @return The converted sourceNodeName.
     */
    public static String toDataModelNodeName(String sourceNodeName, boolean removeNamespacePrefix) {
    	if (removeNamespacePrefix) {
        	// Remove namespace info, if present
            int nameSpacePrefixSep = sourceNodeName.indexOf(':');
            if (nameSpacePrefixSep != -1) {
            	sourceNodeName = sourceNodeName.substring(nameSpacePrefixSep + 1);
            }
    	}

        // first convert all forbidden xml name characters
    	sourceNodeName = DOMUtils.toXmlElementName(sourceNodeName);

        // now convert non-allowed characters in the remaining node name
        sourceNodeName = TERM_CHAR_PATTERN.matcher(sourceNodeName).replaceAll("_");
        
        return sourceNodeName;
    }    
    
    /**
     * Check whether the given sourceModelNodeName matches the given dataModelNodeName
     * after conversion to a name that is compatible with the MTDM naming rules 
     * The comparison is performed case-insensitive.
     * 
     * @param sourceModelNodeName The source model node name to convert.
     * @param dataModelNodeName The node name to compare it to.
     * @return true, if the sourceModelNodeName converted to a name compatible with the 
     * DataModel naming rules matches the given dataModelNodeName.
     */
    public static boolean matches(String sourceModelNodeName, String dataModelNodeName) {
    	// Only the source name is converted, with the namespace prefix removed. dataModelNodeName
    	// is compared as given, ignoring case, and must not be null.
    	return dataModelNodeName.equalsIgnoreCase(toDataModelNodeName(sourceModelNodeName));
    }
}
