package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für enclosureProcessing.
 * 
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten
 * ist.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="enclosureProcessing">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="M"/>
 *     &lt;enumeration value="O"/>
 *     &lt;enumeration value="N"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "enclosureProcessing")
@XmlEnum
public enum EnclosureProcessing {

    M,
    O,
    N;

    /**
     * The constant names double as the XML values.
     */
    public String value() {
        return name();
    }

    /**
     * valueOf matches the exact constant name. It throws IllegalArgumentException for any other
     * text and NullPointerException for null.
     */
    public static EnclosureProcessing fromValue(String v) {
        return valueOf(v);
    }

}
