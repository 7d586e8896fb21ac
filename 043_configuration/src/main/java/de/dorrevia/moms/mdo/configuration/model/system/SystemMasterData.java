package de.dorrevia.moms.mdo.configuration.model.system;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * The empty propOrder makes the children an unordered group. EnclosureColumnDefinitions,
 * PaperTypeMappings and Versions may appear in any order, each at most once.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
})
@XmlRootElement(name = "SystemMasterData")
public class SystemMasterData
{
    // Null when the element is absent. Unlike getVersions, the getter does not create one.
    @XmlElement(name = "EnclosureColumnDefinitions")
    protected EnclosureColumnDefinitions enclosureColumnDefinitions;
    @XmlElement(name = "PaperTypeMappings")
    protected PaperTypeMappings paperTypeMappings;
    // Version entries sit inside a Versions wrapper element. The explicit namespace equals the
    // package namespace, so they are qualified like every other element.
    @XmlElementWrapper(name = "Versions")
    @XmlElement(name = "Version", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/system")
    protected List<Version> versions;

    /**
     * Gets the value of the enclosureColumnDefinitions property.
     *
     * @return possible object is {@link EnclosureColumnDefinitions }
     */
    public EnclosureColumnDefinitions getEnclosureColumnDefinitions()
    {
        return enclosureColumnDefinitions;
    }

    /**
     * Sets the value of the enclosureColumnDefinitions property.
     *
     * @param value allowed object is {@link EnclosureColumnDefinitions }
     */
    public void setEnclosureColumnDefinitions(EnclosureColumnDefinitions value)
    {
        this.enclosureColumnDefinitions = value;
    }

    /**
     * Gets the value of the paperTypeMappings property.
     *
     * @return possible object is {@link PaperTypeMappings }
     */
    public PaperTypeMappings getPaperTypeMappings()
    {
        return paperTypeMappings;
    }

    /**
     * Sets the value of the paperTypeMappings property.
     *
     * @param value allowed object is {@link PaperTypeMappings }
     */
    public void setPaperTypeMappings(PaperTypeMappings value)
    {
        this.paperTypeMappings = value;
    }

    // Created on demand, so this getter never returns null, while the other two children can.
    public List<Version> getVersions()
    {
        if (versions == null)
        {
            versions = new ArrayList<>();
        }
        return versions;
    }

    // Stores the given list reference as is. Null brings back a fresh empty list on the next
    // getVersions call.
    public void setVersions(List<Version> versions)
    {
        this.versions = versions;
    }
}
