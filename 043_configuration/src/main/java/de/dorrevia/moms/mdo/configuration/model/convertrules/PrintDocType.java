package de.dorrevia.moms.mdo.configuration.model.convertrules;

/**
 * <p>
 * Java class for printDocType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="printDocType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="accountinglist"/>
 *     &lt;enumeration value="sendplan"/>
 *     &lt;enumeration value="boxlist"/>
 *     &lt;enumeration value="boxticket"/>
 *     &lt;enumeration value="palletlist"/>
 *     &lt;enumeration value="palletticket"/>
 *     &lt;enumeration value="palletdest"/>
 *     &lt;enumeration value="bza"/>
 *     &lt;enumeration value="bze"/>
 *     &lt;enumeration value="bzl"/>
 *     &lt;enumeration value="postinglist"/>
 *     &lt;enumeration value="additional_order"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
public enum PrintDocType {

	/**
	 * Constant names differ from the XML spelling, so use value(), not name(). For example,
	 * ADDITIONAL_ORDER gives "additional_order".
	 */
	ACCOUNTINGLIST("accountinglist"),
	SENDPLAN("sendplan"),
	BOXLIST("boxlist"),
	BOXTICKET("boxticket"),
	PALLETLIST("palletlist"),
	PALLETTICKET("palletticket"),
	PALLETDEST("palletdest"),
	BZA("bza"),
	BZE("bze"),
	BZL("bzl"),
	POSTINGLIST("postinglist"),
	ADDITIONAL_ORDER("additional_order");

	private final String value;

	PrintDocType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Exact, case-sensitive scan. "BoxList" throws IllegalArgumentException, and null input throws
	 * it with a null message.
	 */
	public static PrintDocType fromValue(String v) {
		for (PrintDocType c : PrintDocType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
