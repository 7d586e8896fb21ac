package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for Configuration complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="Configuration">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Providers">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Provider" type="{http://www.dorrevia.de/moms.mdo/conf/providers}Provider" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="Transports">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Transport" type="{http://www.dorrevia.de/moms.mdo/conf/providers}Transport" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="Countries">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Country" type="{http://www.dorrevia.de/moms.mdo/conf/providers}Country" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="AccountingSizes">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="AccountingSize" type="{http://www.dorrevia.de/moms.mdo/conf/providers}AccountingSize" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "Configuration")
public class Configuration {

    // An empty propOrder lets JAXB accept the four wrappers in any order on input. Each wrapper is
    // required by the schema. An empty list still writes its wrapper, but a null list leaves it
    // out on output.
    @XmlElementWrapper(name = "Providers", required = true)
    @XmlElement(name = "Provider", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
    protected List<Provider> providers;
    @XmlElementWrapper(name = "Transports", required = true)
    @XmlElement(name = "Transport", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
    protected List<Transport> transports;
    @XmlElementWrapper(name = "Countries", required = true)
    @XmlElement(name = "Country", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
    protected List<Country> countries;
    @XmlElementWrapper(name = "AccountingSizes", required = true)
    @XmlElement(name = "AccountingSize", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
    protected List<AccountingSize> accountingSizes;

    /**
     * Gets the value of the providers property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProviders().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Provider }
     * 
     * 
     * @return
     *     The value of the providers property.
     */
    public List<Provider> getProviders() {
        // The list is created lazily, so reading a Configuration never yields null here. After
        // this call the Providers wrapper is written even when it is empty.
        if (providers == null) {
            providers = new ArrayList<Provider>();
        }
        return this.providers;
    }

    /**
     * Sets the value of the providers property.
     * 
     * @param value
     *     allowed object is
     *     {@link Provider }
     *     
     */
    public void setProviders(List<Provider> value) {
        // This stores the given list by reference, so the caller and this object share it. Null is
        // allowed, and the next get creates an empty list.
        this.providers = value;
    }

	/**
	 * Gets the value of the transports property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getTransports().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Transport }
	 * 
	 * 
	 * @return The value of the transports property.
	 */
	public List<Transport> getTransports() {
		// This is lazy like getProviders. Once called, Transports is written even when it is
		// empty.
		if (transports == null) {
			transports = new ArrayList<Transport>();
		}
		return this.transports;
	}

	/**
	 * Sets the value of the transports property.
	 * 
	 * @param value allowed object is {@link Transport }
	 * 
	 */
	public void setTransports(List<Transport> value) {
		// This shares the caller's list by reference. Null resets it to lazy creation.
		this.transports = value;
	}

	/**
	 * Gets the value of the countries property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getCountries().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Country }
	 * 
	 * 
	 * @return The value of the countries property.
	 */
	public List<Country> getCountries() {
		// This is lazy like getProviders. Once called, Countries is written even when it is empty.
		if (countries == null) {
			countries = new ArrayList<Country>();
		}
		return this.countries;
	}

	/**
	 * Sets the value of the countries property.
	 * 
	 * @param value allowed object is {@link Country }
	 * 
	 */
	public void setCountries(List<Country> value) {
		this.countries = value;
	}

	/**
	 * Gets the value of the accountingSizes property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getAccountingSizes().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link AccountingSize }
	 * 
	 * 
	 * @return The value of the accountingSizes property.
	 */
	public List<AccountingSize> getAccountingSizes() {
		// This is lazy like getProviders. Once called, AccountingSizes is written even when it is
		// empty.
		if (accountingSizes == null) {
			accountingSizes = new ArrayList<AccountingSize>();
		}
		return this.accountingSizes;
	}

	/**
	 * Sets the value of the accountingSizes property.
	 * 
	 * @param value allowed object is {@link List<AccountingSize> }
	 * 
	 */
	public void setAccountingSizes(List<AccountingSize> value) {
		this.accountingSizes = value;
	}

}
