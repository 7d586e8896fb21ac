package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for letterCenterSize.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="letterCenterSize">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="S"/>
 *     &lt;enumeration value="M"/>
 *     &lt;enumeration value="L"/>
 *     &lt;enumeration value="XL"/>
 *     &lt;enumeration value="XXL"/>
 *     &lt;enumeration value="IPZ"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "letterCenterSize")
@XmlEnum
public enum LetterCenterSize {

    /**
     * Constant names are the XML values themselves, so renaming one changes the text that is
     * accepted and written.
     */
    S,
    M,
    L,
    XL,
    XXL,
    IPZ;

    public String value() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for unknown text, including lowercase, and
     * NullPointerException for null.
     */
    public static LetterCenterSize fromValue(String v) {
        return valueOf(v);
    }

}
