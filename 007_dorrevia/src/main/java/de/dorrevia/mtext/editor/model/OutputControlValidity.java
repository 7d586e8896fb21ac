package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;

/**
 * Description of how long an output control is valid.  
 */
public enum OutputControlValidity implements IPropertyValue {
    /**
     * OCL to be exported as OCL for next page. 
     */
    NEXT_PAGE,
    /**
     * OCL to be exported as OCL of the current page.
     */
    CURRENT_PAGE ;
    
    /**
     * These IDs equal the ordinals returned by getIdent. Reordering the constants breaks that
     * match.
     */
    public static final int NEXT_PAGE_ID = 0;
    public static final int CURRENT_PAGE_ID = 1;

    public int getIdent() {
        return ordinal();
    }
    public String getName() {
        return name();
    }    
    
    public String getAsString() {
        return name();
    }

    public String toMTextString() {
        return CamelCaseUtils.toCamelCase(name());
    }	
}
