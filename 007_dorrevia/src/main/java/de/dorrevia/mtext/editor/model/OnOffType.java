/*
 * Converts on/off values to and from their mixed-case text, e.g. OFF to "Off".
 */
package de.dorrevia.mtext.editor.model;

public enum OnOffType implements IPropertyValue {
    ON,
    OFF;
    
    public String getAsString() {
        return toMTextString();
    }
    
    public String toMTextString() {
        return name().substring(0,1) + name().substring(1).toLowerCase();
    }
 
    /**
     * Only an exact "Off" gives OFF; anything else, including null or "off", gives ON.
     */
    public static OnOffType fromString(String value) {
    	if(OFF.getAsString().equals(value)) {
    		return OFF;
    	} else {
    		return ON;
    	}
    }

    public static String[] getNames() {
        return new String[] { ON.toMTextString(), OFF.toMTextString() };
    }
}
