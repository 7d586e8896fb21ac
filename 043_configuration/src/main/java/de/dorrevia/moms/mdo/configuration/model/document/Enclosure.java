package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element Enclosure. enclosureColumn and enclosureType are plain text and are not resolved
 * against any list here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Enclosure")
public class Enclosure {

    @XmlAttribute(name = "enclosureColumn", required = true)
    protected String enclosureColumn;
    @XmlAttribute(name = "enclosureType", required = true)
    protected String enclosureType;
    /**
     * Required in the schema, but without validation a missing attribute leaves null. Any text
     * other than a constant name maps to no EnclosureProcessing value.
     */
    @XmlAttribute(name = "defaultProcessing", required = true)
    protected EnclosureProcessing defaultProcessing;

    /**
     * Ruft den Wert der enclosureColumn-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getEnclosureColumn() {
        return enclosureColumn;
    }

    /**
     * Legt den Wert der enclosureColumn-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setEnclosureColumn(String value) {
        this.enclosureColumn = value;
    }

    /**
     * Ruft den Wert der enclosureType-Eigenschaft ab.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getEnclosureType() {
        return enclosureType;
    }

    /**
     * Legt den Wert der enclosureType-Eigenschaft fest.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setEnclosureType(String value) {
        this.enclosureType = value;
    }

    /**
     * Ruft den Wert der defaultProcessing-Eigenschaft ab.
     * 
     * @return possible object is {@link EnclosureProcessing }
     * 
     */
    public EnclosureProcessing getDefaultProcessing() {
        // May return null when the document omitted the attribute, so callers cannot rely on
        // having a value.
        return defaultProcessing;
    }

    /**
     * Legt den Wert der defaultProcessing-Eigenschaft fest.
     * 
     * @param value allowed object is {@link EnclosureProcessing }
     * 
     */
    public void setDefaultProcessing(EnclosureProcessing value) {
        this.defaultProcessing = value;
    }

}
