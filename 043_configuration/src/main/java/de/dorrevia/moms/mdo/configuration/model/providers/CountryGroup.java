package de.dorrevia.moms.mdo.configuration.model.providers;

import de.dorrevia.moms.mdo.configuration.model.common.CountryGroupType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for CountryGroup complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="CountryGroup">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="TransportProcedure" type="{http://www.dorrevia.de/moms.mdo/conf/providers}TransportProcedure" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="defaultTransport" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "transportProcedure"
})
@XmlRootElement(name = "CountryGroup")
public class CountryGroup {

    // There is no wrapper, so each TransportProcedure is a direct child and there may be none.
    // There is no setter, so the list changes through the getter only.
    @XmlElement(name = "TransportProcedure")
    protected List<TransportProcedure> transportProcedure;
    // The attribute text is converted to CountryGroupType on unmarshal rather than kept as a plain
    // string.
    @XmlAttribute(name = "name", required = true)
    protected CountryGroupType name;
    // This is a raw string. Nothing here checks it against the configured transports.
    @XmlAttribute(name = "defaultTransport", required = true)
    protected String defaultTransport;

    /**
     * Gets the value of the transportProcedure property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the transportProcedure property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTransportProcedure().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TransportProcedure }
     * 
     * 
     * @return
     *     The value of the transportProcedure property.
     */
    public List<TransportProcedure> getTransportProcedure() {
        // The list is created lazily and never returned as null. Adds go directly into this
        // CountryGroup.
        if (transportProcedure == null) {
            transportProcedure = new ArrayList<TransportProcedure>();
        }
        return this.transportProcedure;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link CountryGroupType }
     *     
     */
    public CountryGroupType getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link CountryGroupType }
     *     
     */
    public void setName(CountryGroupType value) {
        this.name = value;
    }

    /**
     * Gets the value of the defaultTransport property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultTransport() {
        return defaultTransport;
    }

    /**
     * Sets the value of the defaultTransport property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultTransport(String value) {
        this.defaultTransport = value;
    }

}
