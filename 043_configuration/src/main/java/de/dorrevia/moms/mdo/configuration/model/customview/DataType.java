/*
 * Maps the column type texts Character, Integer, Long and Timestamp to constants whose names
 * differ from those texts.
 */
package de.dorrevia.moms.mdo.configuration.model.customview;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Data type of a column of a custom view.
 */
@XmlType(name = "DataType")
@XmlEnum
public enum DataType {

    @XmlEnumValue("Character")
    CHARACTER("Character"),
    @XmlEnumValue("Integer")
    INT("Integer"),
    @XmlEnumValue("Long")
    LONG("Long"),
    @XmlEnumValue("Timestamp")
    TIMESTAMP("Timestamp");

    private final String value;

    DataType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares against the text, not the constant name: fromValue("Integer") returns INT, while
     * fromValue("INT") or fromValue("CHARACTER") throws IllegalArgumentException.
     */
    public static DataType fromValue(String v) {
        for (DataType c : DataType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
