package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for AddService complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AddService">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CountryGroupAssignment" type="{http://www.dorrevia.de/moms.mdo/conf/providers}CountryGroupAssignment" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="requisiteServices" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="national" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="clearText" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="productMarking" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="numberRange" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "countryGroupAssignment"
})
@XmlRootElement(name = "AddService")
public class AddService {

    // There is no wrapper, so each CountryGroupAssignment is a direct child. With no setter, the
    // list changes only through the getter. The schema asks for at least one, which is not checked
    // here.
    @XmlElement(name = "CountryGroupAssignment")
    protected List<CountryGroupAssignment> countryGroupAssignment;
    // Name, id and requisiteServices are required by the schema, but a missing attribute still
    // leaves the field null after unmarshal.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "id", required = true)
    protected String id;
    // This is kept as one raw string. No splitting or checking happens in this class.
    @XmlAttribute(name = "requisiteServices", required = true)
    protected String requisiteServices;
    // This is a primitive boolean, so an absent attribute reads as false and cannot be told apart
    // from an explicit false.
    @XmlAttribute(name = "national", required = true)
    protected boolean national;
    @XmlAttribute(name = "clearText")
    protected String clearText;
    // BigInteger holds any xs:integer without overflow. The field is null when the attribute is
    // absent.
    @XmlAttribute(name = "productMarking")
    protected BigInteger productMarking;
    @XmlAttribute(name = "numberRange")
    protected String numberRange;

    /**
     * Gets the value of the countryGroupAssignment property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the countryGroupAssignment property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCountryGroupAssignment().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CountryGroupAssignment }
     * 
     * 
     * @return
     *     The value of the countryGroupAssignment property.
     */
    public List<CountryGroupAssignment> getCountryGroupAssignment() {
        // The list is created lazily and never returned as null. Adds to it go directly into this
        // AddService.
        if (countryGroupAssignment == null) {
            countryGroupAssignment = new ArrayList<CountryGroupAssignment>();
        }
        return this.countryGroupAssignment;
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
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the requisiteServices property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequisiteServices() {
        return requisiteServices;
    }

    /**
     * Sets the value of the requisiteServices property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequisiteServices(String value) {
        this.requisiteServices = value;
    }

    /**
     * Gets the value of the national property.
     * 
     */
    public boolean isNational() {
        return national;
    }

    /**
     * Sets the value of the national property.
     * 
     */
    public void setNational(boolean value) {
        this.national = value;
    }

    /**
     * Gets the value of the clearText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClearText() {
        return clearText;
    }

    /**
     * Sets the value of the clearText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClearText(String value) {
        this.clearText = value;
    }

    /**
     * Gets the value of the productMarking property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getProductMarking() {
        return productMarking;
    }

    /**
     * Sets the value of the productMarking property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setProductMarking(BigInteger value) {
        this.productMarking = value;
    }

    /**
     * Gets the value of the numberRange property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumberRange() {
        return numberRange;
    }

    /**
     * Sets the value of the numberRange property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumberRange(String value) {
        this.numberRange = value;
    }

}
