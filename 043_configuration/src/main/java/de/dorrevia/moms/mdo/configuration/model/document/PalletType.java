package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Child elements are written as PalletFillings, then the PalletLoading wrapper. Everything else is
 * an attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "palletFillings",
    "palletLoadings"
})
@XmlRootElement(name = "PalletType")
public class PalletType {

    // Optional child, and it stays null when absent. Unlike the list below, its getter never
    // creates one.
    @XmlElement(name = "PalletFillings")
    protected PalletFillings palletFillings;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // All sizes and weights are Strings, so no unit, number format or relation between footHeight
    // and maxHeight is checked here.
    @XmlAttribute(name = "footHeight", required = true)
    protected String footHeight;
    @XmlAttribute(name = "maxHeight", required = true)
    protected String maxHeight;
    @XmlAttribute(name = "deadWeight", required = true)
    protected String deadWeight;
    // Optional attribute; it is null when absent.
    @XmlAttribute(name = "containerTypeCode")
    protected ContainerTypeCode containerTypeCode;
    // A primitive boolean defaults to false. A missing attribute therefore reads the same as an
    // explicit false, despite required = true.
    @XmlAttribute(name = "stackable", required = true)
    protected boolean stackable;
    @XmlAttribute(name = "description")
    protected String description;
    @XmlAttribute(name = "length", required = true)
    protected String length;
    @XmlAttribute(name = "width", required = true)
    protected String width;
    // The BoxPositioning elements are nested inside one PalletLoading element. A null list writes
    // no wrapper, while an empty list writes an empty PalletLoading element.
    @XmlElementWrapper(name = "PalletLoading")
    @XmlElement(name = "BoxPositioning", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document")
    protected List<BoxPositioning> palletLoadings;

    /**
     * Gets the value of the palletFillings property.
     * 
     * @return
     *     possible object is
     *     {@link PalletFillings }
     *     
     */
    public PalletFillings getPalletFillings() {
        return palletFillings;
    }

    /**
     * Sets the value of the palletFillings property.
     * 
     * @param palletFillings
     *     allowed object is
     *     {@link PalletFillings }
     *     
     */
    public void setPalletFillings(PalletFillings palletFillings) {
        this.palletFillings = palletFillings;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param name
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the value of the footHeight property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFootHeight() {
        return footHeight;
    }

    /**
     * Sets the value of the footHeight property.
     * 
     * @param footHeight
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFootHeight(String footHeight) {
        this.footHeight = footHeight;
    }

    /**
     * Gets the value of the maxHeight property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMaxHeight() {
        return maxHeight;
    }

    /**
     * Sets the value of the maxHeight property.
     * 
     * @param maxHeight
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMaxHeight(String maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Gets the value of the deadWeight property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDeadWeight() {
        return deadWeight;
    }

    /**
     * Sets the value of the deadWeight property.
     * 
     * @param deadWeight
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDeadWeight(String deadWeight) {
        this.deadWeight = deadWeight;
    }

    /**
     * Gets the value of the containerTypeCode property.
     * 
     * @return
     *     possible object is
     *     {@link ContainerTypeCode }
     *     
     */
    public ContainerTypeCode getContainerTypeCode() {
        return containerTypeCode;
    }

    /**
     * Sets the value of the containerTypeCode property.
     * 
     * @param containerTypeCode
     *     allowed object is
     *     {@link ContainerTypeCode }
     *     
     */
    public void setContainerTypeCode(ContainerTypeCode containerTypeCode) {
        this.containerTypeCode = containerTypeCode;
    }

    /**
     * Gets the value of the stackable property.
     * 
     */
    public boolean isStackable() {
        return stackable;
    }

    /**
     * Sets the value of the stackable property.
     * 
     */
    public void setStackable(boolean stackable) {
        this.stackable = stackable;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param description
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the value of the length property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLength() {
        return length;
    }

    /**
     * Sets the value of the length property.
     * 
     * @param length
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLength(String length) {
        this.length = length;
    }

    /**
     * Gets the value of the width property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWidth() {
        return width;
    }

    /**
     * Sets the value of the width property.
     * 
     * @param width
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * Gets the value of the palletLoadings property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPalletLoadings().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link BoxPositioning }
     * 
     * 
     */
    public List<BoxPositioning> getPalletLoadings() {
        // Calling this getter on an unset field allocates an empty list. Just reading it therefore
        // changes marshalled output from no PalletLoading element to an empty one.
        if (palletLoadings == null) {
            palletLoadings = new ArrayList<BoxPositioning>();
        }
        return this.palletLoadings;
    }

    // Stores the given list itself, so later changes to the caller's list appear here. Passing
    // null removes the wrapper from output until the getter recreates an empty list.
    public void setPalletLoadings(List<BoxPositioning> palletLoadings) {
        this.palletLoadings = palletLoadings;
    }

}
