package de.dorrevia.mtext.afpbox.layout;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Unit bases. Determines the unit base for an {@link AFPPresentationSpace}.
 * 
 */
public enum UnitBase
{
	/**
	 * Base is 10 inches.
	 */
	TEN_INCHES(0x00),

	/**
	 * Base is 10 centimeters.
	 */
	TEN_CENTIMETERS(0x01),

	/**
	 * Logical units.
	 */
	LOGICAL(0x02);

	/**
	 * Number of centimeters per inch.
	 */
	private static final double INCH_IN_CENTIMETERS = 2.54;

	/**
	 * Number of inches per centimeter.
	 */
	private static final double CENTIMETER_IN_INCHES = 1.0 / INCH_IN_CENTIMETERS;

	/**
	 * The AFP enumeration code.
	 */
	public final int mCode;

	/**
	 * Private constructor.
	 * 
	 * @param p_code
	 */
	private UnitBase(final int p_code)
	{
		this.mCode = p_code;
		// Each constant registers its code as it is created during enum class initialization, so
		// fromCodeAllowLogical can find it by code.
		EnumCodes.register(this.mCode, this);
	}

	/**
	 * Returns the unit base matching the given code. {@link UnitBase#LOGICAL} is not allowed.
	 * 
	 * @param p_code
	 * @return corresponding {@link UnitBase} instance
	 * @throws AFPException
	 */
	public static UnitBase fromCode(final int p_code) throws AFPException
	{
		// The lookup runs first, so a code that is not registered fails there, before the LOGICAL
		// check.
		UnitBase l_result = UnitBase.fromCodeAllowLogical(p_code);

		// ensure that LOGICAL is rejected
		if (l_result == LOGICAL)
		{
			// fromCode rejects LOGICAL with AFPDataException, while fromCodeAllowLogical accepts
			// it.
			throw new AFPDataException("Value 'LOGICAL' is not allowed.");
		}
		return l_result;
	}

	/**
	 * Same as {@link #fromCode(int)}, but {@link UnitBase#LOGICAL} is explicitly allowed.
	 * 
	 * @param p_code
	 * @return corresponding {@link UnitBase} instance
	 * @throws AFPEnumException
	 */
	public static UnitBase fromCodeAllowLogical(final int p_code) throws AFPEnumException
	{
		return EnumCodes.getEnumInstance(p_code, UnitBase.class);
	}

	/**
	 * Returns the number of inches based on the {@link UnitBase}.
	 * 
	 * @return
	 * @throws AFPException
	 */
	public double toInches() throws AFPException
	{
		double l_result;
		switch (this)
		{
		case TEN_INCHES:
			l_result = 10.0;
			break;

		case TEN_CENTIMETERS:
			// 10 / 2.54 is about 3.937 inches.
			l_result = 10 * CENTIMETER_IN_INCHES;
			break;

		case LOGICAL:
			// Logical units have no physical size, so callers need a physical base before they
			// call this.
			throw new AFPDataException("Unit base '" + LOGICAL + "' does not support toInches();");

		default:
			// This is reached only by a constant that has no case above.
			throw new IllegalStateException();
		}
		return l_result;
	}
}
