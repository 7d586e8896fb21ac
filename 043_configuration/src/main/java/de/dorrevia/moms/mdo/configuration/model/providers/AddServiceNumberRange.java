package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * <p>
 * Java class for AddServiceNumberRange complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AddServiceNumberRange">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="followingNumberRange" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="serviceIndicator" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="transmissionNumberFrom" use="required" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="transmissionNumberTo" use="required" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="transmissionNumberWarn" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="description" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "AddServiceNumberRange")
public class AddServiceNumberRange {

    /**
     * This is plain text. No other range is looked up here.
     */
    @XmlAttribute(name = "followingNumberRange")
    protected String followingNumberRange;
    @XmlAttribute(name = "serviceIndicator", required = true)
    protected String serviceIndicator;
    /**
     * From and To are required by the schema but can still be null after unmarshal. Nothing here
     * checks that From is not above To.
     */
    @XmlAttribute(name = "transmissionNumberFrom", required = true)
    protected BigInteger transmissionNumberFrom;
    @XmlAttribute(name = "transmissionNumberTo", required = true)
    protected BigInteger transmissionNumberTo;
    /**
     * The attribute is optional. The getter below turns its absence into zero.
     */
    @XmlAttribute(name = "transmissionNumberWarn")
    protected BigInteger transmissionNumberWarn;
    @XmlAttribute(name = "description")
    protected String description;

    /**
     * Gets the value of the followingNumberRange property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFollowingNumberRange() {
        return followingNumberRange;
    }

    /**
     * Sets the value of the followingNumberRange property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFollowingNumberRange(String value) {
        this.followingNumberRange = value;
    }

    /**
     * Gets the value of the serviceIndicator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServiceIndicator() {
        return serviceIndicator;
    }

    /**
     * Sets the value of the serviceIndicator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServiceIndicator(String value) {
        this.serviceIndicator = value;
    }

    /**
     * Gets the value of the transmissionNumberFrom property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getTransmissionNumberFrom() {
        return transmissionNumberFrom;
    }

    /**
     * Sets the value of the transmissionNumberFrom property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setTransmissionNumberFrom(BigInteger value) {
        this.transmissionNumberFrom = value;
    }

    /**
     * Gets the value of the transmissionNumberTo property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getTransmissionNumberTo() {
        return transmissionNumberTo;
    }

    /**
     * Sets the value of the transmissionNumberTo property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setTransmissionNumberTo(BigInteger value) {
        this.transmissionNumberTo = value;
    }

    /**
     * Gets the value of the transmissionNumberWarn property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getTransmissionNumberWarn() {
        // An absent warn level reads as 0, so no attribute and transmissionNumberWarn="0" look the
        // same to callers. The field itself stays null, so marshalling still leaves the attribute
        // out.
        if (transmissionNumberWarn == null) {
            return new BigInteger("0");
        } else {
            return transmissionNumberWarn;
        }
    }

    /**
     * Sets the value of the transmissionNumberWarn property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setTransmissionNumberWarn(BigInteger value) {
        // Passing null brings back the zero default on read and removes the attribute on output.
        this.transmissionNumberWarn = value;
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
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

}
