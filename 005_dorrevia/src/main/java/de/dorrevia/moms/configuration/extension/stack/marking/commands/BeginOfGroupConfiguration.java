/*
 * Holds the settings for a begin-of-group marking command, on top of the group position settings
 * it inherits: an invert flag, a sub-group count and the name of a sort parameter. Each value has
 * a plain getter and setter, and toString appends all three to the superclass text.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.io.Serializable;

public class BeginOfGroupConfiguration extends ConfigurablePositionGroupCommandConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Starts false; subGroupCount starts at 0 and the parameter name at null until set.
     */
    private boolean invert = false;
    private int subGroupCount;
    private String subGroupChangeCausingSortParameterName;
    

    public boolean isInvert() {
        return invert;
    }
    
    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    public int getSubGroupCount() {
        return subGroupCount;
    }

    public void setSubGroupCount(int subGroupCount) {
        this.subGroupCount = subGroupCount;
    }

    public String getSubGroupChangeCausingSortParameterName() {
        return subGroupChangeCausingSortParameterName;
    }

    public void setSubGroupChangeCausingSortParameterName(String subGroupChangeCausingSortParameterName) {
        this.subGroupChangeCausingSortParameterName = subGroupChangeCausingSortParameterName;
    }

    /**
     * Unset values print as their defaults, e.g. ", invert: false, subGroupCount: 0,
     * subGroupChangeCausingSortParameterName:null".
     */
    public String toString() {
        return super.toString()+", invert: "+this.invert+", subGroupCount: "+ subGroupCount+", subGroupChangeCausingSortParameterName:"+subGroupChangeCausingSortParameterName;
    }
}
