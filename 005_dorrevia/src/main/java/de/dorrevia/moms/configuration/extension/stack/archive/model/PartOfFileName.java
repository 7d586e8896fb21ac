/*
 * Adds a position number and a default-parameter type string to what it inherits. FileName holds
 * instances and reads getNameOfParameter from each.
 */
package de.dorrevia.moms.configuration.extension.stack.archive.model;

import java.io.Serializable;

public class PartOfFileName extends BasicAspect implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Is 0 until set, and nothing here checks its range or uniqueness.
     */
    private int number;

    private String typeOfDefaultParameter;

    public void setNumber(int number)
    {
        this.number = number;
    }

    public int getNumber()
    {
        return number;
    }

    public void setTypeOfDefaultParameter(String _typeOfDefaultParameter)
    {
        this.typeOfDefaultParameter = _typeOfDefaultParameter;
    }

    public String getTypeOfDefaultParameter()
    {
        return typeOfDefaultParameter;
    }

}
