package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * Stacking limits for one box type. boxType is plain text and is not resolved to a BoxType here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "BoxPositioning")
public class BoxPositioning {

    @XmlAttribute(name = "boxType", required = true)
    protected String boxType;
    /**
     * The three limits are independent attributes and nothing here ties them together. For
     * example, 4 layers of 6 boxes give 24 places, while the per-pallet limit may still be set to
     * 20.
     */
    @XmlAttribute(name = "maxNumberOfLayers", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger maxNumberOfLayers;
    @XmlAttribute(name = "maxNumberOfBoxesPerLayer", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger maxNumberOfBoxesPerLayer;
    /**
     * Setters take any BigInteger, including zero, negatives or null. The positiveInteger range
     * applies only where the document is validated against a schema.
     */
    @XmlAttribute(name = "maxNumberOfBoxesPerPallet", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger maxNumberOfBoxesPerPallet;
    /**
     * Optional; null when the attribute is absent.
     */
    @XmlAttribute(name = "description")
    protected String description;

    /**
     * Ruft den Wert der boxType-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getBoxType() {
        return boxType;
    }

    /**
     * Legt den Wert der boxType-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setBoxType(String value) {
        this.boxType = value;
    }

    /**
     * Ruft den Wert der maxNumberOfLayers-Eigenschaft ab.
     * 
     * @return possible object is {@link BigInteger }
     * 
     */
    public BigInteger getMaxNumberOfLayers() {
        return maxNumberOfLayers;
    }

    /**
     * Legt den Wert der maxNumberOfLayers-Eigenschaft fest.
     * 
     * @param value allowed object is {@link BigInteger }
     * 
     */
    public void setMaxNumberOfLayers(BigInteger value) {
        this.maxNumberOfLayers = value;
    }

    /**
     * Ruft den Wert der maxNumberOfBoxesPerLayer-Eigenschaft ab.
     * 
     * @return possible object is {@link BigInteger }
     * 
     */
    public BigInteger getMaxNumberOfBoxesPerLayer() {
        return maxNumberOfBoxesPerLayer;
    }

    /**
     * Legt den Wert der maxNumberOfBoxesPerLayer-Eigenschaft fest.
     * 
     * @param value allowed object is {@link BigInteger }
     * 
     */
    public void setMaxNumberOfBoxesPerLayer(BigInteger value) {
        this.maxNumberOfBoxesPerLayer = value;
    }

    /**
     * Ruft den Wert der maxNumberOfBoxesPerPallet-Eigenschaft ab.
     * 
     * @return possible object is {@link BigInteger }
     * 
     */
    public BigInteger getMaxNumberOfBoxesPerPallet() {
        return maxNumberOfBoxesPerPallet;
    }

    /**
     * Legt den Wert der maxNumberOfBoxesPerPallet-Eigenschaft fest.
     * 
     * @param value allowed object is {@link BigInteger }
     * 
     */
    public void setMaxNumberOfBoxesPerPallet(BigInteger value) {
        this.maxNumberOfBoxesPerPallet = value;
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
