package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * propOrder names Java fields, not XML names, so renaming boxFillingDPAG or boxFillingPIN without
 * updating it breaks the JAXB context. On output, all DPAG fillings are written before all PIN
 * fillings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "boxFillingDPAG",
        "boxFillingPIN"
})
@XmlRootElement(name = "BoxType")
public class BoxType {

    // Repeated elements without a wrapper element. The field stays null until JAXB or the getter
    // fills it, and an empty list writes nothing.
    @XmlElement(name = "BoxFillingDPAG")
    protected List<BoxFillingDPAG> boxFillingDPAG;
    @XmlElement(name = "BoxFillingPIN")
    protected List<BoxFillingPIN> boxFillingPIN;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // Inside length and width sit next to the outer length, width and height, all as unparsed
    // text. Nothing checks that the inside measures fit within the outside ones.
    @XmlAttribute(name = "lengthInside", required = true)
    protected String lengthInside;
    @XmlAttribute(name = "widthInside", required = true)
    protected String widthInside;
    // Optional, unlike the other dimensions; stays null when absent.
    @XmlAttribute(name = "footHeight")
    protected String footHeight;
    @XmlAttribute(name = "deadWeight", required = true)
    protected String deadWeight;
    // Optional; null when absent. The text must match a ContainerTypeCode constant name exactly.
    @XmlAttribute(name = "containerTypeCode")
    protected ContainerTypeCode containerTypeCode;
    // Primitive boolean, so a missing attribute reads as false rather than null unless schema
    // validation rejects the document.
    @XmlAttribute(name = "stackable", required = true)
    protected boolean stackable;
    @XmlAttribute(name = "description")
    protected String description;
    @XmlAttribute(name = "height", required = true)
    protected String height;
    @XmlAttribute(name = "length", required = true)
    protected String length;
    @XmlAttribute(name = "width", required = true)
    protected String width;

    /**
     * Gets the value of the boxFillingDPAG property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the boxFillingDPAG property.
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     * getBoxFillingDPAG().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link BoxFillingDPAG }
     * 
     * 
     */
    public List<BoxFillingDPAG> getBoxFillingDPAG() {
        // Created on first call, so callers never get null. Changes to the returned list change
        // this object directly.
        if (boxFillingDPAG == null) {
            boxFillingDPAG = new ArrayList<BoxFillingDPAG>();
        }
        return this.boxFillingDPAG;
    }

    /**
     * Gets the value of the boxFillingPIN property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the boxFillingPIN property.
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     * getBoxFillingPIN().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link BoxFillingPIN }
     * 
     * 
     */
    public List<BoxFillingPIN> getBoxFillingPIN() {
        // Same lazy creation as the DPAG list. There is no setter, so clearing or refilling goes
        // through the returned list.
        if (boxFillingPIN == null) {
            boxFillingPIN = new ArrayList<BoxFillingPIN>();
        }
        return this.boxFillingPIN;
    }

    /**
     * Ruft den Wert der name-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Legt den Wert der name-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Ruft den Wert der lengthInside-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLengthInside() {
        return lengthInside;
    }

    /**
     * Legt den Wert der lengthInside-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setLengthInside(String value) {
        this.lengthInside = value;
    }

    /**
     * Ruft den Wert der widthInside-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getWidthInside() {
        return widthInside;
    }

    /**
     * Legt den Wert der widthInside-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setWidthInside(String value) {
        this.widthInside = value;
    }

    /**
     * Ruft den Wert der footHeight-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFootHeight() {
        return footHeight;
    }

    /**
     * Legt den Wert der footHeight-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setFootHeight(String value) {
        this.footHeight = value;
    }

    /**
     * Ruft den Wert der deadWeight-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDeadWeight() {
        return deadWeight;
    }

    /**
     * Legt den Wert der deadWeight-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDeadWeight(String value) {
        this.deadWeight = value;
    }

    /**
     * Ruft den Wert der containerTypeCode-Eigenschaft ab.
     * 
     * @return possible object is {@link ContainerTypeCode }
     * 
     */
    public ContainerTypeCode getContainerTypeCode() {
        return containerTypeCode;
    }

    /**
     * Legt den Wert der containerTypeCode-Eigenschaft fest.
     * 
     * @param value allowed object is {@link ContainerTypeCode }
     * 
     */
    public void setContainerTypeCode(ContainerTypeCode value) {
        this.containerTypeCode = value;
    }

    /**
     * Ruft den Wert der stackable-Eigenschaft ab.
     * 
     */
    public boolean isStackable() {
        // Returns false both for an explicit false and for a document that left the attribute out.
        return stackable;
    }

    /**
     * Legt den Wert der stackable-Eigenschaft fest.
     * 
     */
    public void setStackable(boolean value) {
        this.stackable = value;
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

    /**
     * Ruft den Wert der height-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHeight() {
        return height;
    }

    /**
     * Legt den Wert der height-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setHeight(String value) {
        this.height = value;
    }

    /**
     * Ruft den Wert der length-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLength() {
        return length;
    }

    /**
     * Legt den Wert der length-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setLength(String value) {
        this.length = value;
    }

    /**
     * Ruft den Wert der width-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getWidth() {
        return width;
    }

    /**
     * Legt den Wert der width-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setWidth(String value) {
        this.width = value;
    }

}
