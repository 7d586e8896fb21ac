package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CountryAssignment complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="CountryAssignment">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="country" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="maxAmount" type="{http://www.w3.org/2001/XMLSchema}decimal" />
 *       &lt;attribute name="excludeFromProcessing" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "CountryAssignment")
public class CountryAssignment {

    @XmlAttribute(name = "country", required = true)
    protected String country;
    /**
     * The schema's xs:decimal is held as Float, so only about seven significant digits survive.
     * For example, 123456.789 reads back as 123456.79. The field is null when the attribute is
     * absent.
     */
    @XmlAttribute(name = "maxAmount")
    protected Float maxAmount;
    @XmlAttribute(name = "excludeFromProcessing")
    protected Boolean excludeFromProcessing;

    /**
     * Gets the value of the country property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCountry() {
        return country;
    }

    /**
     * Sets the value of the country property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCountry(String value) {
        this.country = value;
    }

    /**
     * Gets the value of the maxAmount property.
     * 
     * @return
     *     possible object is
     *     {@link Float }
     *     
     */
    public Float getMaxAmount() {
        return maxAmount;
    }

    /**
     * Sets the value of the maxAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link Float }
     *     
     */
    public void setMaxAmount(Float value) {
        this.maxAmount = value;
    }

    /**
     * Gets the value of the excludeFromProcessing property.
     * 
     */
    public boolean isExcludeFromProcessing() {
    	// An absent attribute counts as not excluded (false), the same as the default in
    	// CountryGroupAssignment. Setting null brings this default back.
    	if (this.excludeFromProcessing == null) {
    		return false;
    	}
        return excludeFromProcessing;
    }

    /**
     * Sets the value of the excludeFromProcessing property.
     * 
     */
    public void setExcludeFromProcessing(Boolean value) {
        this.excludeFromProcessing = value;
    }

}
