package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * propOrder names the fields: the TariffClassAllocations wrapper is written before the
 * EnvelopeNominee elements. Renaming either field requires updating it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "tariffClassAllocations",
        "envelopeNominee"
})
@XmlRootElement(name = "DocumentType")
public class DocumentType {

    // Wrapped and optional. A missing wrapper leaves null, while an empty but non-null list writes
    // an empty TariffClassAllocations element.
    @XmlElementWrapper(name = "TariffClassAllocations")
    @XmlElement(name = "TariffClassAllocation", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document")
    protected List<TariffClassAllocation> tariffClassAllocations;
    // Not wrapped: EnvelopeNominee elements repeat directly under DocumentType, and there is no
    // setter.
    @XmlElement(name = "EnvelopeNominee")
    protected List<EnvelopeNominee> envelopeNominee;
    // The adapter trims and collapses whitespace when reading, so "  Letter   A " becomes "Letter
    // A". setName stores its argument unchanged, so a name set here may differ from the same name
    // read back. The other string attributes keep whitespace exactly as written.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String name;
    @XmlAttribute(name = "defaultPaper", required = true)
    protected String defaultPaper;
    // Optional; null when absent, unlike the required defaultPaper.
    @XmlAttribute(name = "addressPagePaper")
    protected String addressPagePaper;
    // Primitive boolean, so a missing attribute reads as false. Nothing here checks that only one
    // DocumentType sets it.
    @XmlAttribute(name = "useAsDefault", required = true)
    protected boolean useAsDefault;
    @XmlAttribute(name = "description")
    protected String description;

    /**
     * Gets the value of the envelopeNominee property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the envelopeNominee property.
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     * getEnvelopeNominee().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link EnvelopeNominee }
     * 
     * 
     */
    public List<EnvelopeNominee> getEnvelopeNominee() {
        if (envelopeNominee == null) {
            envelopeNominee = new ArrayList<EnvelopeNominee>();
        }
        return this.envelopeNominee;
    }

    /**
     * Ruft den Wert der name-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Legt den Wert der name-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Ruft den Wert der defaultPaper-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDefaultPaper() {
        return defaultPaper;
    }

    /**
     * Legt den Wert der defaultPaper-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDefaultPaper(String value) {
        this.defaultPaper = value;
    }

    /**
     * Ruft den Wert der addressPagePaper-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAddressPagePaper() {
        return addressPagePaper;
    }

    /**
     * Legt den Wert der addressPagePaper-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setAddressPagePaper(String value) {
        this.addressPagePaper = value;
    }

    /**
     * Ruft den Wert der useAsDefault-Eigenschaft ab.
     * 
     */
    public boolean isUseAsDefault() {
        return useAsDefault;
    }

    /**
     * Legt den Wert der useAsDefault-Eigenschaft fest.
     * 
     */
    public void setUseAsDefault(boolean value) {
        this.useAsDefault = value;
    }

    /**
     * Ruft den Wert der description-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Legt den Wert der description-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the tariffClassAllocations property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     * getTariffClassAllocations().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link TariffClassAllocation }
     * 
     * 
     */
    public List<TariffClassAllocation> getTariffClassAllocations() {
        // Lazily created like the other lists. Calling it before marshalling turns an absent
        // wrapper into an empty one.
        if (tariffClassAllocations == null) {
            tariffClassAllocations = new ArrayList<TariffClassAllocation>();
        }
        return this.tariffClassAllocations;
    }

    /**
     * Sets the value of the tariffClassAllocations property.
     * 
     * @param tariffClassAllocations
     *     allowed object is
     *     {@link List<TariffClassAllocation> }
     *     
     */
    public void setTariffClassAllocations(List<TariffClassAllocation> tariffClassAllocations) {
        this.tariffClassAllocations = tariffClassAllocations;
    }

}
