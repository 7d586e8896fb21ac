package de.dorrevia.moms.mdo.configuration.model.system;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One versioned object, identified by type and name, with its real object, the date from which it
 * applies and a version number. All five attributes are required by the schema. Without validation
 * a missing one is null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Version")
public class Version
{
    /**
     * Bound through VersionObjectType. Text matching none of its constants maps to no constant.
     */
    @XmlAttribute(name = "objectType", required = true)
    protected VersionObjectType objectType;
    /**
     * CollapsedStringAdapter trims the ends and turns inner whitespace runs into one space, so " A
     * B " reads as "A B".
     */
    @XmlAttribute(name = "objectName", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String objectName;
    /**
     * Unlike objectName, this is taken verbatim, with no whitespace handling.
     */
    @XmlAttribute(name = "realObject", required = true)
    protected String realObject;
    /**
     * Typed as xs:date, so the value stands for a calendar date without a time of day.
     */
    @XmlAttribute(name = "validFrom", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar validFrom;
    /**
     * Kept as text. No numeric parsing or ordering is applied here.
     */
    @XmlAttribute(name = "versionNumber", required = true)
    protected String versionNumber;

    /**
     * Gets the value of the objectType property.
     *
     * @return possible object is {@link VersionObjectType }
     */
    public VersionObjectType getObjectType()
    {
        return objectType;
    }

    /**
     * Sets the value of the objectType property.
     *
     * @param value allowed object is {@link VersionObjectType }
     */
    public void setObjectType(VersionObjectType value)
    {
        this.objectType = value;
    }

    /**
     * Gets the value of the objectName property.
     *
     * @return possible object is {@link String }
     */
    public String getObjectName()
    {
        return objectName;
    }

    /**
     * Sets the value of the objectName property.
     *
     * @param value allowed object is {@link String }
     */
    public void setObjectName(String value)
    {
        this.objectName = value;
    }

    /**
     * Gets the value of the realObject property.
     *
     * @return possible object is {@link String }
     */
    public String getRealObject()
    {
        return realObject;
    }

    /**
     * Sets the value of the realObject property.
     *
     * @param value allowed object is {@link String }
     */
    public void setRealObject(String value)
    {
        this.realObject = value;
    }

    /**
     * Gets the value of the validFrom property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getValidFrom()
    {
        return validFrom;
    }

    /**
     * Sets the value of the validFrom property.
     *
     * @param value allowed object is {@link XMLGregorianCalendar }
     */
    public void setValidFrom(XMLGregorianCalendar value)
    {
        this.validFrom = value;
    }

    /**
     * Gets the value of the versionNumber property.
     *
     * @return possible object is {@link String }
     */
    public String getVersionNumber()
    {
        return versionNumber;
    }

    /**
     * Sets the value of the versionNumber property.
     *
     * @param value allowed object is {@link String }
     */
    public void setVersionNumber(String value)
    {
        this.versionNumber = value;
    }

}
