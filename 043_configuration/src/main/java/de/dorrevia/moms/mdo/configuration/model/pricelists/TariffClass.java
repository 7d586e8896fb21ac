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
 * Java class for TariffClass complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="TariffClass">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Tariffs" type="{http://www.dorrevia.de/moms.mdo/conf/pricelists}Tariffs"/>
 *         &lt;element name="Discounts" type="{http://www.dorrevia.de/moms.mdo/conf/types}Discounts" minOccurs="0"/>
 *         &lt;element name="AddServices" type="{http://www.dorrevia.de/moms.mdo/conf/pricelists}AddServices" minOccurs="0"/>
 *         &lt;element name="Surcharges" type="{http://www.dorrevia.de/moms.mdo/conf/pricelists}Surcharges" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="overwriteRestrictions" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "TariffClass")
public class TariffClass {

    // An empty propOrder lets JAXB accept these child elements in any order on input. The Tariffs
    // wrapper is required by the schema, yet the field stays null until it is set or first read.
    @XmlElementWrapper(name = "Tariffs", required = true)
    @XmlElement(name = "Tariff", namespace = "http://www.dorrevia.de/moms.mdo/conf/pricelists")
    protected List<Tariff> tariffs;
    // Discounts and its items use the types namespace, not pricelists. A mismatch makes unmarshal
    // skip them.
    @XmlElementWrapper(name = "Discounts", namespace = "http://www.dorrevia.de/moms.mdo/conf/types")
    @XmlElement(name = "Discount", namespace = "http://www.dorrevia.de/moms.mdo/conf/types")
    protected List<Discount> discounts;
    // Only the Discount and AddService items name a namespace. A null list omits the wrapper on
    // output, while an empty list writes it empty.
    @XmlElementWrapper(name = "AddServices")
    @XmlElement(name = "AddService", namespace = "http://www.dorrevia.de/moms.mdo/conf/pricelists")
    protected List<AddService> addServices;
    @XmlElement(name = "Surcharges")
    protected Surcharges surcharges;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // This is Boolean, so an absent attribute reads as null, not false.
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
     * Gets the value of the tariffs property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTariffs().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Tariff }
     * 
     * 
     * @return
     *     The value of the tariffs property.
     */
    public List<Tariff> getTariffs() {
        // The list is created lazily and never returned as null. Adds to the returned list change
        // this TariffClass directly.
        if (tariffs == null) {
            tariffs = new ArrayList<Tariff>();
        }
        return this.tariffs;
    }

    /**
     * Sets the value of the tariffs property.
     * 
     * @param value
     *     allowed object is
     *     {@link List<Tariff> }
     *     
     */
    public void setTariffs(List<Tariff> value) {
        // This stores the given list by reference. Null is accepted, and the next get then
        // replaces it with an empty list.
        this.tariffs = value;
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
        // Reading this on a TariffClass without Discounts makes an empty Discounts wrapper appear
        // when it is marshalled.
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
