/*
 * Holds a default value for a named aspect together with a flag that marks the aspect as valid or
 * not. It is a serializable Node with plain accessors, and its only logic is toString.
 */
package de.dorrevia.moms.configuration.extension.stack.archive.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

public class BasicAspectDefault extends Node implements Serializable
{

    private static final long serialVersionUID = 1L;

    private String nameOfAspect;

    private String defaultValue;

    /**
     * Starts as true, so objects built with the no-argument or two-argument constructor report
     * valid until setValidationOfAspect(false) is called or the three-argument constructor passes
     * false.
     */
    private boolean valid = true;

    public BasicAspectDefault()
    {

    }

    /**
     * Leaves valid at its initial value of true.
     */
    public BasicAspectDefault(String _nameOfAspect,         String _defaultValue)
    {
        this.nameOfAspect = _nameOfAspect;
        this.defaultValue = _defaultValue;
    }

    public BasicAspectDefault(String nameOfAspect, String defaultValue, boolean valid)
    {

        this.nameOfAspect = nameOfAspect;
        this.defaultValue = defaultValue;
        this.valid = valid;
    }

    @Override
    public String toString()
    {
        // The validity flag is not part of the text, so two objects that differ only in that flag
        // print the same.
        return "[aspect-name=" + nameOfAspect + ", value of aspect=" + defaultValue + "]";
    }

    public void setDefaultValue(String _defaultValue)
    {
        this.defaultValue = _defaultValue;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setNameOfAspect(String _nameOfAspect)
    {
        this.nameOfAspect = _nameOfAspect;
    }

    public String getNameOfAspect()
    {
        return nameOfAspect;
    }

    /**
     * Writes the same field that isAspectValid reads, so the two differing names still refer to
     * one piece of state.
     */
    public void setValidationOfAspect(boolean _validationOfAspect)
    {
        this.valid = _validationOfAspect;
    }

    public boolean isAspectValid() {
    	return valid;
    }


}
