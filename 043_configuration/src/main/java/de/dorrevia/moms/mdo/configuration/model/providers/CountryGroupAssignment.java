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
 * Java class for CountryGroupAssignment complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="CountryGroupAssignment">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CountryAssignment" type="{http://www.dorrevia.de/moms.mdo/conf/providers}CountryAssignment" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="countryGroup" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="excludeFromProcessing" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "countryAssignment"
})
@XmlRootElement(name = "CountryGroupAssignment")
public class CountryGroupAssignment {

    // There is no wrapper, so each CountryAssignment is a direct child and there may be none.
    // Without a setter, the list changes only through the getter.
    @XmlElement(name = "CountryAssignment")
    protected List<CountryAssignment> countryAssignment;
    // The text is converted to CountryGroupType on unmarshal. The schema requires it, but the
    // field can still be null.
    @XmlAttribute(name = "countryGroup", required = true)
    protected CountryGroupType countryGroup;
    // This is Boolean, so absence stays null here. The getter below supplies the default.
    @XmlAttribute(name = "excludeFromProcessing")
    protected Boolean excludeFromProcessing;

    /**
     * Gets the value of the countryAssignment property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the countryAssignment property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCountryAssignment().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CountryAssignment }
     * 
     * 
     * @return
     *     The value of the countryAssignment property.
     */
    public List<CountryAssignment> getCountryAssignment() {
        // The list is created lazily and never returned as null. Adds go directly into this
        // assignment.
        if (countryAssignment == null) {
            countryAssignment = new ArrayList<CountryAssignment>();
        }
        return this.countryAssignment;
    }

    /**
     * Gets the value of the countryGroup property.
     * 
     * @return
     *     possible object is
     *     {@link CountryGroupType }
     *     
     */
    public CountryGroupType getCountryGroup() {
        return countryGroup;
    }

    /**
     * Sets the value of the countryGroup property.
     * 
     * @param value
     *     allowed object is
     *     {@link CountryGroupType }
     *     
     */
    public void setCountryGroup(CountryGroupType value) {
        this.countryGroup = value;
    }

    /**
     * Gets the value of the excludeFromProcessing property.
     * 
     */
    public boolean isExcludeFromProcessing() {
    	// An absent attribute means not excluded (false), as in CountryAssignment. Setting null
    	// brings false back.
    	if (excludeFromProcessing == null) {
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
