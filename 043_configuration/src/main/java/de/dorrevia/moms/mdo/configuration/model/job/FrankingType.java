package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für frankingType.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <pre>
 * &lt;simpleType name="frankingType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="IT"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "frankingType")
@XmlEnum
public enum FrankingType {

    /**
     * The only constant. getFranking in JobDefinition also returns it when the attribute is
     * absent.
     */
    IT;

    public String value() {
        return name();
    }

    /**
     * Any text other than IT throws IllegalArgumentException.
     */
    public static FrankingType fromValue(String v) {
        return valueOf(v);
    }

}
