package de.dorrevia.moms.mdo.configuration.model.system;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One enclosure column with the values it takes when used, not used or optional. Fields bind
 * directly as XML attributes. Renaming a field leaves the XML unchanged, but changing an
 * annotation name does not.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "EnclosureColumnDefinition")
public class EnclosureColumnDefinition
{
    @XmlAttribute(name = "enclosureColumn", required = true)
    protected String enclosureColumn;
    @XmlAttribute(name = "value4Used", required = true)
    protected String value4Used;
    @XmlAttribute(name = "value4NotUsed", required = true)
    protected String value4NotUsed;
    /**
     * Optional in the schema. It stays null when the attribute is absent.
     */
    @XmlAttribute(name = "value4Optional")
    protected java.lang.String value4Optional;
    /**
     * Boxed so an absent attribute differs from an explicit false. Readers go through
     * isAllowNull4ValueNotUsed, which folds both to false.
     */
    @XmlAttribute(name = "allowNull4ValueNotUsed")
    protected Boolean allowNull4ValueNotUsed;

    /**
     * Gets the value of the enclosureColumn property.
     *
     * @return possible object is {@link String }
     */
    public String getEnclosureColumn()
    {
        return enclosureColumn;
    }

    /**
     * Sets the value of the enclosureColumn property.
     *
     * @param value allowed object is {@link String }
     */
    public void setEnclosureColumn(String value)
    {
        this.enclosureColumn = value;
    }

    /**
     * Gets the value of the value4Used property.
     *
     * @return possible object is {@link String }
     */
    public String getValue4Used()
    {
        return value4Used;
    }

    /**
     * Sets the value of the value4Used property.
     *
     * @param value allowed object is {@link String }
     */
    public void setValue4Used(String value)
    {
        this.value4Used = value;
    }

    /**
     * Gets the value of the value4NotUsed property.
     *
     * @return possible object is {@link String }
     */
    public String getValue4NotUsed()
    {
        return value4NotUsed;
    }

    /**
     * Sets the value of the value4NotUsed property.
     *
     * @param value allowed object is {@link String }
     */
    public void setValue4NotUsed(String value)
    {
        this.value4NotUsed = value;
    }

    /**
     * Gets the value of the value4Optional property.
     *
     * @return possible object is
     * {@link java.lang.String }
     */
    public java.lang.String getValue4Optional()
    {
        return value4Optional;
    }

    /**
     * Sets the value of the value4Optional property.
     *
     * @param value allowed object is
     *              {@link java.lang.String }
     */
    public void setValue4Optional(String value)
    {
        this.value4Optional = value;
    }


    public boolean isAllowNull4ValueNotUsed()
    {
        // An absent attribute is treated as false. Returning the field directly would throw on
        // unboxing null.
        if (allowNull4ValueNotUsed == null)
        {
            return false;
        }
        return allowNull4ValueNotUsed;
    }


    /**
     * Passing null drops the attribute on marshal, and the getter then reads false.
     */
    public void setAllowNull4ValueNotUsed(Boolean value)
    {
        this.allowNull4ValueNotUsed = value;
    }

}
