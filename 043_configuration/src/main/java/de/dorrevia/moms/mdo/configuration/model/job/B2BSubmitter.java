package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für b2bSubmitter.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <pre>
 * &lt;simpleType name="b2bSubmitter">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="A"/>
 *     &lt;enumeration value="O"/>
 *     &lt;enumeration value="S"/>
 *     &lt;enumeration value="D"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "b2bSubmitter")
@XmlEnum
public enum B2BSubmitter {

    A,
    O,
    S,
    D;

    /**
     * The XML value is the constant name itself, a single letter.
     */
    public String value() {
        return name();
    }

    /**
     * Delegates to valueOf, so an unknown letter throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static B2BSubmitter fromValue(String v) {
        return valueOf(v);
    }

}
