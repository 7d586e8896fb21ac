package de.dorrevia.moms.mdo.configuration.model.pricelists;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Preisliste
 * 
 *
 *         <p>
 *         Java-Klasse für PriceListConfiguration complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "tariffClass"
})
@XmlRootElement(name = "PriceListConfiguration")
public class PriceListConfiguration {

    // Required means at least one TariffClass in the schema, but an unvalidated document can leave
    // the list empty.
    @XmlElement(name = "TariffClass", required = true)
    protected List<TariffClass> tariffClass;
    @XmlAttribute(name = "provider", required = true)
    protected String provider;
    // The version is plain text with no format check, and it is null if missing and unvalidated.
    @XmlAttribute(name = "version", required = true)
    protected String version;
    // changedConditions is returned as a Boolean and never defaulted. It is null when absent, so
    // unboxing it directly throws NullPointerException.
    @XmlAttribute(name = "changedConditions")
    protected Boolean changedConditions;

    /**
     * Gets the value of the tariffClass property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tariffClass property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTariffClass().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TariffClass }
     * 
     * 
     */
    public List<TariffClass> getTariffClass() {
        // The list is created on first access, so this getter never returns null and changes go
        // into the object.
        if (tariffClass == null) {
            tariffClass = new ArrayList<TariffClass>();
        }
        return this.tariffClass;
    }

    /**
     * Ruft den Wert der provider-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Legt den Wert der provider-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProvider(String value) {
        this.provider = value;
    }

    /**
     * Ruft den Wert der version-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getVersion() {
        return version;
    }

    /**
     * Legt den Wert der version-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Ruft den Wert der changedConditions-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link Boolean }
     * 
     */
    public Boolean isChangedConditions() {
        return changedConditions;
    }

    /**
     * Legt den Wert der changedConditions-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setChangedConditions(Boolean value) {
        this.changedConditions = value;
    }

}
