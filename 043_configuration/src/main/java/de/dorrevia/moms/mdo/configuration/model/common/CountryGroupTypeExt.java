/*
 * Carries the three country groups of CountryGroupType plus ALL. The two enums are separate types,
 * so converting between them goes through their texts, e.g.
 * CountryGroupTypeExt.fromValue(x.value()).
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Country group of a fee; ALL stands for every country group.
 */
@XmlType(name = "CountryGroupTypeExt")
@XmlEnum
public enum CountryGroupTypeExt {

    @XmlEnumValue("NATIONAL")
    NATIONAL("NATIONAL"),
    @XmlEnumValue("EUROPE")
    EUROPE("EUROPE"),
    @XmlEnumValue("WORLD")
    WORLD("WORLD"),
    @XmlEnumValue("ALL")
    ALL("ALL");

    private final String value;

    CountryGroupTypeExt(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive lookup: fromValue("ALL") returns ALL, while fromValue("all") or
     * fromValue(null) throws IllegalArgumentException.
     */
    public static CountryGroupTypeExt fromValue(String v) {
        for (CountryGroupTypeExt c : CountryGroupTypeExt.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
