package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "documentType"
})
@XmlRootElement(name = "DocumentTypes")
public class DocumentTypes {

    // required marks the schema only. An empty or missing list is not rejected when binding, and
    // the getter then returns an empty list.
    @XmlElement(name = "DocumentType", required = true)
    protected List<DocumentType> documentType;
    @XmlAttribute(name = "forceUsageOfDefault")
    protected Boolean forceUsageOfDefault;

    /**
     * Gets the value of the documentType property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentType property.
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     * getDocumentType().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link DocumentType }
     * 
     * 
     */
    public List<DocumentType> getDocumentType() {
        if (documentType == null) {
            documentType = new ArrayList<DocumentType>();
        }
        return this.documentType;
    }

    /**
     * Ruft den Wert der forceUsageOfDefault-Eigenschaft ab.
     * 
     * @return the value, {@code true} if not set
     * 
     */
    public boolean isForceUsageOfDefault() {
        // An absent attribute means true. Because JAXB writes the field, null is written as no
        // attribute and read back as true again; only an explicit false turns it off.
        if (forceUsageOfDefault == null) {
            return true;
        } else {
            return forceUsageOfDefault;
        }
    }

    /**
     * Legt den Wert der forceUsageOfDefault-Eigenschaft fest.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setForceUsageOfDefault(Boolean value) {
        // Passing null restores the default of true.
        this.forceUsageOfDefault = value;
    }

}
