/*
 * Binds the Destination root element: three optional string attributes, type, target and
 * printerModel, read by field access with no parsing or checks.
 */
package de.dorrevia.moms.mdo.configuration.model.convertrules;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Where converted documents go.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Destination")
public class Destination {

    /**
     * Free text rather than an enum, so any value is accepted here and interpreting it is left to
     * the code that reads this object. Absent attributes stay null.
     */
    @XmlAttribute(name = "type")
    protected String type;

    @XmlAttribute(name = "target")
    protected String target;

    @XmlAttribute(name = "printerModel")
    protected String printerModel;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String value) {
        this.target = value;
    }

    public String getPrinterModel() {
        return printerModel;
    }

    public void setPrinterModel(String value) {
        this.printerModel = value;
    }

}
