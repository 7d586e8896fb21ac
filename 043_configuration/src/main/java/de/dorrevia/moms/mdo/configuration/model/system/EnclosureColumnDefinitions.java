package de.dorrevia.moms.mdo.configuration.model.system;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the per-column definitions with the column that holds the enclosure set. propOrder lists
 * only the element, because attributes take no part in element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "enclosureColumnDefinition"
})
@XmlRootElement(name = "EnclosureColumnDefinitions")
public class EnclosureColumnDefinitions
{
    // Marked required, yet a document without entries leaves this field null. The getter replaces
    // that with an empty list.
    @XmlElement(name = "EnclosureColumnDefinition", required = true)
    protected List<EnclosureColumnDefinition> enclosureColumnDefinition;
    @XmlAttribute(name = "enclosureSetColumn", required = true)
    protected String enclosureSetColumn;
    // Primitive, so an absent attribute reads as false and cannot be told apart from an explicit
    // false.
    @XmlAttribute(name = "checkAllEnclosureFields", required = true)
    protected boolean checkAllEnclosureFields;

    /**
     * Gets the value of the enclosureColumnDefinition property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the enclosureColumnDefinition property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEnclosureColumnDefinition().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnclosureColumnDefinition }
     */
    public List<EnclosureColumnDefinition> getEnclosureColumnDefinition()
    {
        // Created on first access so callers never get null. The returned list is the live backing
        // list, and adding to it changes what is marshalled, which is why there is no setter.
        if (enclosureColumnDefinition == null)
        {
            enclosureColumnDefinition = new ArrayList<>();
        }
        return this.enclosureColumnDefinition;
    }

    /**
     * Gets the value of the enclosureSetColumn property.
     *
     * @return possible object is {@link String }
     */
    public String getEnclosureSetColumn()
    {
        return enclosureSetColumn;
    }

    /**
     * Sets the value of the enclosureSetColumn property.
     *
     * @param value allowed object is {@link String }
     */
    public void setEnclosureSetColumn(String value)
    {
        this.enclosureSetColumn = value;
    }

    /**
     * Gets the value of the checkAllEnclosureFields property.
     */
    public boolean isCheckAllEnclosureFields()
    {
        return checkAllEnclosureFields;
    }

    /**
     * Sets the value of the checkAllEnclosureFields property.
     */
    public void setCheckAllEnclosureFields(boolean value)
    {
        this.checkAllEnclosureFields = value;
    }

}
