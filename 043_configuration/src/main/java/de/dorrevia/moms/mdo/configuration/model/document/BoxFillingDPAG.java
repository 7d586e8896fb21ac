package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * Anonymous type bound as the root element BoxFillingDPAG. tariff is declared separately here and
 * in BoxFillingPIN, not in the shared base.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "BoxFillingDPAG")
public class BoxFillingDPAG extends BoxFilling {

    @XmlAttribute(name = "tariff", required = true)
    protected String tariff;
    /**
     * Optional, so null when absent. nonNegativeInteger allows zero, but the setter checks no
     * range at all.
     */
    @XmlAttribute(name = "cutoffMinDocsRR")
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger cutoffMinDocsRR;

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

    /**
     * Ruft den Wert der cutoffMinDocsRR-Eigenschaft ab.
     * 
     * @return possible object is {@link BigInteger }
     * 
     */
    public BigInteger getCutoffMinDocsRR() {
        return cutoffMinDocsRR;
    }

    /**
     * Legt den Wert der cutoffMinDocsRR-Eigenschaft fest.
     * 
     * @param value allowed object is {@link BigInteger }
     * 
     */
    public void setCutoffMinDocsRR(BigInteger value) {
        this.cutoffMinDocsRR = value;
    }

}
