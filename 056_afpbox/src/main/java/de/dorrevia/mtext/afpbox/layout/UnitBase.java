/*
 * Lists unit bases by their numeric codes, registers each one with EnumCodes for lookup, and gives
 * the physical size in inches for the two non-logical bases.
 */
package de.dorrevia.mtext.afpbox.layout;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

public enum UnitBase {
	TEN_INCHES(0),
	TEN_CENTIMETERS(1),
	LOGICAL(2),
	;

	private static final double INCH_IN_CENTIMETERS = 254D / 100;
	private static final double CENTIMETER_IN_INCHES = 1 / INCH_IN_CENTIMETERS;

	public final int mCode;

	UnitBase(int code) {
		mCode = code;
		EnumCodes.register(mCode, this);
	}

	/**
	 * Use fromCodeAllowLogical where LOGICAL is valid; this variant throws for it because LOGICAL
	 * has no size in inches.
	 */
	public static UnitBase fromCode(int code) throws AFPException {
		UnitBase result = fromCodeAllowLogical(code);
		if (result == LOGICAL) {
			throw new AFPDataException("Value 'LOGICAL' is not allowed.");
		}
		return result;
	}

	public static UnitBase fromCodeAllowLogical(int code) throws AFPEnumException {
		return EnumCodes.getEnumInstance(code, UnitBase.class);
	}

	public double toInches() throws AFPException {
		switch (this) {
			case TEN_INCHES:
				return 10;
			case TEN_CENTIMETERS:
				// Ten centimeters divided by 2.54 centimeters per inch, about 3.937 inches.
				return CENTIMETER_IN_INCHES * 10;
			case LOGICAL:
				throw new AFPDataException("Unit base 'LOGICAL' does not support toInches();");
		}
		throw new IllegalStateException();
	}
}
