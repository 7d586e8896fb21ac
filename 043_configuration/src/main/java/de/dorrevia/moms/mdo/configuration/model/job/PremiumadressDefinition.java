package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Both attributes are marked required, but nothing here enforces that. A missing attribute
 * unmarshals to null unless a schema is set on the unmarshaller.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "PremiumadressDefinition")
public class PremiumadressDefinition {

    @XmlAttribute(name = "tariffClass", required = true)
    protected String tariffClass;
    /**
     * Unlike the optional enum getters in JobDefinition, getProductVariant applies no default.
     */
    @XmlAttribute(name = "productVariant", required = true)
    protected PremiumadressType productVariant;
    
    /**
     * Ruft den Wert der tariffClass-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTariffClass() {
        return tariffClass;
    }

    /**
     * Legt den Wert der tariffClass-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTariffClass(String value) {
        this.tariffClass = value;
    }

    /**
     * Ruft den Wert der productVariant-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link PremiumadressType }
     *     
     */
    public PremiumadressType getProductVariant() {
        // Returns null when unset; no default applies.
        return productVariant;
    }

    /**
     * Legt den Wert der productVariant-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link PremiumadressType }
     *     
     */
    public void setProductVariant(PremiumadressType value) {
        this.productVariant = value;
    }

}
