package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty propOrder leaves the child elements unordered, as an xs:all group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {

})
@XmlRootElement(name = "DocumentMasterData")
public class DocumentMasterData {

    // required marks the schema only. Without validation, a document lacking DocumentTypes leaves
    // this null.
    @XmlElement(name = "DocumentTypes", required = true)
    protected DocumentTypes documentTypes;
    // Wrapped list: each PaperType must sit inside a PaperTypes element in the namespace given
    // here. A null list writes no wrapper, while an empty list, such as one created by calling the
    // getter, writes an empty PaperTypes element.
    @XmlElementWrapper(name = "PaperTypes", required = true)
    @XmlElement(name = "PaperType", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document")
    protected List<PaperType> paperTypes;
    // Same wrapper rule as PaperTypes; EnvelopeType entries are read only when they sit inside
    // EnvelopeTypes.
    @XmlElementWrapper(name = "EnvelopeTypes", required = true)
    @XmlElement(name = "EnvelopeType", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document")
    protected List<EnvelopeType> envelopeTypes;
    // Optional wrapper. A missing EnclosureTypes, TemporaryEnclosures or EnclosureSets element
    // leaves its field null until the getter is called.
    @XmlElementWrapper(name = "EnclosureTypes")
    @XmlElement(name = "EnclosureType", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document")
    protected List<EnclosureType> enclosureTypes;
    @XmlElementWrapper(name = "TemporaryEnclosures")
    @XmlElement(name = "TemporaryEnclosure", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document")
    protected List<TemporaryEnclosure> temporaryEnclosures;
    @XmlElementWrapper(name = "EnclosureSets")
    @XmlElement(name = "EnclosureSet", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document")
    protected List<EnclosureSet> enclosureSets;
    // Optional; null when absent. Unlike the lists, it gets no lazy default.
    @XmlElement(name = "TransportContainers")
    protected TransportContainers transportContainers;

    /**
     * Ruft den Wert der documentTypes-Eigenschaft ab.
     * 
     * @return possible object is {@link DocumentTypes }
     * 
     */
    public DocumentTypes getDocumentTypes() {
        return documentTypes;
    }

    /**
     * Legt den Wert der documentTypes-Eigenschaft fest.
     * 
     * @param value allowed object is {@link DocumentTypes }
     * 
     */
    public void setDocumentTypes(DocumentTypes value) {
        this.documentTypes = value;
    }

    /**
     * Ruft den Wert der transportContainers-Eigenschaft ab.
     * 
     * @return possible object is {@link TransportContainers }
     * 
     */
    public TransportContainers getTransportContainers() {
        return transportContainers;
    }

    /**
     * Legt den Wert der transportContainers-Eigenschaft fest.
     * 
     * @param value allowed object is {@link TransportContainers }
     * 
     */
    public void setTransportContainers(TransportContainers value) {
        this.transportContainers = value;
    }

    /**
     * Gets the value of the paperTypes property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     * getPaperTypes().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link PaperType }
     * 
     * 
     */
    public List<PaperType> getPaperTypes() {
        // Never returns null, because it creates an empty list on first call. That list is then
        // marshalled as an empty wrapper element, so merely reading can change the written
        // document.
        if (paperTypes == null) {
            paperTypes = new ArrayList<PaperType>();
        }
        return this.paperTypes;
    }

    /**
     * Sets the value of the paperTypes property.
     * 
     * @param paperTypes
     *     allowed object is
     *     {@link List<PaperType> }
     *     
     */
    public void setPaperTypes(List<PaperType> paperTypes) {
        // Replaces the list by reference. Passing null removes the wrapper from output, and the
        // next get creates a fresh empty list.
        this.paperTypes = paperTypes;
    }

    /**
     * Gets the value of the envelopeTypes property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     * getEnvelopeTypes().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link EnvelopeType }
     * 
     * 
     */
    public List<EnvelopeType> getEnvelopeTypes() {
        if (envelopeTypes == null) {
            envelopeTypes = new ArrayList<EnvelopeType>();
        }
        return this.envelopeTypes;
    }

    /**
     * Sets the value of the envelopeTypes property.
     * 
     * @param envelopeTypes
     *     allowed object is
     *     {@link List<EnvelopeType> }
     *     
     */
    public void setEnvelopeTypes(List<EnvelopeType> envelopeTypes) {
        // Same reference replacement as setPaperTypes; later changes to the passed list show up
        // here.
        this.envelopeTypes = envelopeTypes;
    }

    /**
     * Gets the value of the enclosureTypes property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     * getEnclosureTypes().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link EnclosureType }
     * 
     * 
     */
    public List<EnclosureType> getEnclosureTypes() {
        if (enclosureTypes == null) {
            enclosureTypes = new ArrayList<EnclosureType>();
        }
        return this.enclosureTypes;
    }

    /**
     * Sets the value of the enclosureTypes property.
     * 
     * @param enclosureTypes
     *     allowed object is
     *     {@link List<EnclosureType> }
     *     
     */
    public void setEnclosureTypes(List<EnclosureType> enclosureTypes) {
        this.enclosureTypes = enclosureTypes;
    }

    /**
     * Gets the value of the temporaryEnclosures property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     * getTemporaryEnclosures().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link TemporaryEnclosure }
     * 
     * 
     */
    public List<TemporaryEnclosure> getTemporaryEnclosures() {
        if (temporaryEnclosures == null) {
            temporaryEnclosures = new ArrayList<TemporaryEnclosure>();
        }
        return this.temporaryEnclosures;
    }

    /**
     * Sets the value of the temporaryEnclosures property.
     * 
     * @param temporaryEnclosures
     *     allowed object is
     *     {@link List<TemporaryEnclosure> }
     *     
     */
    public void setTemporaryEnclosures(List<TemporaryEnclosure> temporaryEnclosures) {
        this.temporaryEnclosures = temporaryEnclosures;
    }

    /**
     * Gets the value of the enclosureSets property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     * getEnclosureSets().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link EnclosureSet }
     * 
     * 
     */
    public List<EnclosureSet> getEnclosureSets() {
        if (enclosureSets == null) {
            enclosureSets = new ArrayList<EnclosureSet>();
        }
        return this.enclosureSets;
    }

    /**
     * Sets the value of the enclosureSets property.
     * 
     * @param enclosureSets
     *     allowed object is
     *     {@link List<EnclosureSet> }
     *     
     */
    public void setEnclosureSets(List<EnclosureSet> enclosureSets) {
        this.enclosureSets = enclosureSets;
    }

}
