package de.dorrevia.moms.mdo.configuration.model.job;

import de.dorrevia.moms.mdo.configuration.model.common.TransportServiceType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Field access means JAXB reads and writes the fields directly, so the defaults in the getters
 * below never reach the XML, and an absent attribute stays null in the field. The empty type name
 * makes this an anonymous type. propOrder fixes the order of the three child elements when
 * marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "select", "sortParameters", "premiumadressDefinitions" })
@XmlRootElement(name = "Application")
public class Application {

    @XmlElement(name = "Select")
    protected Select select;

    // A null list writes no SortParameters wrapper at all, while an empty list writes an empty
    // one. Calling the getter once turns null into an empty list, which changes the marshalled
    // output.
    @XmlElementWrapper(name = "SortParameters")
    @XmlElement(name = "SortParameter", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/job")
    protected List<SortParameter> sortParameters;
    
    @XmlElementWrapper(name = "PremiumadressDefinitions")
    @XmlElement(name = "PremiumadressDefinition", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/job")
    protected List<PremiumadressDefinition> premiumadressDefinitions;

    // required is recorded for the schema. Without a schema set on the unmarshaller, a missing id
    // simply leaves the field null.
    @XmlAttribute(name = "id", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger id;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "provider", required = true)
    protected String provider;
    @XmlAttribute(name = "jobDefinition", required = true)
    protected String jobDefinition;

    // Marshalled as xs:date, so only the date part of the calendar is expected.
    @XmlAttribute(name = "sendingDay")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar sendingDay;

    @XmlAttribute(name = "productionMethod")
    protected BigInteger productionMethod;

    @XmlAttribute(name = "variantParameter")
    protected String variantParameter;

    @XmlAttribute(name = "fallbackToDialogpost")
    protected Boolean fallbackToDialogpost;

    @XmlAttribute(name = "transportService")
    protected TransportServiceType transportService;

    @XmlAttribute(name = "produceKiloTariff")
    protected Boolean produceKiloTariff;

    @XmlAttribute(name = "description")
    protected String description;

    /**
     * Ruft den Wert der select-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Select }
     *     
     */
    public Select getSelect() {
        return select;
    }

    /**
     * Legt den Wert der select-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Select }
     *     
     */
    public void setSelect(Select value) {
        this.select = value;
    }

    /**
     * Ruft den Wert der id-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getId() {
        return id;
    }

    /**
     * Legt den Wert der id-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setId(BigInteger value) {
        this.id = value;
    }

    /**
     * Ruft den Wert der name-Eigenschaft ab.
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
     * Legt den Wert der name-Eigenschaft fest.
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
     * Ruft den Wert der provider-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Legt den Wert der provider-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProvider(String value) {
        this.provider = value;
    }

    /**
     * Ruft den Wert der jobDefinition-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJobDefinition() {
        return jobDefinition;
    }

    /**
     * Legt den Wert der jobDefinition-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJobDefinition(String value) {
        this.jobDefinition = value;
    }

    /**
     * Ruft den Wert der sendingDay-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getSendingDay() {
        return sendingDay;
    }

    /**
     * Legt den Wert der sendingDay-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setSendingDay(XMLGregorianCalendar value) {
        this.sendingDay = value;
    }

    /**
     * Ruft den Wert der productionMethod-Eigenschaft ab. Standardwert ist 0.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getProductionMethod() {
        // A missing attribute reads as zero, and a new BigInteger is built on each call.
        if (productionMethod == null) {
            return new BigInteger("0");
        } else {
            return productionMethod;
        }
    }

    /**
     * Legt den Wert der productionMethod-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setProductionMethod(BigInteger value) {
        this.productionMethod = value;
    }

    /**
     * Ruft den Wert der variantParameter-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVariantParameter() {
        return variantParameter;
    }

    /**
     * Legt den Wert der variantParameter-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVariantParameter(String value) {
        this.variantParameter = value;
    }

    /**
     * Ruft den Wert der fallbackToDialogpost-Eigenschaft ab. Standardwert ist false.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
   public boolean isFallbackToDialogpost() {
        // An absent attribute reads as false, so within this class only the field tells absent
        // apart from an explicit false.
        if (fallbackToDialogpost == null) {
            return false;
        } else {
            return fallbackToDialogpost;
        }
    }

    /**
     * Legt den Wert der fallbackToDialogpost-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setFallbackToDialogpost(Boolean value) {
        this.fallbackToDialogpost = value;
    }

    /**
     * Ruft den Wert der transportService-Eigenschaft ab. Standardwert ist PRIORITY.
     * 
     * @return
     *     possible object is
     *     {@link TransportServiceType }
     *     
     */
    public TransportServiceType getTransportService() {
        // An absent transportService reads as PRIORITY, so this getter cannot tell it apart from
        // an explicit PRIORITY.
        if (transportService == null) {
            return TransportServiceType.PRIORITY;
        } else {
            return transportService;
        }
    }

    /**
     * Legt den Wert der transportService-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link TransportServiceType }
     *     
     */
    public void setTransportService(TransportServiceType value) {
        this.transportService = value;
    }

    /**
     * Ruft den Wert der produceKiloTariff-Eigenschaft ab. Standardwert ist false.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isProduceKiloTariff() {
        // An absent attribute reads as false, as with fallbackToDialogpost.
        if (produceKiloTariff == null) {
            return false;
        } else {
            return produceKiloTariff;
        }
    }

    /**
     * Legt den Wert der produceKiloTariff-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setProduceKiloTariff(Boolean value) {
        this.produceKiloTariff = value;
    }

    /**
     * Ruft den Wert der description-Eigenschaft ab.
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
     * Legt den Wert der description-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the sortParameters property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * </p>
     * <pre>
     *    getSortParameters().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SortParameter }
     * 
     * 
     */
    public List<SortParameter> getSortParameters() {
        // Created on first access so callers can add without a null check. The returned list is
        // the stored one, not a copy.
        if (this.sortParameters == null) {
            this.sortParameters = new ArrayList<SortParameter>();
        }
        return this.sortParameters;
    }

    /**
     * Sets the property sortParameters
     */
    public void setSortParameters(List<SortParameter> value) {
    	// Stores the given list itself. Passing null makes the next getter call create a new empty
    	// list.
    	this.sortParameters = value;
    }

    
    /**
     * Gets the value of the premiumadressDefinitions property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * </p>
     * <pre>
     *    getPremiumadressDefinitions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PremiumadressDefinition }
     * 
     * 
     */
    public List<PremiumadressDefinition> getPremiumadressDefinitions() {
        // Same lazy creation and live-list rule as getSortParameters.
        if (this.premiumadressDefinitions == null) {
            this.premiumadressDefinitions = new ArrayList<PremiumadressDefinition>();
        }
        return this.premiumadressDefinitions;
    }

    /**
     * Sets the property premiumadressDefinitions
     */
    public void setPremiumadressDefinitions(List<PremiumadressDefinition> value) {
    	// Stores the reference as given. Null is allowed and brings back lazy creation.
    	this.premiumadressDefinitions = value;
    }
}
