package de.dorrevia.moms.mdo.configuration.model.customview;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for fieldName.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="fieldName">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="customerid"/>
 *     &lt;enumeration value="methodno"/>
 *     &lt;enumeration value="accountno"/>
 *     &lt;enumeration value="sendday"/>
 *     &lt;enumeration value="application"/>
 *     &lt;enumeration value="postage"/>
 *     &lt;enumeration value="amount"/>
 *     &lt;enumeration value="additionalCharge"/>
 *     &lt;enumeration value="tariffclass"/>
 *     &lt;enumeration value="tariffs"/>
 *     &lt;enumeration value="postageS"/>
 *     &lt;enumeration value="amountS"/>
 *     &lt;enumeration value="postageK"/>
 *     &lt;enumeration value="amountK"/>
 *     &lt;enumeration value="postageG"/>
 *     &lt;enumeration value="amountG"/>
 *     &lt;enumeration value="postageM"/>
 *     &lt;enumeration value="amountM"/>
 *     &lt;enumeration value="postageM2"/>
 *     &lt;enumeration value="amountM2"/>
 *     &lt;enumeration value="postageKT"/>
 *     &lt;enumeration value="amountKT"/>
 *     &lt;enumeration value="postageAS"/>
 *     &lt;enumeration value="amountAS"/>
 *     &lt;enumeration value="discountITF"/>
 *     &lt;enumeration value="discountPCBox"/>
 *     &lt;enumeration value="discountRRBox"/>
 *     &lt;enumeration value="discountRRPallet"/>
 *     &lt;enumeration value="discountRZPallet"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "fieldName")
@XmlEnum
public enum FieldName {

	@XmlEnumValue("customerid")
	CUSTOMERID("customerid"), @XmlEnumValue("methodno")
	METHODNO("methodno"), @XmlEnumValue("accountno")
	ACCOUNTNO("accountno"), @XmlEnumValue("sendday")
	SENDDAY("sendday"), @XmlEnumValue("application")
	APPLICATION("application"), @XmlEnumValue("postage")
	POSTAGE("postage"), @XmlEnumValue("amount")
	AMOUNT("amount"), @XmlEnumValue("additionalCharge")
	ADDITIONAL_CHARGE("additionalCharge"), @XmlEnumValue("tariffclass")
	TARIFFCLASS("tariffclass"), @XmlEnumValue("tariffs")
	TARIFFS("tariffs"), @XmlEnumValue("postageS")
	POSTAGE_S("postageS"), @XmlEnumValue("amountS")
	AMOUNT_S(
			"amountS"), @XmlEnumValue("postageK")
	POSTAGE_K("postageK"), @XmlEnumValue("amountK")
	AMOUNT_K("amountK"), @XmlEnumValue("postageG")
	POSTAGE_G("postageG"), @XmlEnumValue("amountG")
	AMOUNT_G("amountG"), @XmlEnumValue("postageM")
	POSTAGE_M("postageM"), @XmlEnumValue("amountM")
	AMOUNT_M("amountM"), @XmlEnumValue("postageM2")
	POSTAGE_M_2(
			"postageM2"), @XmlEnumValue("amountM2")
	AMOUNT_M_2("amountM2"), @XmlEnumValue("postageKT")
	POSTAGE_KT("postageKT"), @XmlEnumValue("amountKT")
	AMOUNT_KT("amountKT"), @XmlEnumValue("postageAS")
	POSTAGE_AS("postageAS"), @XmlEnumValue("amountAS")
	AMOUNT_AS("amountAS"), @XmlEnumValue("discountITF")
	DISCOUNT_ITF("discountITF"), @XmlEnumValue("discountPCBox")
	DISCOUNT_PC_BOX("discountPCBox"), @XmlEnumValue("discountRRBox")
	DISCOUNT_RR_BOX("discountRRBox"), @XmlEnumValue("discountRRPallet")
	DISCOUNT_RR_PALLET("discountRRPallet"), @XmlEnumValue("discountRZPallet")
	DISCOUNT_RZ_PALLET("discountRZPallet");

	private final String value;

	FieldName(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Exact, case-sensitive scan in declaration order. "PostageM2" or null throws
	 * IllegalArgumentException rather than returning null.
	 */
	public static FieldName fromValue(String v) {
		for (FieldName c : FieldName.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
