package de.dorrevia.moms.mdo.configuration.model.system;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Pairs a physical paper with a logical paper for one document type. CommonPaperTypeMapping
 * carries the same pair without one. All three attributes are required by the schema, but without
 * validation a missing one unmarshals as null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "PaperTypeMapping")
public class PaperTypeMapping
{
    /**
     * A plain string. Nothing here checks it against any list of document types.
     */
    @XmlAttribute(name = "documentType", required = true)
    protected String documentType;
    @XmlAttribute(name = "physicalPaper", required = true)
    protected String physicalPaper;
    @XmlAttribute(name = "logicalPaper", required = true)
    protected String logicalPaper;

    /**
     * Gets the value of the documentType property.
     *
     * @return possible object is {@link String }
     */
    public String getDocumentType()
    {
        return documentType;
    }

    /**
     * Sets the value of the documentType property.
     *
     * @param value allowed object is {@link String }
     */
    public void setDocumentType(String value)
    {
        this.documentType = value;
    }

    /**
     * Gets the value of the physicalPaper property.
     *
     * @return possible object is {@link String }
     */
    public String getPhysicalPaper()
    {
        return physicalPaper;
    }

    /**
     * Sets the value of the physicalPaper property.
     *
     * @param value allowed object is {@link String }
     */
    public void setPhysicalPaper(String value)
    {
        this.physicalPaper = value;
    }

    /**
     * Gets the value of the logicalPaper property.
     *
     * @return possible object is {@link String }
     */
    public String getLogicalPaper()
    {
        return logicalPaper;
    }

    /**
     * Sets the value of the logicalPaper property.
     *
     * @param value allowed object is {@link String }
     */
    public void setLogicalPaper(String value)
    {
        this.logicalPaper = value;
    }

}
