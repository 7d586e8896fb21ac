/*
 * Maps the attribute texts AND and OR to constants, so condition attributes accept only those two
 * words.
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Logical operator joining a condition to the one before it.
 */
@XmlType(name = "BinaryLogicalOperator")
@XmlEnum
public enum BinaryLogicalOperator {

    @XmlEnumValue("AND")
    AND("AND"),
    @XmlEnumValue("OR")
    OR("OR");

    private final String value;

    BinaryLogicalOperator(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants and matches case-sensitively, so fromValue("and") or fromValue(null)
     * throws IllegalArgumentException instead of returning a constant.
     */
    public static BinaryLogicalOperator fromValue(String v) {
        for (BinaryLogicalOperator c : BinaryLogicalOperator.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
