package de.dorrevia.mtext.format.ext.printerinfo.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;

/**
 * Data class holding one named property value of a printer.
 */
public class PrinterProperty implements Serializable {
    @XmlAttribute(name="name")
    private String mName;

    @XmlAttribute(name="value")
    private String mValue;

    public String getName() {
        return mName;
    }

    /**
     * Sets the property name.
     * @param name The property name.
     */
    @XmlTransient
    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Sets the property value.
     * @param value The property value.
     */
    @XmlTransient
    public void setValue(String value) {
        mValue = value;
    }
}
