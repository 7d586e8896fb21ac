/*
 * Names how overflow is handled and converts each value to and from camel-case text via
 * CamelCaseUtils.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;

public enum OverflowType implements IPropertyValue {
    IGNORE, 
    TRUNCATE,
    ERROR;

    public String getAsString() {
    	return toMTextString();
    }
    
    public String toMTextString() {
        return CamelCaseUtils.toCamelCase(name());
    }
    
    /**
     * Matching ignores case; unrecognised text or null returns null rather than a default.
     */
    public static OverflowType fromString(String value) {
    	if(IGNORE.getAsString().equalsIgnoreCase(value)) {
    		return IGNORE;
    	} else if(TRUNCATE.getAsString().equalsIgnoreCase(value)) {
    		return TRUNCATE;
    	} else if(ERROR.getAsString().equalsIgnoreCase(value)) {
    		return ERROR;
    	} else {
    		return null;
    	}
    }
    
    public static String[] getNames() {
        return new String[] { IGNORE.toMTextString(), TRUNCATE.toMTextString(), ERROR.toMTextString() };
    }
    
    /**
     * String concatenation and logging thus show the camel-case text, not the constant name.
     */
    public String toString() {
        return toMTextString();
    }
}
