/*
 * Binds a TemporaryEnclosure element that links an aliasName to a physicalEnclosure name for the
 * period from validFrom to validTo.
 */
package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An enclosure used for a limited time under an alias name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "TemporaryEnclosure")
public class TemporaryEnclosure {

    @XmlAttribute(name = "aliasName")
    protected String aliasName;

    @XmlAttribute(name = "physicalEnclosure")
    protected String physicalEnclosure;

    /**
     * Parsed into an XMLGregorianCalendar. An absent attribute leaves null, which this class does
     * not replace with an open bound or any default.
     */
    @XmlAttribute(name = "validFrom")
    protected XMLGregorianCalendar validFrom;

    /**
     * Nothing checks that validTo follows validFrom, and the class does not say whether the end is
     * inclusive. The getter returns the mutable calendar itself, so changing it alters this
     * configuration.
     */
    @XmlAttribute(name = "validTo")
    protected XMLGregorianCalendar validTo;

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String value) {
        this.aliasName = value;
    }

    public String getPhysicalEnclosure() {
        return physicalEnclosure;
    }

    public void setPhysicalEnclosure(String value) {
        this.physicalEnclosure = value;
    }

    public XMLGregorianCalendar getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(XMLGregorianCalendar value) {
        this.validFrom = value;
    }

    public XMLGregorianCalendar getValidTo() {
        return validTo;
    }

    public void setValidTo(XMLGregorianCalendar value) {
        this.validTo = value;
    }

}
