/*
 * Validates cell editor text as an int within an inclusive range, optionally accepting empty input
 * and always accepting one designated default value. It returns null when the input is valid and
 * otherwise a localized error message.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class IntegerCellEditorValidator implements ICellEditorValidator {
	private final int mMin;
	private final int mMax;
	private final boolean mAllowNull;
	/**
	 * Integer.MAX_VALUE unless the four-argument constructor sets it. That value passes even when
	 * it is outside [min, max].
	 */
	private int mDefaultValue = Integer.MAX_VALUE;

	public IntegerCellEditorValidator(int min, int max, boolean allowNull, int defaultValue) {
		this(min, max, allowNull);
		this.mDefaultValue = defaultValue;
	}

	/**
	 * Creates a new validator.
	 * 
	 * @param min
	 *            the minimum value
	 * @param max
	 *            the maximum value
	 * @param allowNull
	 *            whether an empty value is accepted
	 */
	public IntegerCellEditorValidator(int min, int max, boolean allowNull) {
		mMin = min;
		mMax = max;
		mAllowNull = allowNull;
	}

	@Override
	public String isValid(Object value) {
		// When allowNull is set, null and "" are accepted before any parsing happens; otherwise an
		// empty value falls to the invalid-number message with an empty argument.
		if (mAllowNull && (value == null || value.toString().equals(""))) {
			return null;
		}

		if (value != null && value.toString().length() != 0) {
			try {
				int intValue = Integer.parseInt(value.toString());
				return checkIntValue(intValue);
			} catch (NumberFormatException e) {
				return Messages.format("IntegerPropertyDescriptor.INVALID_NUMBER", value.toString());
			}
		} else {
			return Messages.format("IntegerPropertyDescriptor.INVALID_NUMBER", "");
		}
	}

	protected String checkIntValue(int intValue) {
		// For example, with min 0, max 100 and default -1: "-1" passes, "50" passes, and "101"
		// yields the out-of-range message built with "0" and "100".
		if (intValue == mDefaultValue) {
			return null;
		}
		if (intValue < mMin || intValue > mMax) {
			return Messages.format("IntegerPropertyDescriptor.VALUE_OUT_OF_RANGE",
					new String[] { Integer.toString(mMin), Integer.toString(mMax) });
		}

		// since we got here the new value is valid
		return null;
	}
}
