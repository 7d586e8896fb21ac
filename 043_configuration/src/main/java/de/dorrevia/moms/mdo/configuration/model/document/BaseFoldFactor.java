package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * Nested fold-factor entry with no root element of its own. JAXB reads and writes the fields
 * directly, so the accessors below are not called during binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseFoldFactor")
public class BaseFoldFactor {

    @XmlAttribute(name = "envelopeType", required = true)
    protected String envelopeType;
    /**
     * Declared as positiveInteger for the schema, but the setter accepts zero, negative values or
     * null. Nothing here checks the range.
     */
    @XmlAttribute(name = "foldFactor", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger foldFactor;

    /**
     * Ruft den Wert der envelopeType-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getEnvelopeType() {
        return envelopeType;
    }

    /**
     * Legt den Wert der envelopeType-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setEnvelopeType(String value) {
        this.envelopeType = value;
    }

    /**
     * Ruft den Wert der foldFactor-Eigenschaft ab.
     * 
     * @return possible object is {@link BigInteger }
     * 
     */
    public BigInteger getFoldFactor() {
        return foldFactor;
    }

    /**
     * Legt den Wert der foldFactor-Eigenschaft fest.
     * 
     * @param value allowed object is {@link BigInteger }
     * 
     */
    public void setFoldFactor(BigInteger value) {
        this.foldFactor = value;
    }

}
