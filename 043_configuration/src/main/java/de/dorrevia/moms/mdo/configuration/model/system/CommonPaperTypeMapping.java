package de.dorrevia.moms.mdo.configuration.model.system;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Pairs a physical paper with a logical paper without a document type, unlike PaperTypeMapping.
 * Both attributes are required by the schema. Without schema validation a missing one still
 * unmarshals, and the getter then returns null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "CommonPaperTypeMapping")
public class CommonPaperTypeMapping
{
    @XmlAttribute(name = "physicalPaper", required = true)
    protected String physicalPaper;
    @XmlAttribute(name = "logicalPaper", required = true)
    protected String logicalPaper;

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
