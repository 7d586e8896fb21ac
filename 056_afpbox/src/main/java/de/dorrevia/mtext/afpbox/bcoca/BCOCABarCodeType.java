/*
 * Maps each bar code type to its numeric code and back. Every constant's constructor stores the
 * code and registers the constant in EnumCodes, and fromCode looks a code up there for this enum
 * class. The RETIRED constants come after the active ones, so declaration order does not follow
 * code order.
 */
package de.dorrevia.mtext.afpbox.bcoca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Bar code types as defined in the Bar Code Object Content Architecture (BCOCA) Reference.
 */
public enum BCOCABarCodeType
{
	CODE_39                          (0x0001),
	MSI                              (0x0002),
	UPC_VERSION_A                    (0x0003),
	UPC_VERSION_E                    (0x0005),
	UPC_TWO_DIGIT_SUPPLEMENTAL       (0x0006),
	UPC_FIVE_DIGIT_SUPPLEMENTAL      (0x0007),
	EAN_8                            (0x0008),
	EAN_13                           (0x0009),
	INDUSTRIAL_2_OF_5                (0x000A),
	MATRIX_2_OF_5                    (0x000B),
	INTERLEAVED_2_OF_5               (0x000C),
	CODABAR                          (0x000D),
	CODE_128                         (0x0011),
	EAN_TWO_DIGIT_SUPPLEMENTAL       (0x0016),
	EAN_FIVE_DIGIT_SUPPLEMENTAL      (0x0017),
	POSTNET                          (0x0018),
	RM4SCC                           (0x001A),
	JAPAN_POSTAL_BAR_CODE            (0x001B),
	DATA_MATRIX                      (0x001C),
	MAXI_CODE                        (0x001D),
	PDF417                           (0x001E),
	AUSTRALIA_POSTAL_BAR_CODE        (0x001F),
	QR_CODE                          (0x0020),
	CODE_93                          (0x0021),
	INTELLIGENT_MAIL_BARCODE         (0x0022),
	ROYAL_MAIL_RED_TAG               (0x0023),
	GS1_DATABAR                      (0x0024),
	/**
	 * The retired codes fill gaps between and beyond the active codes. All codes are distinct, and
	 * even the largest, 0x00EF, fits in one byte, which BarCodeDataDescriptor relies on when it
	 * reads the type from a single byte.
	 */
	RETIRED_7                        (0x0004),
	RETIRED_10                       (0x000E),
	RETIRED_11                       (0x000F),
	RETIRED_12                       (0x0010),
	RETIRED_13                       (0x0012),
	RETIRED_14                       (0x0013),
	RETIRED_15                       (0x0014),
	RETIRED_16                       (0x0015),
	RETIRED_19                       (0x0019),
	RETIRED_22                       (0x00EC),
	RETIRED_23                       (0x00ED),
	RETIRED_24                       (0x00EE),
	RETIRED_25                       (0x00EF),
	;
	
	
	public final int mCode;
	
	
	private BCOCABarCodeType(int code)
	{
		mCode = code;
		// Registration runs once per constant while the enum initializes, so fromCode can resolve
		// any code listed above as soon as the class is loaded.
		EnumCodes.register(mCode, this);
	}
	
	public static BCOCABarCodeType fromCode(int code)
			throws AFPEnumException
	{
		return EnumCodes.getEnumInstance(code, BCOCABarCodeType.class);
	}
}
