/*
 * JAXB enum for the containerTypeCode schema type, whose XML text is each constant's own name.
 */
package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "containerTypeCode")
@XmlEnum
public enum ContainerTypeCode {

    PAL,
    TRT,
    PAF,
    BDL,
    TRA,
    BDT;

    public String value() {
        return name();
    }

    /**
     * Delegates to valueOf, so unknown or differently cased text throws IllegalArgumentException
     * and null throws NullPointerException.
     */
    public static ContainerTypeCode fromValue(String v) {
        return valueOf(v);
    }

}
