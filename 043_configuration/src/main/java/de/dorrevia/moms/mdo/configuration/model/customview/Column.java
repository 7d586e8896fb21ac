/*
 * Binds one Column element of a custom view, with its field name, data type and filterable flag.
 */
package de.dorrevia.moms.mdo.configuration.model.customview;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A column of a custom view.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Column")
public class Column {

    @XmlAttribute(name = "name")
    protected FieldName name;

    /**
     * Parsed from the texts Character, Integer, Long or Timestamp as declared in DataType; null
     * when the attribute is absent.
     */
    @XmlAttribute(name = "type")
    protected DataType type;

    /**
     * A primitive, so an absent attribute leaves it false rather than null.
     */
    @XmlAttribute(name = "filterable")
    protected boolean filterable;

    public FieldName getName() {
        return name;
    }

    public void setName(FieldName value) {
        this.name = value;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType value) {
        this.type = value;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public void setFilterable(boolean value) {
        this.filterable = value;
    }

}
