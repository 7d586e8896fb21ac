/*
 * Maps the runtimeDiscountUsage XML enumeration onto three constants whose names are exactly the
 * XML values.
 */
package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "runtimeDiscountUsage")
@XmlEnum
public enum RuntimeDiscountUsage {

    YES, NO, DOC;

    public String value() {
        return name();
    }

    /**
     * Unknown text throws IllegalArgumentException; null throws NullPointerException.
     */
    public static RuntimeDiscountUsage fromValue(String v) {
        return valueOf(v);
    }

}
