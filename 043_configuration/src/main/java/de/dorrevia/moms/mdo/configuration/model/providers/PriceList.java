package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for PriceList complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PriceList">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="validSince" use="required" type="{http://www.w3.org/2001/XMLSchema}date" />
 *       &lt;attribute name="priceListUrl" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "PriceList")
public class PriceList {

    /**
     * All three attributes are required by the schema. Yet each field starts null, and the setters
     * accept null.
     */
    @XmlAttribute(name = "version", required = true)
    protected String version;
    /**
     * XmlSchemaType date makes JAXB write only the date part, year-month-day plus any timezone,
     * with no time of day.
     */
    @XmlAttribute(name = "validSince", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar validSince;
    /**
     * This is kept as plain text. No URL parsing or checking happens here.
     */
    @XmlAttribute(name = "priceListUrl", required = true)
    protected String priceListUrl;

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the validSince property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getValidSince() {
        // This returns the stored calendar itself. XMLGregorianCalendar is mutable, so changing
        // the result changes this price list.
        return validSince;
    }

    /**
     * Sets the value of the validSince property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setValidSince(XMLGregorianCalendar value) {
        this.validSince = value;
    }

    /**
     * Gets the value of the priceListUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPriceListUrl() {
        return priceListUrl;
    }

    /**
     * Sets the value of the priceListUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPriceListUrl(String value) {
        this.priceListUrl = value;
    }

}
