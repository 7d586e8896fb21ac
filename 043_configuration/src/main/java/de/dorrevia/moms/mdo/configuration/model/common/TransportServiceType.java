/*
 * Maps the attribute texts PRIORITY and ECONOMY to constants of the same name.
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Transport service of a mailing.
 */
@XmlType(name = "TransportServiceType")
@XmlEnum
public enum TransportServiceType {

    @XmlEnumValue("PRIORITY")
    PRIORITY("PRIORITY"),
    @XmlEnumValue("ECONOMY")
    ECONOMY("ECONOMY");

    private final String value;

    TransportServiceType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear scan over both constants with case-sensitive equals: fromValue("Priority") or
     * fromValue(null) throws IllegalArgumentException. value() returns the same text, so
     * fromValue(t.value()) yields t for each constant.
     */
    public static TransportServiceType fromValue(String v) {
        for (TransportServiceType c : TransportServiceType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
