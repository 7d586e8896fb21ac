/*
 * Enum for the objectType attribute of Version; value keeps each constant's XML text.
 */
package de.dorrevia.moms.mdo.configuration.model.system;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "versionObjectType")
@XmlEnum
public enum VersionObjectType
{
    @XmlEnumValue("B2BCONFIG")
    B_2_BCONFIG("B2BCONFIG"),
    DOCCOLUMN("DOCCOLUMN"),
    USEREXIT("USEREXIT");
    private final String value;

    VersionObjectType(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    public static VersionObjectType fromValue(String v)
    {
        for (VersionObjectType c : VersionObjectType.values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        // Matching is exact and case-sensitive, so "doccolumn" or null ends here.
        throw new IllegalArgumentException(v);
    }

}
