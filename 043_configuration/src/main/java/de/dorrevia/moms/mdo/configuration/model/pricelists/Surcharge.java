package de.dorrevia.moms.mdo.configuration.model.pricelists;

import de.dorrevia.moms.mdo.configuration.model.common.SurchargeType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * Zuschlag
 * 
 *
 *         <p>
 *         Java-Klasse für Surcharge complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Surcharge")
@XmlSeeAlso({
        // The subclasses are listed so that a context built from Surcharge knows them. Without
        // that, xsi:type values on Surcharge elements could not be read.
        NAFSurcharge.class,
        EASYSurcharge.class,
        LabledSurcharge.class
})
public class Surcharge {

    @XmlAttribute(name = "type", required = true)
    protected SurchargeType type;
    // Required and nonNegativeInteger constrain only the schema. The setter accepts null and
    // negative values.
    @XmlAttribute(name = "postage", required = true)
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger postage;

    /**
     * Ruft den Wert der type-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link SurchargeType }
     * 
     */
    public SurchargeType getType() {
        return type;
    }

    /**
     * Legt den Wert der type-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link SurchargeType }
     * 
     */
    public void setType(SurchargeType value) {
        this.type = value;
    }

    /**
     * Ruft den Wert der postage-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link BigInteger }
     * 
     */
    public BigInteger getPostage() {
        return postage;
    }

    /**
     * Legt den Wert der postage-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link BigInteger }
     * 
     */
    public void setPostage(BigInteger value) {
        this.postage = value;
    }

}
