package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Basis Klasse für Pallet Belegungstypen
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PalletFilling")
@XmlSeeAlso({
        // Listing the subclasses puts them into any JAXB context that knows this base type, so a
        // PalletFilling reference can marshal and unmarshal as either subtype.
        PalletFillingPIN.class,
        PalletFillingDPAG.class
})
public class PalletFilling {

    // minWeight is required by the schema; maxWeight and maxWeightStackable may be null. All
    // weights are Strings, so nothing here checks that minWeight stays below either maximum.
    @XmlAttribute(name = "minWeight", required = true)
    protected String minWeight;
    @XmlAttribute(name = "maxWeight")
    protected String maxWeight;
    // This is a separate optional limit; no code here relates it to maxWeight.
    @XmlAttribute(name = "maxWeightStackable")
    protected String maxWeightStackable;
    @XmlAttribute(name = "description")
    protected String description;

    /**
     * Gets the value of the minWeight property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMinWeight() {
        return minWeight;
    }

    /**
     * Sets the value of the minWeight property.
     *
     * @param minWeight allowed object is
     *              {@link String }
     */
    public void setMinWeight(String minWeight) {
        this.minWeight = minWeight;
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
     * Gets the value of the maxWeightStackable property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMaxWeightStackable() {
        return maxWeightStackable;
    }

    /**
     * Sets the value of the maxWeightStackable property.
     *
     * @param maxWeightStackable allowed object is
     *              {@link String }
     */
    public void setMaxWeightStackable(String maxWeightStackable) {
        this.maxWeightStackable = maxWeightStackable;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param description allowed object is
     *              {@link String }
     */
    public void setDescription(String description) {
        this.description = description;
    }

}
