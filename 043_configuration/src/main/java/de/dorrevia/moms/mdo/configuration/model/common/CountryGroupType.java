/*
 * Maps the attribute texts NATIONAL, EUROPE and WORLD to constants of the same name.
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Group of destination countries a tariff or transport applies to.
 */
@XmlType(name = "CountryGroupType")
@XmlEnum
public enum CountryGroupType {

    @XmlEnumValue("NATIONAL")
    NATIONAL("NATIONAL"),
    @XmlEnumValue("EUROPE")
    EUROPE("EUROPE"),
    @XmlEnumValue("WORLD")
    WORLD("WORLD");

    private final String value;

    CountryGroupType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the attribute text exactly and case-sensitively. ALL, which CountryGroupTypeExt
     * accepts, is not a constant here, so fromValue("ALL") throws IllegalArgumentException, as do
     * null and any other unknown text.
     */
    public static CountryGroupType fromValue(String v) {
        for (CountryGroupType c : CountryGroupType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
