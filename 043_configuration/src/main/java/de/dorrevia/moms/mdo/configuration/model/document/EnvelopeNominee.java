package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * Root element EnvelopeNominee with an anonymous type. Field access applies, and every field here
 * is an XML attribute, not a child element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "EnvelopeNominee")
public class EnvelopeNominee {

    /**
     * Required only in the generated schema; without schema validation an unmarshalled instance
     * can still hold null here.
     */
    @XmlAttribute(name = "envelopeType", required = true)
    protected String envelopeType;
    /**
     * Kept as a String, so no number format, unit or range is checked at this level.
     */
    @XmlAttribute(name = "maxWeight")
    protected String maxWeight;
    /**
     * positiveInteger allows 1 and up. The attribute is optional, so null means it was absent.
     */
    @XmlAttribute(name = "maxSheetCount")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger maxSheetCount;

    /**
     * Gets the value of the envelopeType property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getEnvelopeType() {
        return envelopeType;
    }

    /**
     * Sets the value of the envelopeType property.
     *
     * @param envelopeType allowed object is
     *              {@link String }
     */
    public void setEnvelopeType(String envelopeType) {
        this.envelopeType = envelopeType;
    }

    /**
     * Gets the value of the maxWeight property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMaxWeight() {
        return maxWeight;
    }

    /**
     * Sets the value of the maxWeight property.
     *
     * @param maxWeight allowed object is
     *              {@link String }
     */
    public void setMaxWeight(String maxWeight) {
        this.maxWeight = maxWeight;
    }

    /**
     * Gets the value of the maxSheetCount property.
     *
     * @return possible object is
     * {@link BigInteger }
     */
    public BigInteger getMaxSheetCount() {
        return maxSheetCount;
    }

    /**
     * Sets the value of the maxSheetCount property.
     *
     * @param maxSheetCount allowed object is
     *              {@link BigInteger }
     */
    public void setMaxSheetCount(BigInteger maxSheetCount) {
        this.maxSheetCount = maxSheetCount;
    }

}
