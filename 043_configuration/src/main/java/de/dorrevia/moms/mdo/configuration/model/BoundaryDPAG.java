/*
 * JAXB binding for one BoundaryDPAG element: its tariffClass, lowerBound and upperBound attributes
 * map to string fields with plain getters and setters.
 */
package de.dorrevia.moms.mdo.configuration.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A weight boundary for DPAG mailings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "BoundaryDPAG")
public class BoundaryDPAG {

    /**
     * Each of the three attributes stays null when it is missing from the XML.
     */
    @XmlAttribute(name = "tariffClass")
    protected String tariffClass;

    /**
     * The bounds are kept as raw attribute text; no number parsing, and no check that the lower
     * bound lies below the upper one, is done here.
     */
    @XmlAttribute(name = "lowerBound")
    protected String lowerBound;

    @XmlAttribute(name = "upperBound")
    protected String upperBound;

    public String getTariffClass() {
        return tariffClass;
    }

    /**
     * Setters store the value as given, null included.
     */
    public void setTariffClass(String value) {
        this.tariffClass = value;
    }

    public String getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(String value) {
        this.lowerBound = value;
    }

    public String getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(String value) {
        this.upperBound = value;
    }

}
