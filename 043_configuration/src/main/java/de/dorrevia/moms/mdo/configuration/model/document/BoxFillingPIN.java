package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element BoxFillingPIN. It adds only its own required tariff to the base filling limits and
 * has no cutoff attribute, unlike the DPAG variant.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "BoxFillingPIN")
public class BoxFillingPIN extends BoxFilling {

    @XmlAttribute(name = "tariff", required = true)
    protected String tariff;

    /**
     * Ruft den Wert der tariff-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getTariff() {
        return tariff;
    }

    /**
     * Legt den Wert der tariff-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setTariff(String value) {
        this.tariff = value;
    }

}
