/*
 * Binds a named EnclosureSet element with its repeated Enclosure children, collected in document
 * order.
 */
package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of enclosures put into one envelope.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "EnclosureSet")
public class EnclosureSet {

    @XmlAttribute(name = "name")
    protected String name;

    @XmlElement(name = "Enclosure")
    protected List<Enclosure> enclosure;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    /**
     * Creates the list on the first call and returns that same live list afterwards, so it is
     * never null. An element without Enclosure children yields an empty list, and callers add
     * entries through it.
     */
    public List<Enclosure> getEnclosure() {
        if (enclosure == null) {
            enclosure = new ArrayList<Enclosure>();
        }
        return this.enclosure;
    }

}
