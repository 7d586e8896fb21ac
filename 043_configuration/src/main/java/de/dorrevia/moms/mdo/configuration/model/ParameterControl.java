/*
 * JAXB binding for one ParameterControl element, mapping its paramName and triggeringTariff
 * attributes to string fields with plain accessors.
 */
package de.dorrevia.moms.mdo.configuration.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A parameter that controls the weight calculation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ParameterControl")
public class ParameterControl {

    /**
     * Null when the attribute is missing, and the value is not checked against known parameter
     * names.
     */
    @XmlAttribute(name = "paramName")
    protected String paramName;

    /**
     * Kept as text, with no tariff lookup or check done in this class.
     */
    @XmlAttribute(name = "triggeringTariff")
    protected String triggeringTariff;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String value) {
        this.paramName = value;
    }

    public String getTriggeringTariff() {
        return triggeringTariff;
    }

    public void setTriggeringTariff(String value) {
        this.triggeringTariff = value;
    }

}
