/*
 * Holds one partner element as JAXB binds it: field access maps each XML attribute and each
 * repeated ProviderInformation child straight onto the protected fields, and the accessors only
 * read or write those fields. Four boolean flags mark the partner's roles, and the contact person
 * details are plain strings. The provider information list has no setter and is created on first
 * access.
 */
package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * A partner of the jobs, with its roles, contact person and provider information.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Partner")
public class Partner {

    /**
     * Taken from the id attribute; like every String attribute here it stays null when the
     * attribute is missing from the XML.
     */
    @XmlAttribute(name = "id")
    protected String id;

    @XmlAttribute(name = "name")
    protected String name;

    /**
     * A primitive, so an absent isAddresser attribute reads as false; the same holds for the three
     * role flags that follow.
     */
    @XmlAttribute(name = "isAddresser")
    protected boolean isAddresser;

    @XmlAttribute(name = "isSender")
    protected boolean isSender;

    @XmlAttribute(name = "isOptimizer")
    protected boolean isOptimizer;

    @XmlAttribute(name = "isDebtor")
    protected boolean isDebtor;

    /**
     * Contact details are kept as free text; nothing in this class checks the format of the phone,
     * fax or e-mail values.
     */
    @XmlAttribute(name = "contactPersonName")
    protected String contactPersonName;

    @XmlAttribute(name = "contactPersonFirstName")
    protected String contactPersonFirstName;

    @XmlAttribute(name = "contactPersonPhone")
    protected String contactPersonPhone;

    @XmlAttribute(name = "contactPersonFax")
    protected String contactPersonFax;

    @XmlAttribute(name = "contactPersonEmail")
    protected String contactPersonEmail;

    /**
     * Collects every ProviderInformation child element in document order.
     */
    @XmlElement(name = "ProviderInformation")
    protected List<ProviderInformation> providerInformation;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public boolean isIsAddresser() {
        return isAddresser;
    }

    public void setIsAddresser(boolean value) {
        this.isAddresser = value;
    }

    public boolean isIsSender() {
        return isSender;
    }

    public void setIsSender(boolean value) {
        this.isSender = value;
    }

    public boolean isIsOptimizer() {
        return isOptimizer;
    }

    public void setIsOptimizer(boolean value) {
        this.isOptimizer = value;
    }

    public boolean isIsDebtor() {
        return isDebtor;
    }

    public void setIsDebtor(boolean value) {
        this.isDebtor = value;
    }

    public String getContactPersonName() {
        return contactPersonName;
    }

    public void setContactPersonName(String value) {
        this.contactPersonName = value;
    }

    public String getContactPersonFirstName() {
        return contactPersonFirstName;
    }

    public void setContactPersonFirstName(String value) {
        this.contactPersonFirstName = value;
    }

    public String getContactPersonPhone() {
        return contactPersonPhone;
    }

    public void setContactPersonPhone(String value) {
        this.contactPersonPhone = value;
    }

    public String getContactPersonFax() {
        return contactPersonFax;
    }

    public void setContactPersonFax(String value) {
        this.contactPersonFax = value;
    }

    public String getContactPersonEmail() {
        return contactPersonEmail;
    }

    public void setContactPersonEmail(String value) {
        this.contactPersonEmail = value;
    }

    /**
     * Returns the live list rather than a copy, so callers add or remove provider information
     * through it; that is why there is no setter.
     */
    public List<ProviderInformation> getProviderInformation() {
        // Created lazily, so this getter never returns null, even for a partner with no
        // ProviderInformation children.
        if (providerInformation == null) {
            providerInformation = new ArrayList<ProviderInformation>();
        }
        return this.providerInformation;
    }

}
