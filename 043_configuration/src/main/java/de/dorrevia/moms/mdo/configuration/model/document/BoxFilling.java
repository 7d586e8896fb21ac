package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BoxFilling")
@XmlSeeAlso({
    BoxFillingPIN.class,
    BoxFillingDPAG.class
})
public class BoxFilling {

    // A primitive float, so a document that omits this attribute leaves 0.0 rather than null.
    // required only marks the schema and is not enforced unless the unmarshaller validates against
    // one.
    @XmlAttribute(name = "halfFullFactor", required = true)
    protected float halfFullFactor;
    // Filling and weight limits are kept as unparsed text. No numeric check is done here, and min
    // is not compared with max.
    @XmlAttribute(name = "minFilling", required = true)
    protected String minFilling;
    @XmlAttribute(name = "maxFilling", required = true)
    protected String maxFilling;
    @XmlAttribute(name = "minWeight", required = true)
    protected String minWeight;
    @XmlAttribute(name = "maxWeight", required = true)
    protected String maxWeight;
    // Optional; stays null when the attribute is absent.
    @XmlAttribute(name = "description")
    protected String description;

    /**
     * Ruft den Wert der halfFullFactor-Eigenschaft ab.
     * 
     */
    public float getHalfFullFactor() {
        return halfFullFactor;
    }

    /**
     * Legt den Wert der halfFullFactor-Eigenschaft fest.
     * 
     */
    public void setHalfFullFactor(float value) {
        this.halfFullFactor = value;
    }

    /**
     * Ruft den Wert der minFilling-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMinFilling() {
        return minFilling;
    }

    /**
     * Legt den Wert der minFilling-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setMinFilling(String value) {
        this.minFilling = value;
    }

    /**
     * Ruft den Wert der maxFilling-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMaxFilling() {
        return maxFilling;
    }

    /**
     * Legt den Wert der maxFilling-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setMaxFilling(String value) {
        this.maxFilling = value;
    }

    /**
     * Ruft den Wert der minWeight-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMinWeight() {
        return minWeight;
    }

    /**
     * Legt den Wert der minWeight-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setMinWeight(String value) {
        this.minWeight = value;
    }

    /**
     * Ruft den Wert der maxWeight-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMaxWeight() {
        return maxWeight;
    }

    /**
     * Legt den Wert der maxWeight-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setMaxWeight(String value) {
        this.maxWeight = value;
    }

    /**
     * Ruft den Wert der description-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Legt den Wert der description-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDescription(String value) {
        this.description = value;
    }

}
