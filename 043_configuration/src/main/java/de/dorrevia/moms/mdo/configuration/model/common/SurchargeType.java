/*
 * Maps the attribute texts NAF, EASY, SEASON and LABLED to constants spelled the same way.
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of a surcharge of a price list.
 */
@XmlType(name = "SurchargeType")
@XmlEnum
public enum SurchargeType {

    @XmlEnumValue("NAF")
    NAF("NAF"),
    @XmlEnumValue("EASY")
    EASY("EASY"),
    @XmlEnumValue("SEASON")
    SEASON("SEASON"),
    @XmlEnumValue("LABLED")
    LABLED("LABLED");

    private final String value;

    SurchargeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the exact spelling case-sensitively, so season or Naf throws
     * IllegalArgumentException, and so does null.
     */
    public static SurchargeType fromValue(String v) {
        for (SurchargeType c : SurchargeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
