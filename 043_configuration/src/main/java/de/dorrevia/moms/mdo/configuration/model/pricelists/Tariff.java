package de.dorrevia.moms.mdo.configuration.model.pricelists;

import de.dorrevia.moms.mdo.configuration.model.common.Discount;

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
 * <p>
 * Java class for Tariff complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="Tariff">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Discounts" type="{http://www.dorrevia.de/moms.mdo/conf/types}Discounts" minOccurs="0"/>
 *         &lt;element name="AddServices" type="{http://www.dorrevia.de/moms.mdo/conf/pricelists}AddServices" minOccurs="0"/>
 *         &lt;element name="Surcharges" type="{http://www.dorrevia.de/moms.mdo/conf/pricelists}Surcharges" minOccurs="0"/>
 *         &lt;element name="Fee" type="{http://www.dorrevia.de/moms.mdo/conf/pricelists}Fee" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="overwriteDimensions" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="overwriteRestrictions" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"discounts",
        "addServices",
        "surcharges",
        "fee" 
})
@XmlRootElement(name = "Tariff")
public class Tariff {

    // The Discounts wrapper and its Discount items belong to the types namespace, not the
    // pricelists namespace of this package. If either namespace stops matching the document, those
    // elements are skipped on unmarshal.
    @XmlElementWrapper(name = "Discounts", namespace = "http://www.dorrevia.de/moms.mdo/conf/types")
    @XmlElement(name = "Discount", namespace = "http://www.dorrevia.de/moms.mdo/conf/types")
    protected List<Discount> discounts;
    // The wrapper takes the pricelists namespace from package-info, and only the items name it
    // explicitly. A null list leaves AddServices out of the output, while an empty list writes an
    // empty AddServices element.
    @XmlElementWrapper(name = "AddServices")
    @XmlElement(name = "AddService", namespace = "http://www.dorrevia.de/moms.mdo/conf/pricelists")
    protected List<AddService> addServices;
    @XmlElement(name = "Surcharges")
    protected Surcharges surcharges;
    // There is no wrapper, so each Fee is a direct child. The schema's minimum of one Fee is not
    // checked in this class, and an empty list simply writes no Fee.
    @XmlElement(name = "Fee", required = true)
    protected List<Fee> fee;
    // The schema requires this attribute, but nothing here rejects null. A document without it
    // leaves the field null.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // This is Boolean rather than boolean, so an absent attribute stays null instead of becoming
    // false. Callers that unbox it must handle null.
    @XmlAttribute(name = "overwriteDimensions")
    protected Boolean overwriteDimensions;
    @XmlAttribute(name = "overwriteRestrictions")
    protected Boolean overwriteRestrictions;

    /**
     * Gets the value of the surcharges property.
     * 
     * @return
     *     possible object is
     *     {@link Surcharges }
     *     
     */
    public Surcharges getSurcharges() {
        return surcharges;
    }

    /**
     * Sets the value of the surcharges property.
     * 
     * @param value
     *     allowed object is
     *     {@link Surcharges }
     *     
     */
    public void setSurcharges(Surcharges value) {
        this.surcharges = value;
    }

    /**
     * Gets the value of the fee property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fee property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFee().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Fee }
     * 
     * 
     * @return
     *     The value of the fee property.
     */
    public List<Fee> getFee() {
        // The list is created lazily, so this getter never returns null. It returns the field
        // itself, so adds go straight into this Tariff.
        if (fee == null) {
            fee = new ArrayList<Fee>();
        }
        return this.fee;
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
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the overwriteDimensions property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isOverwriteDimensions() {
        return overwriteDimensions;
    }

    /**
     * Sets the value of the overwriteDimensions property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setOverwriteDimensions(Boolean value) {
        this.overwriteDimensions = value;
    }

    /**
     * Gets the value of the overwriteRestrictions property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isOverwriteRestrictions() {
        return overwriteRestrictions;
    }

    /**
     * Sets the value of the overwriteRestrictions property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setOverwriteRestrictions(Boolean value) {
        this.overwriteRestrictions = value;
    }

    /**
     * Gets the value of the discounts property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDiscounts().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Discount }
     * 
     * 
     * @return
     *     The value of the discounts property.
     */
    public List<Discount> getDiscounts() {
        // Calling this on a Tariff read without Discounts turns the field from null into an empty
        // list. That list then marshals as an empty Discounts wrapper.
        if (discounts == null) {
            discounts = new ArrayList<Discount>();
        }
        return this.discounts;
    }

    /**
     * Sets the value of the discounts property.
     * 
     * @param value
     *     allowed object is
     *     {@link List<Discount> }
     *     
     */
    public void setDiscounts(List<Discount> value) {
        // This stores the caller's list by reference, so later changes to that list show up here.
        // Null is allowed, and the next get then creates a fresh empty list.
        this.discounts = value;
    }

    /**
     * Gets the value of the addServices property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAddServices().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AddService }
     * 
     * 
     * @return
     *     The value of the addServices property.
     */
    public List<AddService> getAddServices() {
        // This is lazy like the getter for fees. After this call an absent AddServices wrapper is
        // written as an empty element.
        if (addServices == null) {
            addServices = new ArrayList<AddService>();
        }
        return this.addServices;
    }

    /**
     * Sets the value of the addServices property.
     * 
     * @param value
     *     allowed object is
     *     {@link List<AddService> }
     *     
     */
    public void setAddServices(List<AddService> value) {
        this.addServices = value;
    }

}
