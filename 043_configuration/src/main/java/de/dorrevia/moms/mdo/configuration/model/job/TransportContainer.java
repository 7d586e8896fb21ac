/*
 * Binds the transportContainer XML enumeration; each constant's name is its XML text.
 */
package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "transportContainer")
@XmlEnum
public enum TransportContainer {

    NONE, BOX;

    public String value() {
        return name();
    }

    /**
     * Matching is exact and case-sensitive, so "box" fails.
     */
    public static TransportContainer fromValue(String v) {
        return valueOf(v);
    }

}
