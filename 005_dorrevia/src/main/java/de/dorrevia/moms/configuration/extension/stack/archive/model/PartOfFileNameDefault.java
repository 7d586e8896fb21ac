/*
 * A numbered file-name part with a name and a default value, kept in FileName's default-part list.
 */
package de.dorrevia.moms.configuration.extension.stack.archive.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

public class PartOfFileNameDefault extends Node implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Is 0 unless set, and no check against duplicate numbers happens here.
     */
    private int number;

    private String name;

    private String defaultValue;

    public PartOfFileNameDefault()
    {

    }

    public PartOfFileNameDefault(int _number, String _name, String _defaultValue)
    {
        this.number = _number;
        this.name = _name;
        this.defaultValue = _defaultValue;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public int getNumber()
    {
        return number;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setDefaultValue(String _defaultValue)
    {
        this.defaultValue = _defaultValue;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    @Override
    public String toString() {
      // For example, number 2, name x and value y print [number=2, name=x, value=y], and null
      // fields print as null.
      return "[number=" + number + ", name=" + name + ", value=" + defaultValue + "]";
    }
}
