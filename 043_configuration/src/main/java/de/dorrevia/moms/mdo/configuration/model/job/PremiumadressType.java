package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für premiumadressType.
 * 
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;simpleType name="premiumadressType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="PA_BASIS"/>
 *     &lt;enumeration value="PA_PLUS"/>
 *     &lt;enumeration value="PA_FOKUS"/>
 *     &lt;enumeration value="PA_RETOURE"/>
 *     &lt;enumeration value="PA_REPORT"/>
 *     &lt;enumeration value="PA_HYBRID"/>
 *     &lt;enumeration value="PA_RETOURE_EXTRA"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "premiumadressType")
@XmlEnum
public enum PremiumadressType {

    /**
     * The constant names are the XML values, so renaming a constant changes the text that is
     * accepted and written.
     */
    PA_BASIS,
    PA_PLUS,
    PA_FOKUS,
    PA_RETOURE,
    PA_REPORT,
    PA_HYBRID,
    PA_RETOURE_EXTRA;

    public String value() {
        return name();
    }

    /**
     * valueOf matches names exactly and is case-sensitive. Unknown text throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static PremiumadressType fromValue(String v) {
        return valueOf(v);
    }

}
